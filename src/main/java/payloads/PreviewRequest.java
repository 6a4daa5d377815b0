package payloads;

import app.support.StringUtil;

import model.CameraOptions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Arguments of a camera request, for example
 * {"cameraId":"0","megaPixels":2.0,"orientation":0,"flash":false,"streamSettings":{"fps":15}}.
 * <ul>
 * <li>cameraId: the id of the camera, required</li>
 * <li>megaPixels: the largest size to pick, 0 when missing</li>
 * <li>orientation: 0 to 7, 0 when missing</li>
 * <li>flash: whether to start with the flash on, false when missing</li>
 * <li>streamSettings: {"fps": frames per second, 0 when missing}, only for streaming; null when
 * missing</li>
 * </ul>
 */
public class PreviewRequest {
    private final String cameraId;
    private final double megaPixels;
    private final CameraOptions cameraOptions;
    private final boolean flash;
    private final StreamSettings streamSettings;

    private PreviewRequest(String cameraId, double megaPixels, CameraOptions cameraOptions, boolean flash, StreamSettings streamSettings) {
        this.cameraId = cameraId;
        this.megaPixels = megaPixels;
        this.cameraOptions = cameraOptions;
        this.flash = flash;
        this.streamSettings = streamSettings;
    }

    /**
     * Malformed JSON throws; a request without a camera id gives null.
     */
    public static PreviewRequest parse(String json) throws JSONException {
        JSONObject node = new JSONObject(json);
        String cameraId = node.isNull("cameraId") ? null : node.optString("cameraId");
        if (StringUtil.isBlank(cameraId)) {
            return null;
        }

        StreamSettings streamSettings = null;
        JSONObject streamNode = node.optJSONObject("streamSettings");
        if (streamNode != null) {
            streamSettings = new StreamSettings(streamNode.optInt("fps", 0));
        }

        return new PreviewRequest(cameraId,
                                  node.optDouble("megaPixels", 0),
                                  new CameraOptions(node.optInt("orientation", 0)),
                                  node.optBoolean("flash", false),
                                  streamSettings);
    }

    public String getCameraId() {
        return cameraId;
    }

    public double getMegaPixels() {
        return megaPixels;
    }

    public CameraOptions getCameraOptions() {
        return cameraOptions;
    }

    public boolean isFlash() {
        return flash;
    }

    public StreamSettings getStreamSettings() {
        return streamSettings;
    }

    public static class StreamSettings {
        private final int fps;

        public StreamSettings(int fps) {
            this.fps = fps;
        }

        public int getFps() {
            return fps;
        }
    }
}
