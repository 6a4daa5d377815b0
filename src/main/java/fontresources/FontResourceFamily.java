/*
 * Holds only an empty nested interface and cannot be subclassed.
 */
package fontresources;

public final class FontResourceFamily {
    public interface FontFamilyEntry {
    }
}
