// Stand-in for CameraX, the camera device library, which is not served here.
package androidx.camera.camera2.interop;

import androidx.camera.core.CameraInfo;

/**
 * Gives the CameraManager id of a camera.
 */
public class Camera2CameraInfo {
    private final String cameraId;

    private Camera2CameraInfo(String cameraId) {
        this.cameraId = cameraId;
    }

    public static Camera2CameraInfo from(CameraInfo cameraInfo) {
        return new Camera2CameraInfo(cameraInfo.getCameraId());
    }

    public String getCameraId() {
        return cameraId;
    }
}
