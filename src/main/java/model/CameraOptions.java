package model;

/**
 * Options applied to the frames of a camera. The orientation is a value from 0 to 7.
 */
public class CameraOptions {
    private final int orientation;

    public CameraOptions(int orientation) {
        this.orientation = orientation;
    }

    public int getOrientation() {
        return orientation;
    }
}
