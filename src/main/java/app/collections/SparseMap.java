/*
 * Maps int keys to values in two parallel arrays kept sorted by key, so lookups are binary
 * searches and inserts shift later entries up. remove() only marks a value with TOMBSTONE and sets
 * needsCompaction. compact() squeezes marked entries out before any index-based read (size, keyAt,
 * valueAt, indexOfKey) and before the arrays grow.
 */
package app.collections;

/**
 * Map from int keys to values, kept in arrays sorted by key.  Removed entries are marked and compacted lazily.
 */
public class SparseMap<E> implements Cloneable {
    /**
     * Marker stored in values for removed entries, compared by identity.
     */
    private static final Object TOMBSTONE = new Object();

    private boolean needsCompaction = false;
    private int[] keys;
    private Object[] values;
    private int size;

    public SparseMap() {
        this(10);
    }

    public SparseMap(int initialCapacity) {
        // Capacity 0 shares the empty arrays; the first put or append grows them because size then
        // equals the length.
        if (initialCapacity == 0) {
            keys = SparseArrayUtils.EMPTY_INTS;
            values = SparseArrayUtils.EMPTY_OBJECTS;
        } else {
            initialCapacity = SparseArrayUtils.idealIntArraySize(initialCapacity);
            keys = new int[initialCapacity];
            values = new Object[initialCapacity];
        }
    }

    private void compact() {
        // Slides each live entry down to the next free position o, keeping key order, and nulls
        // vacated value slots. E.g. keys [1,3,5] with values [a, TOMBSTONE, c] become keys [1,5]
        // and values [a,c], size 2.
        final int s = this.size;
        final int[] k = this.keys;
        final Object[] v = this.values;
        int o = 0;
        for (int i = 0; i < s; i++) {
            Object current = v[i];
            if (current != TOMBSTONE) {
                if (i != o) {
                    k[o] = k[i];
                    v[o] = current;
                    v[i] = null;
                }
                o++;
            }
        }
        needsCompaction = false;
        size = o;
    }

    /**
     * Appends the specified key-value pair to the end of the arrays.
     *
     * This assumes that the key is greater than all other keys in the array.  If the key is not greater than the
     * final key, then {@link #put(int, Object)} is used instead.
     */
    public void append(int key, E value) {
        final int s = this.size;
        // A key equal to or below the last one cannot go at the end without breaking the sort
        // order.
        if (s != 0 && key <= keys[s - 1]) {
            // put() overwrites an existing key, so no duplicate keys are created.
            put(key, value);
            return;
        }

        // Compacting first may free room and avoid growing the arrays.
        if (needsCompaction && s >= keys.length) {
            compact();
        }

        int pos = size;
        if (pos >= keys.length) {
            int n = SparseArrayUtils.idealIntArraySize(pos + 1);

            int[] nkeys = new int[n];
            Object[] nvalues = new Object[n];

            System.arraycopy(keys, 0, nkeys, 0, keys.length);
            System.arraycopy(values, 0, nvalues, 0, values.length);

            keys = nkeys;
            values = nvalues;
        }

        keys[pos] = key;
        values[pos] = value;
        size = pos + 1;
    }

    public void clear() {
        final int n = size;
        final Object[] values = this.values;
        // Drops value references so they can be collected; keys past size stay as stale data.
        for (int i = 0; i < n; i++) {
            values[i] = null;
        }
        size = 0;
        needsCompaction = false;
    }

    @SuppressWarnings("unchecked")
    @Override
    public SparseMap<E> clone() {
        try {
            // The arrays are copied so the clone's inserts and removals don't touch this map; the
            // stored values themselves are shared.
            final SparseMap<E> clone = ((SparseMap<E>) super.clone());
            clone.keys = this.keys.clone();
            clone.values = this.values.clone();
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public E get(int key) {
        return getOrDefault(key, null);
    }

    @SuppressWarnings("unchecked")
    public E getOrDefault(int key, E valueIfKeyNotFound) {
        // Needs no compaction: a marked slot keeps its key, so the search finds it and the
        // TOMBSTONE check reports it absent.
        int i = SparseArrayUtils.binarySearch(keys, size, key);
        if (i < 0 || values[i] == TOMBSTONE) {
            return valueIfKeyNotFound;
        } else {
            return (E) values[i];
        }
    }

    public int indexOfKey(int key) {
        if (needsCompaction) {
            compact();
        }
        return SparseArrayUtils.binarySearch(keys, size, key);
    }

    public int keyAt(int index) {
        if (needsCompaction) {
            compact();
        }
        return keys[index];
    }

    public void put(int key, E value) {
        int i = SparseArrayUtils.binarySearch(keys, size, key);

        if (i >= 0) {
            values[i] = value;
        } else {
            // A negative search result encodes the insertion point; ~ turns it back, e.g. -3 gives
            // 2.
            i = ~i;

            // Check if there is an available empty slot to reuse
            if (i < size && values[i] == TOMBSTONE) {
                // The marked slot at the insertion point lies between its neighbours' keys, so
                // writing here keeps the keys sorted without shifting.
                keys[i] = key;
                values[i] = value;
                return;
            }

            if (needsCompaction && size >= keys.length) {
                compact();
                // Compaction moves entries, so the insertion point is searched again.
                i = ~SparseArrayUtils.binarySearch(keys, size, key);
            }

            if (size >= keys.length) {
                int n = SparseArrayUtils.idealIntArraySize(size + 1);

                int[] nkeys = new int[n];
                Object[] nvalues = new Object[n];

                System.arraycopy(keys, 0, nkeys, 0, keys.length);
                System.arraycopy(values, 0, nvalues, 0, values.length);

                keys = nkeys;
                values = nvalues;
            }

            // Shifts the entries from i up by one to open the slot; nothing moves when inserting
            // at the end.
            if (size - i != 0) {
                System.arraycopy(keys, i, keys, i + 1, size - i);
                System.arraycopy(values, i, values, i + 1, size - i);
            }

            keys[i] = key;
            values[i] = value;
            size++;
        }
    }

    public void remove(int key) {
        int i = SparseArrayUtils.binarySearch(keys, size, key);
        if (i >= 0 && values[i] != TOMBSTONE) {
            // Only marks the entry; size keeps counting it until compact() runs, which is why
            // size() compacts first.
            values[i] = TOMBSTONE;
            needsCompaction = true;
        }
    }

    public int size() {
        if (needsCompaction) {
            compact();
        }
        return size;
    }

    @SuppressWarnings("unchecked")
    public E valueAt(int index) {
        if (needsCompaction) {
            compact();
        }
        return (E) values[index];
    }

    @Override
    public String toString() {
        // size() compacts first, so the loop indexes only live entries.
        final int n = size();
        if (n <= 0) {
            return "{}";
        }

        StringBuilder buffer = new StringBuilder(size * 28);
        buffer.append('{');
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            int key = keyAt(i);
            buffer.append(key);
            buffer.append('=');
            Object value = valueAt(i);
            // A map holding itself prints a placeholder instead of recursing into its own
            // toString().
            if (value != this) {
                buffer.append(value);
            } else {
                buffer.append("(this Map)");
            }
        }
        buffer.append('}');
        return buffer.toString();
    }
}
