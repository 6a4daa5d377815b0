// Stand-in for CameraX, the camera device library, which is not served here.
package androidx.camera.core;

import android.hardware.camera2.CaptureRequest;
import android.util.Size;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the use cases (ImageAnalysis, ImageCapture). A use case produces frames of its target
 * size while it is bound to a camera.
 */
public abstract class UseCase {
    private static final Size DEFAULT_SIZE = new Size(640, 480);

    private final Size targetResolution;
    private final Map<CaptureRequest.Key<?>, Object> captureOptions;
    private volatile Camera camera;

    UseCase(ConfigBuilder builder) {
        this.targetResolution = builder.targetResolution != null ? builder.targetResolution : DEFAULT_SIZE;
        this.captureOptions = new HashMap<>(builder.captureOptions);
    }

    public Size getTargetResolution() {
        return targetResolution;
    }

    /**
     * Returns the capture request option recorded on the builder, or null.
     */
    @SuppressWarnings("unchecked")
    public <V> V getCaptureOption(CaptureRequest.Key<V> key) {
        return (V) captureOptions.get(key);
    }

    /**
     * Returns the camera this use case is bound to, or null.
     */
    public Camera getCamera() {
        return camera;
    }

    /**
     * Called by ProcessCameraProvider when the use case is bound.
     */
    public void bind(Camera camera) {
        this.camera = camera;
        onBind();
    }

    /**
     * Called by ProcessCameraProvider when the use case is unbound.
     */
    public void unbind() {
        this.camera = null;
        onUnbind();
    }

    void onBind() {
    }

    void onUnbind() {
    }

    /**
     * A solid grey ARGB frame of the target size.
     */
    ImageProxy newFrame(Runnable onClose) {
        int width = targetResolution.getWidth();
        int height = targetResolution.getHeight();
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, 0xFF808080);
        return new ImageProxy(width, height, pixels, onClose);
    }

    /**
     * Base of the use case builders; Camera2Interop.Extender records capture request options here.
     */
    public abstract static class ConfigBuilder {
        Size targetResolution;
        final Map<CaptureRequest.Key<?>, Object> captureOptions = new HashMap<>();

        public <V> void setCaptureOption(CaptureRequest.Key<V> key, V value) {
            captureOptions.put(key, value);
        }
    }
}
