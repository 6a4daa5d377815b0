package model;

import app.support.ErrorReporter;

import messaging.Message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A plugin's answer: {"payload": data or null, "errorCode": code}. The error code is 0 on success.
 */
public class PluginResult {
    private final Message data;
    private final int errorCode;

    public PluginResult(Message data) {
        this(data, 0);
    }

    public PluginResult(Message data, int errorCode) {
        this.data = data;
        this.errorCode = errorCode;
    }

    /**
     * A null data, or data whose JSON cannot be built, gives a null payload. Returns null when the
     * JSON cannot be built, after reporting the error.
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            String payload = (data != null) ? data.toJson() : null;
            json.put("payload", (payload != null) ? new JSONObject(payload) : JSONObject.NULL);
            json.put("errorCode", errorCode);
            return json.toString();
        } catch (JSONException e) {
            ErrorReporter.postErrorMessage("Unable to create JSON Object for PluginResult args");
            e.printStackTrace();
            return null;
        }
    }
}
