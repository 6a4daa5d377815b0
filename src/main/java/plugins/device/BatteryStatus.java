/*
 * Holds one battery reading, a charge fraction and a charging flag, and serialises it to a JSON
 * string with the keys batteryLevel and charging.
 */
package plugins.device;

import app.support.ErrorReporter;

import messaging.Message;

import org.json.JSONException;
import org.json.JSONObject;

public class BatteryStatus extends Message {
    float level;
    boolean charging;

    public BatteryStatus(float level, boolean charging) {
        this.level = level;
        this.charging = charging;
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("batteryLevel", level);
            json.put("charging", charging);
            return json.toString();
        } catch (JSONException e) {
            // On a JSON failure the error is reported and null is returned, so callers can receive
            // null instead of a string.
            ErrorReporter.postErrorMessage("Unable to create JSON Object for BatteryStatus args");
            e.printStackTrace();
            return null;
        }

    }
}
