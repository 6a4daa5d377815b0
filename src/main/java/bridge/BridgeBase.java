/*
 * Routes messages from the web client to a plugin's registered actions and sends their results
 * back as JSON hub messages through the messenger. The constructor stores the plugin and then
 * calls registerActions, which subclasses override to fill the name-to-action map. handleAction
 * looks up the action by the message's action name and runs it. The bridge is also the event sink
 * handed to MessageAction instances, so results a plugin delivers later arrive at
 * onSubscriptionResult and leave through the same sendSuccess and sendFailure path. On pause the
 * plugin is unsubscribed, and on resume its last subscription message is re-sent.
 */
package bridge;

import android.content.Context;

import app.support.ErrorReporter;
import app.support.StringUtil;

import actions.Action;
import actions.JsonRequestTask;
import actions.MessageAction;

import contracts.EventSink;
import contracts.MessageHandler;

import messaging.DeviceIntegrationBridge;
import messaging.HubMessage;

import plugins.device.Plugin;

import java.util.HashMap;
import java.util.Map;

public class BridgeBase implements MessageHandler, EventSink
{
    private DeviceIntegrationBridge messenger;
    public Plugin plugin;
    /**
     * Keyed by action name; a second action registered under the same name replaces the first.
     */
    private Map<String, Action> actions = new HashMap<>();

    // Construction
    BridgeBase(Plugin plugin, DeviceIntegrationBridge messenger)
    {
        // Assigned before registerActions runs, because each action's constructor reads
        // bridge.plugin.
        this.plugin = plugin;
        this.messenger = messenger;

        // Register all available actions
        registerActions();
    }

    // Lifecycle handlers
    @Override
    public void onResume()
    {
        // Re-send the plugin's last subscription message, if it has one
        Map<String, Object> pluginData = null;
        try {
            // An exception from buildMessage is treated like having no data, so a failing build
            // skips the re-send instead of propagating.
            pluginData = this.plugin.buildMessage();
        } catch (Exception e) {
            pluginData = null;
        }

        // Missing or non-String values become empty strings. A map with request id "r1", response
        // name "SetWifiStatus" and a JSON payload string re-sends that payload as a success, while
        // a map without a payload posts an error report instead.
        if (pluginData != null && !pluginData.isEmpty()) {
            Object subscriberRequestId     = pluginData.get("subscriberRequestId");
            String requestId               = subscriberRequestId instanceof String ? (String)subscriberRequestId : "";

            Object subscriberResponseName  = pluginData.get("subscriberResponseName");
            String responseName            = subscriberResponseName instanceof String ? (String)subscriberResponseName : "";

            Object pluginDataPayload       = pluginData.get("payload");
            String payload                 = (pluginDataPayload instanceof String) ? (String)pluginDataPayload : "";

            if (!StringUtil.isBlank(requestId) && !StringUtil.isBlank(responseName) && payload != null && !payload.isEmpty()) {
                sendSuccess(requestId, responseName, HubMessage.MessageStatus.Success, payload);
            } else {
                ErrorReporter.postErrorMessage("Subscription message on resume contains incomplete subscriber data or null payload");
            }
        }
    }

    @Override
    public void onPause()
    {
        // Unsubscribes on every pause, whether or not a subscription was made.
        this.plugin.unsubscribe();
    }

    // Reach back to web, handle subscription result. Subscrbers dispatch event back to the web client
    @Override
    public void onSubscriptionResult(String requestId, String subscriberResponseName, boolean success, String outArgs, Exception err)
    {
        // There are four outcomes. Success with outArgs sends them. Success without outArgs,
        // failure with err and failure without err all send a failure message, and when the needed
        // value is null an exception naming the response is created so the web client still gets a
        // reason.
        HubMessage.MessageStatus status = (success) ? HubMessage.MessageStatus.Success : HubMessage.MessageStatus.ResultFailed;
        if (success) {
            if (outArgs != null) {
                sendSuccess(requestId, subscriberResponseName, status, outArgs);
            } else {
                // We weren't able to package out args for response - likely as a result of developer error in the plugin
                Exception e = new Exception("Plugin failed to provide outArgs for subscription request: " + subscriberResponseName);
                sendFailure(requestId, subscriberResponseName, status, e);
            }
        } else {
            if (err != null) {
                sendFailure(requestId, subscriberResponseName, status, err);
            } else {
                // The plugin reported a failure without giving an exception
                Exception e = new Exception("Plugin failed to provide exception for failed subscription request: " + subscriberResponseName);
                sendFailure(requestId, subscriberResponseName, status, e);
            }
        }
    }

    // Handle Action
    @Override
    public void handleAction(Context context, HubMessage msg)
    {
        // An unknown action name yields null, which matches neither branch below and falls through
        // to the error report, so the web client gets no reply.
        Action action = actions.get(msg.getActionName());
        String res = "";
        if (action instanceof JsonRequestTask) {
            try {
                res = ((JsonRequestTask)action).execute(context, msg.getArgs());
            }
            catch (Exception e) {
                // Failures are addressed with the action name, whereas success replies below use
                // the response name.
                sendFailure(msg.getRequestId(), action.getActionName(), HubMessage.MessageStatus.ResponseFailed, e);
                return;
            }

            // An empty string from a JsonRequestTask counts as a failure, unlike a blank
            // MessageAction result.
            if (res.isEmpty()) {
                Exception emptyResultFromExecution = new Exception("Result from plugin action execution was empty");
                sendFailure(msg.getRequestId(), action.getActionName(), HubMessage.MessageStatus.ResponseFailed, emptyResultFromExecution);
                return;
            }
        }
        else if (action instanceof MessageAction) {
            try {
                res = ((MessageAction)action).execute(context, msg, this);
            }
            catch (Exception e) {
                sendFailure(msg.getRequestId(), action.getActionName(), HubMessage.MessageStatus.ResponseFailed, e);
                return;
            }

            // A blank result sends nothing now; the action may answer later through onSubscriptionResult on this class
            if (StringUtil.isBlank(res)){
                return;
            }
        } else {
            String err = "Plugin action did not implement provided action interfaces, we cannot be sure if it is able to execute or return in a way consistent with what we expect to send to the web client";
            ErrorReporter.postErrorMessage(err);
            return;
        }

        // Reached only after a non-empty JsonRequestTask result or a non-blank MessageAction
        // result.
        sendSuccess(msg.getRequestId(), action.getResponseName(), HubMessage.MessageStatus.Success, res);
    }

    // Actions
    public void registerActions() { throw new NullPointerException(); };

    public void registerAction(Action action) {
        this.actions.put(action.getActionName(), action);
    }

    // Dispatch to web client
    public void sendSuccess(String requestId, String responseName, HubMessage.MessageStatus status, String pluginResult) {
        // The payload travels as the result field; sendFailure instead leaves it null and carries
        // the exception message as a one-element error array.
        HubMessage hubMessage = new HubMessage(requestId, this.plugin.getPluginName(), responseName, pluginResult, null, status, null);
        sendMessage(hubMessage);
    }

    public void sendFailure(String requestId, String responseName, HubMessage.MessageStatus status, Exception exception) {
        HubMessage hubMessage = new HubMessage(requestId, this.plugin.getPluginName(), responseName, null, null, status, new String[] { exception.getMessage() });
        sendMessage(hubMessage);
    }

    public void sendMessage(HubMessage hubMessage) {
        // Every outgoing message is serialized to a JSON string and handed to the messenger for
        // the web view.
        String message = hubMessage.toJsonString();
        messenger.sendMessageToWebView(message);
    }
}
