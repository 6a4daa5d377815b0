package plugins.device;

import app.support.ErrorReporter;

import messaging.Message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WifiPlugin passes a fraction from 0 to 0.99, or -1 when no connected Wi-Fi network is active.
 */
public class WifiStatus extends Message {
    float signalQuality;

    public WifiStatus(float signalQuality) {
        this.signalQuality = signalQuality;
    }

    /**
     * Returns null when the JSON cannot be built, after reporting the error.
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("signalQuality", getSignalQuality());
            return json.toString();
        } catch (JSONException e) {
            ErrorReporter.postErrorMessage("Unable to create JSON Object for WifiStatus args.");
            e.printStackTrace();
            return null;
        }

    }

    public float getSignalQuality() {
        return signalQuality;
    }

}
