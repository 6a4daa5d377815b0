/*
 * Binds a Wi-Fi plugin to the web messenger and registers its single action, the Wi-Fi status
 * subscription.
 */
package bridge;

import plugins.device.Plugin;

import messaging.DeviceIntegrationBridge;

public class WifiBridge extends BridgeBase
{
    public WifiBridge(Plugin wifiPlugin, DeviceIntegrationBridge messenger) {
        super(wifiPlugin, messenger);
    }

    @Override
    public void registerActions() {
        registerAction(new WifiUpdateSubscription(this));
    }
}
