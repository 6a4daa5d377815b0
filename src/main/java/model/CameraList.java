/*
 * Holds a list of camera descriptions and an error code, and writes the cameras out as JSON array
 * text. The one-argument constructor sets the error code to 0, and the code is not part of that
 * JSON.
 */
package model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The device's cameras. Each camera is written as {"id", "lensFacing" (LensFacing value),
 * "deviceType" (DeviceType name), "resolutions": [{"width", "height", "maxFps", "minFps"}]}.
 */
public class CameraList {
    private final List<DeviceCameraInfo> cameras;
    private final int errorCode;

    public CameraList(List<DeviceCameraInfo> cameras) {
        this(cameras, 0);
    }

    public CameraList(List<DeviceCameraInfo> cameras, int errorCode) {
        this.cameras = cameras;
        this.errorCode = errorCode;
    }

    public String getCamerasJson() throws JSONException {
        JSONArray array = new JSONArray();
        // A null list throws NullPointerException; an empty list gives "[]".
        for (DeviceCameraInfo camera : cameras) {
            JSONArray resolutions = new JSONArray();
            // Each resolution becomes one object, in list order.
            for (CameraResolution resolution : camera.getResolutions()) {
                JSONObject json = new JSONObject();
                json.put("width", resolution.getWidth());
                json.put("height", resolution.getHeight());
                json.put("maxFps", resolution.getMaxFps());
                json.put("minFps", resolution.getMinFps());
                resolutions.put(json);
            }
            JSONObject json = new JSONObject();
            json.put("id", camera.getId());
            // The lens facing is written as its number, for example FRONT as 1, while the device
            // type is written by name, for example "DEVICE".
            json.put("lensFacing", camera.getLensFacing().getValue());
            json.put("deviceType", camera.getDeviceType().name());
            json.put("resolutions", resolutions);
            array.put(json);
        }
        return array.toString();
    }

    public int getErrorCode() {
        return errorCode;
    }
}
