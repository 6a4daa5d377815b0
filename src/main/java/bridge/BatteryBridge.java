/*
 * Binds a battery plugin to the web messenger and registers its single action, the battery-update
 * subscription, under its action name.
 */
package bridge;

import plugins.device.BatteryPlugin;

import messaging.DeviceIntegrationBridge;

public class BatteryBridge extends BridgeBase
{
    public BatteryBridge(BatteryPlugin batteryPlugin, DeviceIntegrationBridge messenger) {
        super(batteryPlugin, messenger);
    }

    @Override
    public void registerActions() {
        registerAction(new BatteryUpdateSubscription(this));
    }
}
