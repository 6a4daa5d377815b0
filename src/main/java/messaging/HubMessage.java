/*
 * Parses a plugin message from JSON text into its fields, or builds a reply from given values, and
 * writes it back out with toJsonString. Problems are reported to ErrorReporter rather than thrown,
 * so a caller gets a message with null fields after bad input, or a null string from a failed
 * write. Status is set only by the value constructor and is never read from incoming JSON.
 */
package messaging;

import android.util.Log;

import app.support.ErrorReporter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message exchanged with the web page as a JSON object, under the keys that the *Key fields
 * name.
 */
public class HubMessage {
    /**
     * The key names are instance fields shared by parsing and writing, so changing one changes
     * both directions.
     */
    public final String actionNameKey = "actionName";
    private String actionName;
    public final String argsKey = "args";
    private String args;
    public final String errorsKey = "errors";
    private String[] errors;
    /**
     * Log tag used when writing fails.
     */
    private final String failureTag = "HubMessage Failure";
    public final String messagingHandleKey = "messagingHandle";
    private String messagingHandle;
    public final String pluginNameKey = "pluginName";
    private String pluginName;
    public final String requestIdKey = "requestId";
    private String requestId;
    private MessageStatus status;

    /**
     * The code, not the name, is what toJsonString writes: ResultFailed goes out as 3.
     */
    public enum MessageStatus {
        Success(0),
        Started(1),
        ResponseFailed(2),
        ResultFailed(3);
        
        private int code;

        private MessageStatus(int status) {
            this.code = status;
        }
    }

    public HubMessage(String jsonString) {
        JSONObject json = null;
        try {
            // Invalid JSON is reported and leaves every field null, since populateFromJson never
            // runs.
            json = new JSONObject(jsonString);
        } catch (JSONException ex) {
            ErrorReporter.postErrorMessage("Unable to parse the pluginMessage into an instance of HubMessage.");
            ex.printStackTrace();
        }
        if (json != null) {
            populateFromJson(json, jsonString);
        }
    }

    /**
     * No checks are made; args must be JSON object text or null, or toJsonString later returns
     * null.
     */
    public HubMessage(String requestId, String pluginName, String actionName, String args, String messagingHandle, MessageStatus status, String[] errors) {
        this.requestId = requestId;
        this.pluginName = pluginName;
        this.actionName = actionName;
        this.args = args;
        this.messagingHandle = messagingHandle;
        this.status = status;
        this.errors = errors;
    }

    /**
     * Keys are read in a fixed order; an exception at one key stops the rest, leaving earlier
     * fields set and later ones null. isNull is true for a missing key as well as a JSON null.
     */
    private void populateFromJson(JSONObject json, String jsonString) {
        try {
            if (json.isNull(requestIdKey)) {
                setRequestId(null);
            } else {
                setRequestId(json.getString(requestIdKey));
            }
            if (json.isNull(pluginNameKey)) {
                setPluginName(null);
            } else {
                setPluginName(json.getString(pluginNameKey));
            }
            if (json.isNull(actionNameKey)) {
                setActionName(null);
            } else {
                setActionName(json.getString(actionNameKey));
            }
            if (json.isNull(argsKey)) {
                setArgs(null);
            } else {
                setArgs(json.getString(argsKey));
            }
            if (json.isNull(messagingHandleKey)) {
                setMessagingHandle(null);
            } else {
                setMessagingHandle(json.getString(messagingHandleKey));
            }
            if (json.isNull(errorsKey)) {
                setErrors(null);
            } else {
                // Errors must be a JSON array; an empty one gives a zero-length array, which
                // toJsonString then leaves out.
                JSONArray jsonArray = json.getJSONArray(errorsKey);
                String[] errors = new String[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    errors[i] = jsonArray.getString(i);
                }
                setErrors(errors);
            }
        } catch (Exception e) {
            ErrorReporter.postErrorMessage("Mobile Client was unable to parse pluginMessage into an instance of HubMessage: "
                    + jsonString + " \n " + "Exception thrown: " + e.getMessage());
        }
    }

    /**
     * These setters are used only by populateFromJson.
     */
    private void setActionName(String actionName) {
        this.actionName = actionName;
    }

    private void setArgs(String args) {
        this.args = args;
    }

    private void setErrors(String[] errors) {
        this.errors = errors;
    }

    private void setMessagingHandle(String messagingHandle) {
        this.messagingHandle = messagingHandle;
    }

    private void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    private void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getActionName() {
        return this.actionName;
    }

    public String getArgs() {
        return this.args;
    }

    /**
     * Returns the stored array itself, so changes made by a caller show in this message.
     */
    public String[] getErrors() {
        return this.errors;
    }

    /**
     * Null fields and an empty errors array are left out of the output. Args is always written,
     * as JSON null when absent.
     */
    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            if (getRequestId() != null) {
                json.put(requestIdKey, getRequestId());
            }
            if (getPluginName() != null) {
                json.put(pluginNameKey, getPluginName());
            }
            if (getActionName() != null) {
                json.put(actionNameKey, getActionName());
            }
            // Args must hold JSON object text, or be absent (written as JSON null). Other text
            // takes the JSONException path and makes the whole result null.
            json.put(argsKey, this.args != null ? new JSONObject(this.args) : JSONObject.NULL);
            if (getMessagingHandle() != null) {
                json.put(messagingHandleKey, getMessagingHandle());
            }
            if (getStatus() != null) {
                // Status goes under the literal key status as its numeric code, so Started writes
                // 1.
                json.put("status", getStatus().code);
            }
            if (getErrors() != null && getErrors().length > 0) {
                json.put(errorsKey, new JSONArray(getErrors()));
            }
        } catch (JSONException e) {
            ErrorReporter.postErrorMessage("Unable to parse native object into a JSON string. HubMessage formatted incorrectly natively, check mobile native plugin results");
            Log.e(failureTag, e.getMessage());
            // One JSONException discards the whole output, even fields already put.
            return null;
        }
        return json.toString();
    }

    public String getMessagingHandle() {
        return this.messagingHandle;
    }

    public String getPluginName() {
        return this.pluginName;
    }

    public String getRequestId() {
        return this.requestId;
    }

    public MessageStatus getStatus() {
        return this.status;
    }
}
