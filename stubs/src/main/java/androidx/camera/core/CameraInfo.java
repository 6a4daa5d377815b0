// Stand-in for CameraX, the camera device library, which is not served here.
package androidx.camera.core;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

/**
 * One of the cameras that CameraManager reports.
 */
public class CameraInfo {
    private final CameraManager cameraManager;
    private final String cameraId;

    public CameraInfo(CameraManager cameraManager, String cameraId) {
        this.cameraManager = cameraManager;
        this.cameraId = cameraId;
    }

    public String getCameraId() {
        return cameraId;
    }

    CameraManager getCameraManager() {
        return cameraManager;
    }

    /**
     * Whether the camera has a flash unit (FLASH_INFO_AVAILABLE); false when it cannot be read.
     */
    public boolean hasFlashUnit() {
        try {
            Boolean available = cameraManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            return available != null && available;
        } catch (CameraAccessException | IllegalArgumentException e) {
            return false;
        }
    }
}
