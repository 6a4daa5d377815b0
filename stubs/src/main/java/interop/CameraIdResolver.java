// Stand-in for CameraX, the camera device library, which is not served here.
package interop;

import androidx.camera.core.CameraInfo;

/**
 * Gives the CameraManager id of a camera.
 */
public class CameraIdResolver {
    private final String cameraId;

    private CameraIdResolver(String cameraId) {
        this.cameraId = cameraId;
    }

    public static CameraIdResolver from(CameraInfo cameraInfo) {
        return new CameraIdResolver(cameraInfo.getCameraId());
    }

    public String getCameraId() {
        return cameraId;
    }
}
