/*
 * Static helpers that forward Activity operations straight to the matching platform methods,
 * adding logic only in recreate and requestPermissions. requestPermissions lets an optional static
 * PermissionCompatDelegate take the request first. It then lets the activity check the request
 * code before the platform request is made.
 */
package support.compat;

import android.app.Activity;
import android.app.SharedElementCallback;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;
import android.os.Bundle;

import support.content.ContextCompat;

public class ActivityCompat extends ContextCompat {

    /**
     * Shared by all callers; when null, requestPermissions goes straight to the callback check and
     * the platform request.
     */
    private static PermissionCompatDelegate permissionCompatDelegate;

    public static void finishAffinity(Activity activity) {
        activity.finishAffinity();
    }

    public static void finishAfterTransition(Activity activity) {
        activity.finishAfterTransition();
    }

    public static PermissionCompatDelegate getPermissionCompatDelegate() {
        return permissionCompatDelegate;
    }

    public static void postponeEnterTransition(Activity activity) {
        activity.postponeEnterTransition();
    }

    public static void recreate(Activity activity) {
        // Below API 28 the recreator may handle the recreation itself
        if (Build.VERSION.SDK_INT >= 28 || !ActivityRecreator.recreate(activity)) {
            activity.recreate();
        }
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Read into a local once, so the null check and the call use the same delegate.
        PermissionCompatDelegate delegate = permissionCompatDelegate;
        // A delegate that returns true has handled the request, and the platform request is
        // skipped.
        if (delegate != null && delegate.onRequestPermissions(activity, permissions, requestCode)) {
            return;
        }
        // An activity implementing the callback validates the request code before the request is
        // sent.
        if (activity instanceof OnRequestPermissionsResultCallback) {
            ((OnRequestPermissionsResultCallback) activity).validateRequestPermissionsRequestCode(requestCode);
        }
        activity.requestPermissions(permissions, requestCode);
    }

    public static void setEnterSharedElementCallback(Activity activity, SharedElementCallback sharedElementCallback) {
        activity.setEnterSharedElementCallback(sharedElementCallback);
    }

    public static void setExitSharedElementCallback(Activity activity, SharedElementCallback sharedElementCallback) {
        activity.setExitSharedElementCallback(sharedElementCallback);
    }

    public static void startActivityForResult(Activity activity, Intent intent, int requestCode, Bundle options) {
        activity.startActivityForResult(intent, requestCode, options);
    }

    public static void startIntentSenderForResult(Activity activity, IntentSender intentSender, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags, Bundle options) throws IntentSender.SendIntentException {
        activity.startIntentSenderForResult(intentSender, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags, options);
    }

    public static void startPostponedEnterTransition(Activity activity) {
        activity.startPostponedEnterTransition();
    }

    /**
     * Implemented by an activity that checks a request code before a permission request goes out.
     */
    public interface OnRequestPermissionsResultCallback {
        void validateRequestPermissionsRequestCode(int requestCode);
    }

    /**
     * Intercepts permission requests and activity results; when onRequestPermissions returns true,
     * requestPermissions makes no platform request.
     */
    public interface PermissionCompatDelegate {
        boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

        boolean onRequestPermissions(Activity activity, String[] permissions, int requestCode);
    }
}
