/*
 * Reports battery charge and charging state to a subscriber, once on subscribe and again on each
 * battery broadcast. subscribe stores the context, listener and subscriber ids, validates them,
 * registers a receiver for battery-changed broadcasts and returns a first reading. Each broadcast
 * runs onBatteryChanged, which rereads the status through readBatteryStatus and pushes it as JSON
 * to the stored listener. buildMessage packs the same reading and the ids into a map. unsubscribe
 * undoes the registration, and subscribe must run before the other methods because they use the
 * stored context and listener.
 */
package plugins.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import app.support.StringUtil;

import errors.ArgumentErrorCode;
import errors.ArgumentException;
import errors.ErrorCode;
import errors.PluginException;

import contracts.EventSink;

import java.util.HashMap;
import java.util.Map;

public class BatteryPlugin extends Plugin {

    /**
     * Ignores the broadcast intent's contents, since onBatteryChanged reads a fresh sticky battery
     * intent itself.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBatteryChanged();
        }
    };
    /**
     * Guards registration so repeated subscribe calls register at most one receiver, and
     * unsubscribe only unregisters a receiver that is registered.
     */
    private boolean receiverRegistered;
    private Context context;
    private EventSink listener;
    private String requestId;
    private String responseName;
    /**
     * Holds the last successful reading; it is kept when a later read fails, so a failed update
     * still sends the previous status alongside the exception.
     */
    private BatteryStatus lastStatus;

    public BatteryPlugin() {
        setPluginName("BatteryPlugin");
    }

    private void registerReceiver() {
        //Register our receiver
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            this.context.registerReceiver(this.receiver, filter);
            receiverRegistered = true;
        }
    }

    @Override
    public void unsubscribe() {
        if (receiverRegistered) {
            context.unregisterReceiver(this.receiver);
            receiverRegistered = false;
        }
    }

    @Override
    public Map<String, Object> buildMessage() throws PluginException, ArgumentException {
        Map<String, Object> message = new HashMap<>();

        message.put("subscriberRequestId", this.requestId);
        message.put("subscriberResponseName", this.responseName);
        message.put("payload", readBatteryStatus().toJson());

        return message;
    }

    /**
     * Sends the error and status as a json message.
     */
    public void onBatteryChanged() {
        // A failing read is caught and handed to the listener together with the exception, instead
        // of propagating out of the broadcast callback.
        Exception exception = null;
        try {
            lastStatus = readBatteryStatus();
        } catch (Exception e) {
            exception = e;
        }

        this.listener.onSubscriptionResult(this.requestId, this.responseName, true,
                lastStatus != null ? lastStatus.toJson() : null, exception);
    }

    public BatteryStatus readBatteryStatus() throws PluginException, ArgumentException {
        if (this.context == null)
            throw new ArgumentException(ArgumentErrorCode.ProvidedContextIsNull, "subscribeBatteryStatusUpdate");

        IntentFilter batteryIntentFilter =
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for the sticky battery broadcast returns the latest battery
        // intent without subscribing anything, or null if none is available.
        Intent batteryStatus = context.registerReceiver(null, batteryIntentFilter);
        int level = -1;
        if (batteryStatus != null) {
            level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        }
        int scale = -1;
        if (batteryStatus != null) {
            scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        }
        // Both extras are needed to form a fraction, and a missing intent leaves both at -1, so
        // that case also ends here.
        if (level < 0 || scale < 0) {
            //Battery level unknown
            throw new PluginException(ErrorCode.BatteryLevelUnknown, "subscribeBatteryStatusUpdate");
        }

        // Charging means plugged into AC, USB or wireless power; unplugged (0) or a missing extra
        // (-1) gives false.
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean charging = status == BatteryManager.BATTERY_PLUGGED_AC
                || status == BatteryManager.BATTERY_PLUGGED_USB
                || status == BatteryManager.BATTERY_PLUGGED_WIRELESS;

        // Level over scale gives a fraction; for example, level 45 with scale 100 yields 0.45.
        return new BatteryStatus((float) level / scale, charging);
    }

    public BatteryStatus subscribe(Context context, String requestId, String responseName,
                                   EventSink listener) throws PluginException, ArgumentException {
        this.context = context;
        this.listener = listener;
        this.requestId = requestId;
        this.responseName = responseName;
        // The checks run in this order, so a null listener is reported before blank ids or a null
        // context.
        if (listener == null)
            throw new ArgumentException(ArgumentErrorCode.ListenerForSubscriptionMessagesNull, "subscribeBatteryStatusUpdate");
        if (StringUtil.isBlank(requestId) || StringUtil.isBlank(responseName))
            throw new ArgumentException(ArgumentErrorCode.IncompleteSubscriberIdentificationInformation, "subscribeBatteryStatusUpdate");
        if (context == null)
            throw new ArgumentException(ArgumentErrorCode.ProvidedContextIsNull, "subscribeBatteryStatusUpdate");

        registerReceiver();

        return readBatteryStatus();
    }

}
