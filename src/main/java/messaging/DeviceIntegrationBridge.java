/*
 * Connects a WebView page to native device plugins, kept in a map keyed by plugin name. A random
 * handle is made per instance and written into the page as a global by attachWebView; incoming
 * messages are routed to a plugin only if they carry that handle. Replies go back through
 * sendMessageToWebView, and pause and resume calls are forwarded to every registered handler.
 */
package messaging;

import android.content.Context;
import android.webkit.WebView;

import bridge.BatteryBridge;
import bridge.BridgeBase;
import bridge.CameraBridge;
import bridge.WifiBridge;

import app.support.ErrorReporter;

import camera.CameraPlugin;

import contracts.MessageHandler;

import org.json.JSONObject;

import plugins.device.BatteryPlugin;
import plugins.device.WifiPlugin;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class DeviceIntegrationBridge {
    private final String injectHandleScript = "javascript:var deviceIntegrationCommunicationInfo = { messagingHandle: '%s' };";
    private Map<String, MessageHandler> mBridges;
    private String messagingHandle = UUID.randomUUID().toString();
    private final String processMessageScript = "appController.deviceIntegration.processMessageFromMobileApp(%s)";
    private WebView webView;

    public DeviceIntegrationBridge() {
        this.mBridges = new HashMap<>();
        registerDefaultHandlers();
    }

    private void registerHandler(BridgeBase bridge) {
        // A later bridge with the same plugin name replaces the earlier one.
        this.mBridges.put(bridge.plugin.getPluginName(), bridge);
    }

    private void registerDefaultHandlers() {
        // An exception from one constructor skips the registrations after it, while ones already
        // registered stay.
        try {
            registerHandler(new BatteryBridge(new BatteryPlugin(), this));
            registerHandler(new WifiBridge(new WifiPlugin(), this));
            registerHandler(new CameraBridge(new CameraPlugin(), this));
        } catch (Exception e) {
            ErrorReporter.postErrorMessage(e.getMessage());
        }
    }

    public void attachWebView(WebView webView) {
        this.webView = webView;
        webView.evaluateJavascript(String.format(injectHandleScript, this.messagingHandle), null);
    }

    // Only messages carrying this bridge's handle reach a registered plugin handler.
    public void handleMessage(Context context, String message) {
        // Text that isn't valid JSON leaves the message's fields null, so the check below drops
        // it.
        HubMessage hubMessage = new HubMessage(message);
        if (hubMessage.getMessagingHandle() != null && hubMessage.getMessagingHandle().equals(this.messagingHandle) && this.mBridges.get(hubMessage.getPluginName()) != null) {
            this.mBridges.get(hubMessage.getPluginName()).handleAction(context, hubMessage);
        }
    }

    public void pauseHandlers() {
        for (MessageHandler bridge : this.mBridges.values()) {
            bridge.onPause();
        }
    }

    public void sendMessageToWebView(final String message) {
        // Posting runs the script on the view's thread, so this may be called from any thread;
        // attachWebView must have run first or webView is null.
        this.webView.post(new Runnable() {
            @Override
            public void run() {
                // JSONObject.quote turns the message into a quoted, escaped string literal, so it
                // reaches the page function as one string argument.
                DeviceIntegrationBridge.this.webView.evaluateJavascript(String.format(Locale.US, processMessageScript, JSONObject.quote(message)), null);
            }
        });
    }

    public void resumeHandlers() {
        for (MessageHandler bridge : this.mBridges.values()) {
            bridge.onResume();
        }
    }
}
