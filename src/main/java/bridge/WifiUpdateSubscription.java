/*
 * Handles the Wi-Fi status subscription request. It checks the plugin type, then subscribes with
 * the request's id, the response name and the sink. It returns the current status as JSON for an
 * immediate success reply, and later status changes go out through the sink.
 */
package bridge;

import android.content.Context;

import actions.MessageAction;

import contracts.EventSink;

import messaging.HubMessage;

import plugins.device.Plugin;
import plugins.device.WifiPlugin;
import plugins.device.WifiStatus;

class WifiUpdateSubscription extends MessageAction
{
    private final String actionName = "SubscribeToWifiUpdate";
    private final String eventName = "SetWifiStatus";
    private final String signalQualityName = "signalQuality";

    public WifiUpdateSubscription(WifiBridge bridge)
    {
        this.setBridge(bridge);
        this.setPlugin(bridge.plugin);
        this.setActionName(actionName);
        this.setResponseName(eventName);
    }

    @Override
    public String execute(Context context, HubMessage message, EventSink sink) throws Exception {
        Plugin basePlugin = this.getPlugin();
        // The bridge accepts any Plugin, so the type is checked here at run time, and a mismatch
        // reaches handleAction as a ResponseFailed message.
        if (!(basePlugin instanceof WifiPlugin)) {
            throw new Exception("Provider not instance of WifiStatusPlugin");
        }

        // Subscribe to status updates; later updates are reported through "sink"
        WifiStatus wifiStatus = ((WifiPlugin) basePlugin).subscribe(context, message.getRequestId(), getResponseName(), sink);
        if (wifiStatus == null) {
            throw new Exception("Wifi Status returned from Plugin was null");
        }

        // The bridge sends this back as the payload of the success message
        return wifiStatus.toJson();
    }
}
