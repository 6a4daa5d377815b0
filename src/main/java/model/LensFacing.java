/*
 * Lens direction with the fixed numbers 0 to 2 that the camera JSON carries.
 */
package model;

public enum LensFacing {
    BACK(0),
    FRONT(1),
    UNSPECIFIED(2);

    private final int value;

    LensFacing(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Unknown values give UNSPECIFIED.
     */
    public static LensFacing fromValue(int value) {
        // Scans all three values in order; for example 1 gives FRONT and 5 gives UNSPECIFIED.
        for (LensFacing facing : values()) {
            if (facing.value == value) return facing;
        }
        return UNSPECIFIED;
    }
}
