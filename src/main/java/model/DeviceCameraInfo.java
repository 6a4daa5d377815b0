/*
 * Holds an immutable description of one camera, which CameraList reads when it builds its JSON.
 * The resolutions list is stored as given, so later changes the caller makes to that list show
 * through getResolutions.
 */
package model;

import java.util.List;

public class DeviceCameraInfo {
    private final String id;
    private final LensFacing lensFacing;
    private final List<CameraResolution> resolutions;
    private final DeviceType deviceType;

    public DeviceCameraInfo(String id, LensFacing lensFacing, List<CameraResolution> resolutions, DeviceType deviceType) {
        this.id = id;
        this.lensFacing = lensFacing;
        this.resolutions = resolutions;
        this.deviceType = deviceType;
    }

    public String getId() {
        return id;
    }

    public LensFacing getLensFacing() {
        return lensFacing;
    }

    public List<CameraResolution> getResolutions() {
        return resolutions;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }
}
