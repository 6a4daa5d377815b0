package app.support;

import android.os.Handler;
import android.os.Looper;

public class DelayedAction
{
    /**
     * Marker message used to skip duplicate schedule calls.
     */
    private static final int MESSAGE_WHAT = 0x1;

    /* Handler on the main thread that runs the action */
    private Handler handler = new Handler(Looper.getMainLooper());
    private long delayMillis;
    private Runnable action;

    public DelayedAction(long delayMillis, Runnable action)
    {
        this.delayMillis = delayMillis;
        this.action = action;
    }

    /**
     * Cancel the scheduled action.
     */
    public void cancel()
    {
        // Removes both the pending action and the marker.
        handler.removeCallbacks(action);
        handler.removeMessages(MESSAGE_WHAT);
    }

    /**
     * Cancel the scheduled action and schedule it again
     * after specified number of milliseconds.
     */
    public void cancelAndReschedule()
    {
        handler.removeCallbacks(action);
        handler.removeMessages(MESSAGE_WHAT);
        schedule();
    }

    /**
     * Schedule the action to invoke after specified number
     * of milliseconds.
     */
    public void schedule()
    {
        // The main looper consumes the marker on its next pass, not when the action runs. It
        // blocks only repeats made before then.
        if (handler.hasMessages(MESSAGE_WHAT))
            return;
        handler.sendEmptyMessage(MESSAGE_WHAT);
        handler.postDelayed(action, delayMillis);
    }
}
