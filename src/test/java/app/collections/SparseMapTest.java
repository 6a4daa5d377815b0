/*
 * Exercises SparseMap as an int-keyed map kept in ascending key order, covering insertion,
 * overwrite, lookup by key and by index, removal, cloning, and growth from a zero capacity.
 */
package app.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SparseMapTest {
    @Test
    public void keepsValuesInKeyOrder() {
        SparseMap<String> map = new SparseMap<>();
        map.put(7, "seven");
        map.put(3, "three");
        map.append(9, "nine");
        map.append(5, "five");
        // Replaces the value for an existing key, so the map still holds four keys: 3, 5, 7 and 9.
        map.put(3, "THREE");
        assertEquals("five", map.get(5));
        assertNull(map.get(4));
        assertEquals(2, map.indexOfKey(7));
        // Key 8 is absent and would go between 7 and 9 at index 3, so the result is the bitwise
        // complement ~3.
        assertEquals(~3, map.indexOfKey(8));
        assertEquals(9, map.keyAt(3));
        assertEquals("nine", map.valueAt(3));
        SparseMap<String> copy = map.clone();
        copy.remove(7);
        assertEquals("{3=THREE, 5=five, 7=seven, 9=nine}", map.toString());
        assertEquals("{3=THREE, 5=five, 9=nine}", copy.toString());
    }

    @Test
    public void removedKeysAreGoneAndTheirSlotsReused() {
        SparseMap<String> map = new SparseMap<>(5);
        for (int k = 1; k <= 5; k++) {
            map.put(k * 10, "v" + k);
        }
        map.remove(30);
        // Removing a key twice, or removing one never added (35), leaves the map unchanged.
        map.remove(30);
        map.remove(35);
        assertEquals("none", map.getOrDefault(30, "none"));
        map.put(25, "n");
        map.remove(40);
        map.put(60, "m");
        map.remove(20);
        map.put(20, "back");
        map.remove(50);
        map.append(70, "a");
        assertEquals(5, map.size());
        // The final keys are 10, 20, 25, 60 and 70, so 60 sits at index 3.
        assertEquals(3, map.indexOfKey(60));
        assertEquals("{10=v1, 20=back, 25=n, 60=m, 70=a}", map.toString());
    }

    @Test
    public void growsFromEmpty() {
        SparseMap<Integer> map = new SparseMap<>(0);
        // Descending puts make each key the new smallest, and the appends after them add ever
        // larger keys at the end.
        for (int k = 30; k > 0; k--) {
            map.put(k, k);
        }
        for (int k = 31; k <= 60; k++) {
            map.append(k, k);
        }
        assertEquals(60, map.size());
        for (int i = 0; i < 60; i++) {
            assertEquals(i + 1, map.keyAt(i));
            assertEquals(Integer.valueOf(i + 1), map.valueAt(i));
        }
    }
}
