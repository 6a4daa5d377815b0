/*
 * Serves as the common base for the app's activities. It registers a touch-exploration listener in
 * onCreate, removes it in onDestroy and passes each change to the overridable
 * onTalkBackStateChanged. resolveRestrictions copies the managed configuration into static fields
 * of ServerUrls, DeviceAuth and ClientRegistrar. Every alert goes through one modal dialog path
 * that sets the shared static IsDialogModalOn flag. A system alert's button either restarts the
 * app from InitialActivity or finishes and removes the task.
 */
package com.brivitra.welcome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import app.auth.ClientRegistrar;
import app.support.DeviceAuth;
import app.welcome.ServerUrls;

import java.util.Arrays;

/**
 * Base of the app's activities: managed configuration, alerts, restart and full screen.
 */
public abstract class WelcomeActivity extends Activity {
    /**
     * True while a modal dialog is shown: set with an alert of this class, cleared when its button
     * is pressed.
     */
    public static boolean IsDialogModalOn = false;

    /**
     * Kept in a field so the same instance can be removed in onDestroy; removing a new instance
     * would leave this one registered.
     */
    private final AccessibilityManager.TouchExplorationStateChangeListener touchExplorationListener =
            new AccessibilityManager.TouchExplorationStateChangeListener() {
                @Override
                public void onTouchExplorationStateChanged(boolean enabled) {
                    onTalkBackStateChanged(enabled);
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AccessibilityManager am = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        // The service can be absent, in which case registration is skipped instead of failing.
        if (am != null) {
            am.addTouchExplorationStateChangeListener(touchExplorationListener);
        }
    }

    @Override
    protected void onDestroy() {
        AccessibilityManager am = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (am != null) {
            am.removeTouchExplorationStateChangeListener(touchExplorationListener);
        }
        super.onDestroy();
    }

    /**
     * Called when TalkBack's touch exploration is switched on or off.
     */
    protected void onTalkBackStateChanged(boolean enabled) {
    }

    /**
     * Reads the managed configuration into the server URLs, the certificate settings and the
     * configured client assertion. DeviceAuth.certificateHash becomes a hash of the certificate
     * settings, 0 when none is set.
     */
    protected void resolveRestrictions() {
        RestrictionsManager restrictionsManager = (RestrictionsManager) getSystemService(Context.RESTRICTIONS_SERVICE);
        // A missing manager or bundle becomes an empty bundle, so each key below falls back to its
        // default: null for server_url, certificate_file, certificate_url, certificate_base64 and
        // client_assertion, and an empty string for workstation_id and certificate_password.
        Bundle restrictions = restrictionsManager != null ? restrictionsManager.getApplicationRestrictions() : null;
        if (restrictions == null) {
            restrictions = new Bundle();
        }

        ServerUrls.setBaseUrl(restrictions.getString("server_url"));
        ServerUrls.setTenantName(restrictions.getString("workstation_id", ""));
        DeviceAuth.clientCertificate = restrictions.getString("certificate_file");
        DeviceAuth.certificateUrl = restrictions.getString("certificate_url");
        DeviceAuth.certificateBase64 = restrictions.getString("certificate_base64");
        DeviceAuth.certificatePassword = restrictions.getString("certificate_password", "");
        ClientRegistrar.configClientId = restrictions.getString("client_assertion");

        // The password alone does not count as a certificate setting.
        boolean certificateSet = !TextUtils.isEmpty(DeviceAuth.clientCertificate)
                || !TextUtils.isEmpty(DeviceAuth.certificateUrl) || !TextUtils.isEmpty(DeviceAuth.certificateBase64);
        // Hashes all four values in order, null entries included; when none of the three sources
        // is set the hash is 0, whatever the password.
        DeviceAuth.certificateHash = certificateSet
                ? Arrays.hashCode(new String[]{DeviceAuth.clientCertificate, DeviceAuth.certificateUrl, DeviceAuth.certificateBase64, DeviceAuth.certificatePassword})
                : 0;
    }

    /**
     * Starts the app again from InitialActivity in a new task and finishes this activity.
     */
    protected void restartApp() {
        Intent intent = new Intent(this, InitialActivity.class);
        // Clearing the task removes its other activities, so Back cannot return to the old
        // screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    protected void setFullScreenImmersive() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    protected void showAlert(String message, Runnable onOk) {
        showAlert(message, getString(R.string.btn_ok), onOk);
    }

    /**
     * Shows a modal alert with one button that runs the action.
     */
    public void showAlert(String message, String buttonText, final Runnable action) {
        // Set before the dialog is built; because the dialog cannot be cancelled, only its button
        // clears the flag.
        IsDialogModalOn = true;
        new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cleared before the action runs, so an action that opens another alert
                        // sets the flag again.
                        IsDialogModalOn = false;
                        if (action != null) {
                            action.run();
                        }
                    }
                })
                .create()
                .show();
    }

    /**
     * The message here is a string resource id, resolved to its text.
     */
    protected void showSystemAlert(int message, SystemAlertAction action) {
        showSystemAlert(getString(message), action);
    }

    protected void showSystemAlert(String message, final SystemAlertAction action) {
        showAlert(message, new Runnable() {
            @Override
            public void run() {
                if (action == SystemAlertAction.Restart) {
                    restartApp();
                } else {
                    // Any value other than Restart, Exit or null alike, finishes this activity and
                    // removes its task.
                    finishAndRemoveTask();
                }
            }
        });
    }

    protected void showError(Exception e) {
        // Errors always offer a restart, with the exception's message as the alert text.
        showSystemAlert(e.getMessage(), SystemAlertAction.Restart);
    }
}
