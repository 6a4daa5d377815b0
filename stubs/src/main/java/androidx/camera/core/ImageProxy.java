// Stand-in for CameraX, the camera device library, which is not served here.
package androidx.camera.core;

/**
 * A camera frame held as ARGB pixels, row by row. getImage() gives the pixels, or null once the
 * frame is closed.
 */
public class ImageProxy implements AutoCloseable {
    private final int width;
    private final int height;
    private final Runnable onClose;
    private int[] pixels;

    public ImageProxy(int width, int height, int[] pixels) {
        this(width, height, pixels, null);
    }

    ImageProxy(int width, int height, int[] pixels, Runnable onClose) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
        this.onClose = onClose;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public synchronized int[] getImage() {
        return pixels;
    }

    @Override
    public void close() {
        synchronized (this) {
            if (pixels == null) return;
            pixels = null;
        }
        if (onClose != null) onClose.run();
    }
}
