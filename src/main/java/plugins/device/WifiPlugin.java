/*
 * Reports Wi-Fi signal quality to a subscriber, once on subscribe and again whenever a Wi-Fi
 * broadcast arrives. subscribe stores the context, listener and ids and validates them. Without
 * fine-location permission it returns null and registers nothing. Otherwise it registers one
 * receiver for five Wi-Fi actions, requests a scan and returns the current status. Each matching
 * broadcast calls publishStatus, which builds a WifiStatus through getWifiStatus and sends its
 * JSON to the stored listener. A quality of -1 stands for no usable Wi-Fi connection.
 */
package plugins.device;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import app.support.StringUtil;

import errors.ArgumentErrorCode;
import errors.ArgumentException;

import contracts.EventSink;

import java.util.Map;

import support.content.ContextCompat;

public class WifiPlugin extends Plugin {
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only these five actions publish a status; any other action is ignored.
            if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)
                    || action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                    || action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                    || action.equals(WifiManager.RSSI_CHANGED_ACTION)
                    || action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION))
                publishStatus();
        }
    };
    /**
     * Set once all five filters are registered, so later subscribe calls skip registration but
     * still request a scan. unsubscribe clears it after a single unregister call, which removes
     * the receiver for every filter.
     */
    private boolean receiverRegistered;
    private Context context;
    private EventSink listener;
    private String requestId;
    private String responseName;

    public WifiPlugin() {
        setPluginName("WifiPlugin");
    }

    /**
     * Checks the active network, then its Wi-Fi transport, then its connected state, then whether
     * Wi-Fi is enabled, returning -1 at the first failed check, so only an active, connected Wi-Fi
     * network reaches the signal calculation.
     */
    private WifiStatus getWifiStatus() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network activeNetwork = cm.getActiveNetwork();
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(activeNetwork);

        if (activeNetwork == null || capabilities == null)
            return new WifiStatus(-1);

        if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
            return new WifiStatus(-1);

        NetworkInfo networkInfo = cm.getNetworkInfo(activeNetwork);
        if (!networkInfo.isConnected())
            return new WifiStatus(-1);

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled())
            return new WifiStatus(-1);

        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        // With 100 levels, calculateSignalLevel maps the RSSI to 0..99, so quality lies between 0
        // and 0.99; for example, level 75 gives 0.75.
        int numberOfLevels = 100;
        int level = WifiManager.calculateSignalLevel(connectionInfo.getRssi(), numberOfLevels);
        float signalQuality = (float) level / (float) numberOfLevels;

        return new WifiStatus(signalQuality);

    }

    private void publishStatus() {
        WifiStatus status = getWifiStatus();
        // Every status is reported as success with a null exception, including the -1 no-Wi-Fi
        // case.
        this.listener.onSubscriptionResult(requestId, responseName, true, status.toJson(), null);
    }

    private void registerReceivers() {
        // Returns without registering or scanning when no context has been stored.
        if (this.context == null)
            return;

        if (!receiverRegistered) {
            IntentFilter wifiState = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
            IntentFilter wifiScanState = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            IntentFilter wifiNetworkState = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            IntentFilter wifiRssiChanged = new IntentFilter(WifiManager.RSSI_CHANGED_ACTION);
            IntentFilter wifiSupplicantChanged = new IntentFilter(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
            context.registerReceiver(this.receiver, wifiState);
            context.registerReceiver(this.receiver, wifiScanState);
            context.registerReceiver(this.receiver, wifiNetworkState);
            context.registerReceiver(this.receiver, wifiRssiChanged);
            context.registerReceiver(this.receiver, wifiSupplicantChanged);
            receiverRegistered = true;
        }
        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).startScan();
    }

    @Override
    public void unsubscribe() {
        if (receiverRegistered) {
            context.unregisterReceiver(this.receiver);
            receiverRegistered = false;
        }
    }

    @Override
    public Map<String, Object> buildMessage() {
        // Returns null; Wi-Fi updates reach the subscriber only through the listener.
        return null;
    }

    public WifiStatus subscribe(Context context, String requestId,
                                String responseName, EventSink listener) throws ArgumentException {
        this.context = context;
        this.listener = listener;
        this.requestId = requestId;
        this.responseName = responseName;
        if (listener == null)
            throw new ArgumentException(ArgumentErrorCode.ListenerForSubscriptionMessagesNull, "subscribeWifiStatusUpdates");
        if (StringUtil.isBlank(requestId) || StringUtil.isBlank(responseName))
            throw new ArgumentException(ArgumentErrorCode.IncompleteSubscriberIdentificationInformation, "subscribeWifiStatusUpdates");
        if (context == null)
            throw new ArgumentException(ArgumentErrorCode.ProvidedContextIsNull, "subscribeWifiStatusUpdates");

        // Without fine-location permission the call returns null and registers nothing, so no
        // updates follow.
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
            return null;

        registerReceivers();
        return getWifiStatus();
    }


}
