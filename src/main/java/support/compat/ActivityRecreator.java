package support.compat;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Recreates an activity on platforms before API 28, whose own recreate can lose the new instance.
 */
final class ActivityRecreator {

    /**
     * Posts the recreation to the main thread, so it runs once the current message has finished.
     * Returns false when the activity is finishing and the platform call should be used.
     */
    static boolean recreate(final Activity activity) {
        if (activity.isFinishing()) {
            return false;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing()) {
                    activity.recreate();
                }
            }
        });
        return true;
    }
}
