// Stand-in for CameraX, the camera device library, which is not served here.
package androidx.camera.core;

import android.util.Size;

import java.util.concurrent.Executor;

/**
 * Takes single pictures of the target size once bound.
 */
public class ImageCapture extends UseCase {

    private ImageCapture(Builder builder) {
        super(builder);
    }

    /**
     * Delivers one frame to the callback on the executor, or an error when the use case is not
     * bound.
     */
    public void takePicture(Executor executor, OnImageCapturedCallback callback) {
        if (getCamera() == null) {
            executor.execute(() -> callback.onError(new ImageCaptureException("Not bound to a camera")));
            return;
        }
        executor.execute(() -> callback.onCaptureSuccess(newFrame(null)));
    }

    public abstract static class OnImageCapturedCallback {
        public void onCaptureSuccess(ImageProxy image) {
        }

        public void onError(ImageCaptureException exception) {
        }
    }

    public static class Builder extends UseCase.ConfigBuilder {
        /**
         * Sets the target resolution.
         */
        public Builder setTargetResolution(Size size) {
            targetResolution = size;
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture(this);
        }
    }
}
