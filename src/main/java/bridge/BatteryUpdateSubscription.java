/*
 * Handles the battery-update subscription request. It checks the plugin type, then subscribes with
 * the request's id, the response name and the sink. It returns the current status as JSON for an
 * immediate success reply, and later updates go out through the sink.
 */
package bridge;

import android.content.Context;

import actions.MessageAction;

import contracts.EventSink;

import messaging.HubMessage;

import plugins.device.BatteryPlugin;
import plugins.device.BatteryStatus;
import plugins.device.Plugin;

class BatteryUpdateSubscription extends MessageAction
{
    private final String actionName = "SubscribeToBatteryUpdate";
    private final String eventName = "SetBatteryLevel";

    public BatteryUpdateSubscription(BatteryBridge bridge)
    {
        this.setBridge(bridge);
        this.setPlugin(bridge.plugin);
        this.setActionName(actionName);
        this.setResponseName(eventName);
    }

    @Override
    public String execute(Context context, HubMessage message, EventSink sink) throws Exception {
        Plugin basePlugin = this.getPlugin();
        // A thrown exception here reaches handleAction, which sends a ResponseFailed message
        // instead of subscribing.
        if (!(basePlugin instanceof BatteryPlugin)) {
            throw new Exception("Provider not instance of DeviceStatusPlugin");
        }

        // Subscribe to status updates; later updates are reported through "sink"
        BatteryStatus batteryStatus = ((BatteryPlugin) basePlugin).subscribe(context, message.getRequestId(), getResponseName(), sink);
        // A null status is treated as a failure rather than as a silent empty reply.
        if (batteryStatus == null) {
            throw new Exception("Battery Status returned from Plugin was null");
        }

        // The bridge sends this back as the payload of the success message
        return batteryStatus.toJson();
    }
}
