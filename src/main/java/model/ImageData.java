/*
 * Wraps an already encoded frame string as a Message, so PluginResult can parse its JSON into the
 * payload object it sends.
 */
package model;

import app.support.ErrorReporter;

import messaging.Message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A camera frame as Base64 JPEG text: {"image": base64}.
 */
public class ImageData extends Message {
    private final String base64Jpeg;

    public ImageData(String base64Jpeg) {
        this.base64Jpeg = base64Jpeg;
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("image", base64Jpeg);
            return json.toString();
        } catch (JSONException e) {
            ErrorReporter.postErrorMessage("Unable to create JSON Object for ImageData args");
            e.printStackTrace();
            // A null here makes PluginResult send a null payload instead of failing.
            return null;
        }
    }
}
