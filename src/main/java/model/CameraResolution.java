/*
 * Holds the immutable size and frame-rate range of one camera resolution, which CameraList writes
 * out as width, height, maxFps and minFps. Nothing checks that minFps stays at or below maxFps.
 */
package model;

public class CameraResolution {
    private final int width;
    private final int height;
    private final int maxFps;
    private final int minFps;

    public CameraResolution(int width, int height, int maxFps, int minFps) {
        this.width = width;
        this.height = height;
        this.maxFps = maxFps;
        this.minFps = minFps;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getMaxFps() {
        return maxFps;
    }

    public int getMinFps() {
        return minFps;
    }
}
