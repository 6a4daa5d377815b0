/*
 * Plays the device and its organisation around the app under Robolectric. The constructor resets
 * static state the app classes keep between tests, installs a key store provider and starts a
 * local welcome server; tests then set managed configuration and permissions and drive the app.
 * step() advances everything: it idles the main looper, builds the app activities that tracked
 * activities asked for, tears down finishing ones, runs requested exit services, and prints each
 * new dialog or kiosk URL. runUntil and waitFor repeat step until a condition holds, and tap and
 * answerPermissions also end with a step so the app's reaction is processed. close must be called
 * to stop the server.
 */
package com.brivitra.welcome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;

import app.auth.ClientRegistrar;
import app.support.DeviceAuth;
import app.welcome.EventClock;
import keystore.AndroidKeyStoreProvider;
import welcomeserver.WelcomeServer;

import java.io.PrintStream;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part, as the device and its organisation would play it: the welcome server
 * replacement, managed configuration, runtime permissions, the key store, starting the activities
 * and services that the app asks for, and taps. It prints each screen the app shows.
 */
public class Host {
    /**
     * Started by the constructor and stopped by close; its base URL is what configure hands the
     * app as server_url.
     */
    public final WelcomeServer server;
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Activities started through start, in start order, plus any a test adds itself; step scans it
     * for started intents and finishing activities, and kiosk searches it from the end.
     */
    public final List<Activity> activities = new ArrayList<>();
    private final PrintStream out;
    /**
     * The last dialog and kiosk URL printed, so step prints each one only when it changes.
     */
    private AlertDialog printedDialog;
    private String printedUrl;

    /**
     * Resets shared static state before the server starts, so each test begins with no device or
     * access token, dynamic client registration on, the modal flag off and an empty key store.
     */
    public Host(PrintStream out, String... tenants) {
        this.out = out;
        WelcomeActivity.IsDialogModalOn = false;
        DeviceAuth.enabled = true;
        DeviceAuth.clearToken();
        ClientRegistrar.clearAccessToken();
        ClientRegistrar.dynamicClientEnabled = true;
        ClientRegistrar.reloadDynamicClientId(app);
        EventClock.pageTimeout = -1;
        // The provider is registered only once per JVM and just cleared for each new host, since
        // addProvider refuses a second provider with the same name.
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
        AndroidKeyStoreProvider.clearKeyStore();
        // Integer.getInteger gives 0 when the port system property is absent or not a number.
        server = new WelcomeServer(Integer.getInteger("port", 0), tenants);
        server.start();
    }

