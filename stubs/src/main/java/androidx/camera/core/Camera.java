// Stand-in for CameraX, the camera device library, which is not served here.
package androidx.camera.core;

import android.hardware.camera2.CameraAccessException;

/**
 * A camera that use cases are bound to.
 */
public class Camera {
    private final CameraInfo cameraInfo;
    private final Control control;

    public Camera(CameraInfo cameraInfo) {
        this.cameraInfo = cameraInfo;
        this.control = new Control(cameraInfo);
    }

    public Control getCameraControl() {
        return control;
    }

    public CameraInfo getCameraInfo() {
        return cameraInfo;
    }

    public static class Control {
        private final CameraInfo cameraInfo;

        Control(CameraInfo cameraInfo) {
            this.cameraInfo = cameraInfo;
        }

        /**
         * Turns the torch on or off through CameraManager.setTorchMode.
         *
         * @throws IllegalStateException when the camera cannot be accessed
         */
        public void enableTorch(boolean torch) {
            try {
                cameraInfo.getCameraManager().setTorchMode(cameraInfo.getCameraId(), torch);
            } catch (CameraAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