    /** Sets the managed configuration: the server's URL and workstation, then key, value pairs. */
    public void configure(String workstation, String... keyValues) {
        Bundle bundle = new Bundle();
        bundle.putString("server_url", server.getBaseUrl());
        bundle.putString("workstation_id", workstation);
        // keyValues is read in pairs, e.g. ("client_assertion", "configured.jwt") puts one entry;
        // an odd count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            bundle.putString(keyValues[i], keyValues[i + 1]);
        }
        // Robolectric's RestrictionsManager shadow returns this bundle as the app's restrictions;
        // a later call replaces the whole bundle.
        shadowOf((RestrictionsManager) app.getSystemService(RestrictionsManager.class)).setApplicationRestrictions(bundle);
    }

    /**
     * Changes only what checkSelfPermission reports; a request the app has already made still has
     * to be answered through answerPermissions.
     */
    public void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    public void deny(String... permissions) {
        shadowOf(app).denyPermissions(permissions);
    }

    /**
     * setup() takes the activity through create, start and resume before it is recorded, so step
     * can follow what it starts; the intent's data URI is printed only when it has one.
     */
    public <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        print("[activity] " + activityClass.getSimpleName() + (intent.getData() != null ? " " + intent.getData() : ""));
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        activities.add(activity);
        return activity;
    }

    public InitialActivity launch() {
        return start(InitialActivity.class, new Intent(app, InitialActivity.class));
    }

    /** Launches the app, agrees to the EULA and waits for the kiosk's start page. */
    public WebViewActivity startKiosk() {
        launch();
        // waitFor gives the EULA up to 10 s of stepping to appear; the first dialog shown is taken
        // to be it.
        if (!waitFor(() -> dialog() != null)) {
            throw new IllegalStateException("no EULA shown");
        }
        tap("Agree");
        if (!waitFor(this::kioskLoaded)) {
            throw new IllegalStateException("the kiosk did not load its start page");
        }
        return kiosk();
    }

    /** Runs the main looper, starts what the app asked for and prints what is new on screen. */
    @SuppressWarnings("unchecked")
    public void step() {
        // Idling first runs posted work, so the intents, finishes and dialogs it produces are
        // handled further down in the same step.
        shadowOf(Looper.getMainLooper()).idle();
        // Iterates a copy because start appends to activities; an activity started here is scanned
        // only in the next step.
        for (Activity activity : new ArrayList<>(activities)) {
            Intent next;
            while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
                String name = next.getComponent() != null ? next.getComponent().getClassName() : "";
                // Only the app's own two activities are built; any other request, such as the
                // barcode scanner, is printed and left unstarted.
                if (name.equals(InitialActivity.class.getName()) || name.equals(WebViewActivity.class.getName())) {
                    try {
                        start((Class<? extends Activity>) Class.forName(name), next);
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                } else {
                    print("[asked] " + next);
                }
            }
        }
        // as Android does, an activity that has finished is paused, stopped and destroyed
        Instrumentation instrumentation = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
        // Iterates a copy again; an activity that is finishing but not resumed skips the pause and
        // goes straight to stop and destroy.
        for (Activity activity : new ArrayList<>(activities)) {
            if (activity.isFinishing() && !activity.isDestroyed()) {
                if (activity.isResumed()) {
                    instrumentation.callActivityOnPause(activity);
                }
                instrumentation.callActivityOnStop(activity);
                instrumentation.callActivityOnDestroy(activity);
            }
        }
        Intent service;
        // Drains every started service, but only WelcomeExitService is created and given a start
        // command, with start id 1; the rest are dropped.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            if (service.getComponent() != null && service.getComponent().getClassName().equals(WelcomeExitService.class.getName())) {
                Robolectric.buildService(WelcomeExitService.class, service).create().startCommand(0, 1);
            }
        }
        AlertDialog dialog = dialog();
        // Compared by identity, so the same dialog object is printed once even if it is shown
        // again.
        if (dialog != null && dialog != printedDialog) {
            printedDialog = dialog;
            ShadowAlertDialog shadow = shadowOf(dialog);
            StringBuilder text = new StringBuilder("[dialog]");
            if (shadow.getTitle() != null && shadow.getTitle().length() > 0) {
                text.append(' ').append(shadow.getTitle());
            }
            // Each message line is indented two spaces, e.g. "A\nB" prints as "  A" and "  B"; a
            // null message prints as "null".
            text.append("\n  ").append(String.valueOf(shadow.getMessage()).trim().replace("\n", "\n  ")).append("\n  buttons:");
            // Only visible positive and negative buttons with text are listed, while tap also
            // tries the neutral button.
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                Button button = dialog.getButton(which);
                if (button != null && button.getVisibility() == Button.VISIBLE && button.getText().length() > 0) {
                    text.append(" [").append(button.getText()).append(']');
                }
            }
            print(text.toString());
        }
        String url = kioskUrl();
        if (url != null && !url.equals(printedUrl)) {
            printedUrl = url;
            print("[kiosk] " + url);
        }
    }

    /** Steps until the condition holds; false when the time runs out first. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        // The condition is checked after each step, so even a timeout of 0 gives one step; the
        // deadline is wall-clock time, and the 20 ms sleep lets work on other threads progress. An
        // interrupt ends the wait as if it had timed out.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /**
     * Ten seconds of wall-clock time with runUntil's 20 ms rounds.
     */
    public boolean waitFor(BooleanSupplier condition) {
        return runUntil(condition, 10000);
    }

    /** The dialog now on screen, or null. */
    public AlertDialog dialog() {
        // Robolectric keeps the latest alert dialog created even after it is dismissed, hence the
        // isShowing check.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public String dialogMessage() {
        AlertDialog dialog = dialog();
        // Null when no dialog shows; a showing dialog without a message gives the text "null".
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Presses the button of the dialog on screen whose text is given. */
    public void tap(String buttonText) {
        AlertDialog dialog = dialog();
        if (dialog == null) {
            throw new IllegalStateException("no dialog to tap " + buttonText);
        }
        // Buttons are matched by exact text, and contentEquals compares the String with the
        // button's CharSequence.
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            if (button != null && buttonText.contentEquals(button.getText())) {
                print("> tap " + buttonText);
                button.performClick();
                // One step after the click lets the dialog's listener and what it posts run before
                // the caller looks at the screen.
                step();
                return;
            }
        }
        throw new IllegalStateException("no button " + buttonText);
    }

    public WebViewActivity kiosk() {
        // Searched from the end, so the most recently recorded WebViewActivity wins even while an
        // older one is still listed.
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (activities.get(i) instanceof WebViewActivity) {
                return (WebViewActivity) activities.get(i);
            }
        }
        return null;
    }

    public String kioskUrl() {
        WebViewActivity kiosk = kiosk();
        if (kiosk == null || kiosk._webView == null) {
            return null;
        }
        ShadowWebView webView = shadowOf(kiosk._webView);
        // The last URL the view was asked to load, not necessarily a page that finished loading.
        return webView.getLastLoadedUrl();
    }

    public boolean kioskLoaded() {
        String url = kioskUrl();
        // The start page is recognised by a /Welcome/ path, e.g. base URL +
        // "/Welcome/DEMO?deviceToken=..." matches and "about:blank" does not.
        return url != null && url.contains("/Welcome/");
    }

    public void close() {
        server.stop();
    }

    private void print(String line) {
        // A null stream, as the tests pass, makes the host silent.
        if (out != null) {
            out.println(line);
        }
    }

    /** Answers the activity's last permission request as the permissions granted to the app say. */
    public void answerPermissions(Activity activity) {
        // Throws NullPointerException if the activity has not requested any permission.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            // Each answer mirrors the app's current grant state, so grant or deny must come first;
            // a granted CAMERA gives PERMISSION_GRANTED (0), a denied one PERMISSION_DENIED (-1).
            results[i] = app.checkSelfPermission(request.requestedPermissions[i]);
        }
        print("[permission] " + String.join(",", request.requestedPermissions));
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Delivered as the result of the permissions intent built for the same names, which the
        // activity receives as the answer to its request; the step then lets it act on the answer.
        shadowOf(activity).receiveResult(app.getPackageManager().buildRequestPermissionsIntent(
                request.requestedPermissions), Activity.RESULT_OK, answer);
        step();
    }
}
