/*
 * Robolectric tests of the app's device sign-in against the local welcome server: the device token
 * the start page carries, its scheduled refresh by script, how pausing and resuming affect the
 * checks, error dialogs, and OAuth2 client registration with its encrypted storage. Each test
 * starts a fresh Host with CAMERA and location granted, configures the app and usually goes
 * through startKiosk. Time is moved on with the main looper's idleFor, while host.runUntil gives
 * other threads wall-clock time and keeps stepping the app. Requests are counted from the request
 * lines the server records.
 */
package com.brivitra.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Instrumentation;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;

import app.auth.AuthScheduler;
import app.support.DeviceAuth;
import app.support.EncryptedPreferences;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.time.Instant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private Host host;

    @Before
    public void setUp() {
        host = new Host(null, "DEMO");
        host.grant(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Returns the deviceToken query parameter of the kiosk's start page URL.
     */
    private String startToKiosk() {
        host.startKiosk();
        return Uri.parse(host.kioskUrl()).getQueryParameter("deviceToken");
    }

    private String script() {
        return shadowOf(host.kiosk()._webView).getLastEvaluatedJavascript();
    }

    private boolean cookieScript() {
        // String.valueOf turns a missing script into "null", which fails the prefix check instead
        // of throwing.
        return String.valueOf(script()).startsWith("appController.clientIntegration.setDeviceAuthCookie(");
    }

    private void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void signsInWithADeviceTokenAndRefreshesItByScript() {
        host.configure("demo");
        String token = startToKiosk();
        assertTrue(token.length() > 0);
        // After 3570 s of looper time the refresh script must arrive, carrying a token other than
        // the first.
        idle(3570);
        assertTrue(host.waitFor(this::cookieScript));
        assertNotEquals("appController.clientIntegration.setDeviceAuthCookie(\"" + token + "\")", script());
    }

    private long count(String request) {
        return host.server.getRequests().stream().filter(request::equals).count();
    }

    @Test
    public void pausingStopsTheChecksAndResumingSchedulesThem() {
        host.configure("demo");
        startToKiosk();
        String auth = "POST /Core/Authentication/AuthenticateDevice";
        // A fresh Instrumentation calls the lifecycle hook directly; while paused, the same time
        // advance brings no second AuthenticateDevice, and runUntil with a false condition just
        // steps for 300 ms.
        new Instrumentation().callActivityOnPause(host.kiosk());
        idle(3570);
        host.runUntil(() -> false, 300);
        assertEquals(1, count(auth));
        // After resume the same advance brings exactly one more sign-in and a cookie script.
        new Instrumentation().callActivityOnResume(host.kiosk());
        idle(3570);
        assertTrue(host.waitFor(this::cookieScript));
        assertEquals(2, count(auth));
    }

    @Test
    public void showsAServerErrorWithRetryAndTheConnectionMessageWhenOffline() {
        host.configure("demo");
        startToKiosk();
        host.server.stop();
        AuthScheduler.runCheck();
        // the first failure after a success is retried once, 3 s later, without an alert
        assertTrue(host.waitFor(() -> { idle(3); return host.dialog() != null; }));
        assertTrue(host.dialogMessage().startsWith("Unable to authenticate: network.ConnectionException"));
        ShadowConnectivityManager network = shadowOf(host.app.getSystemService(ConnectivityManager.class));
        NetworkInfo online = host.app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        // With no active network, Retry shows the connection message instead of the server error.
        network.setActiveNetworkInfo(null);
        host.tap("Retry");
        assertTrue(host.waitFor(() -> "A connection error occurred. Please try again.".equals(host.dialogMessage())));
        network.setActiveNetworkInfo(online);
        host.server.start();
        // With the network and server back, Retry leads to a refreshed cookie script.
        host.tap("Retry");
        assertTrue(host.waitFor(this::cookieScript));
    }

    @Test
    public void aCheckThatFailsWhilePausedLeavesThePageAloneUntilResumed() {
        host.configure("demo");
        startToKiosk();
        String url = host.kioskUrl();
        new Instrumentation().callActivityOnPause(host.kiosk());
        host.server.stop();
        AuthScheduler.runCheck();
        host.runUntil(() -> false, 500);
        // A check that fails while paused leaves the kiosk URL unchanged; on resume the kiosk
        // loads a start page with a different URL.
        assertEquals(url, host.kioskUrl());
        host.server.start();
        new Instrumentation().callActivityOnResume(host.kiosk());
        assertTrue(host.waitFor(() -> host.kioskLoaded() && !url.equals(host.kioskUrl())));
    }

    @Test
    public void aCancelledCheckNeitherHandsOnItsTokenNorSchedulesTheNext() {
        host.configure("demo");
        startToKiosk();
        AuthScheduler.runCheck();
        // Cancelled right after it starts: even past the refresh time no cookie script reaches the
        // page.
        AuthScheduler.cancel();
        host.runUntil(() -> false, 500);
        idle(3570);
        host.runUntil(() -> false, 300);
        assertFalse(cookieScript());
    }

    @Test
    public void aNeverExpiringTokenIsNotRefreshed() {
        // A lifetime reaching the end of the calendar leaves more than Long.MAX_VALUE / 2
        // remaining as the app measures it, and 400 days of looper time still bring only the first
        // sign-in.
        host.server.setTokenLifetimeSeconds(Duration.between(Instant.now(), Instant.parse("9999-12-31T12:00:00Z")).getSeconds());
        host.configure("demo");
        startToKiosk();
        assertTrue(DeviceAuth.getTokenTimeRemaining() > Long.MAX_VALUE / 2);
        idle(400L * 24 * 3600);
        host.runUntil(() -> false, 300);
        assertEquals(1, count("POST /Core/Authentication/AuthenticateDevice"));
    }

    private int status(String token) throws Exception {
        // Asks the server for the tenant page with the token and returns the HTTP status, 200
        // meaning accepted.
        return ((HttpURLConnection) new URL(host.server.getBaseUrl() + "/Welcome/DEMO?deviceToken=" + token).openConnection()).getResponseCode();
    }

    @Test
    public void registersAnOAuth2ClientAndReusesItOnTheNextStart() throws Exception {
        // With client_assertion configured and known to the server, the first start registers one
        // client and fetches two tokens.
        host.configure("demo", "client_assertion", "configured.jwt");
        host.server.addClientAssertion("configured.jwt");
        String token = startToKiosk();
        String tokenUrl = "POST /identity/oauth2/token", registerUrl = "POST /identity/oauth2/register";
        assertEquals(2, count(tokenUrl));
        assertEquals(1, count(registerUrl));
        assertEquals(200, status(token));
        SharedPreferences stored = host.app.getSharedPreferences("WelcomeEncryptedPreferences", 0);
        String key = stored.getAll().keySet().iterator().next();
        // The value under the first stored key does not contain its own decrypted text, so the
        // client record is stored encrypted.
        assertFalse(stored.getString(key, "").contains(EncryptedPreferences.decrypt(host.app, key)));

        idle(3570);
        String name = "welcome_deviceAuthenticationToken=";
        assertTrue(host.waitFor(() -> CookieManager.getInstance().getCookie(host.server.getBaseUrl()) != null));
        // The cookie's value after its name prefix is the refreshed token, which the server also
        // accepts.
        String refreshed = CookieManager.getInstance().getCookie(host.server.getBaseUrl()).substring(name.length());
        assertNotEquals(token, refreshed);
        assertEquals(200, status(refreshed));

        WebViewActivity first = host.kiosk();
        // A second launch reuses the stored client: two more token requests and no new
        // registration.
        host.launch();
        assertTrue(host.waitFor(() -> host.kiosk() != first && host.kioskLoaded()));
        assertEquals(200, status(Uri.parse(host.kioskUrl()).getQueryParameter("deviceToken")));
        assertEquals(4, count(tokenUrl));
        assertEquals(1, count(registerUrl));
    }

    private void waitForError(int code) {
        // Matches a dialog message ending in "Error: " and the code, e.g. "Error: 202".
        assertTrue(host.waitFor(() -> String.valueOf(host.dialogMessage()).endsWith("Error: " + code)));
    }

    @Test
    public void registrationErrorsReachTheScreen() {
        host.configure("demo", "client_assertion", "configured.jwt");
        host.launch();
        assertTrue(host.waitFor(() -> host.dialog() != null));
        host.tap("Agree");
        // Registration fails with 202 while the server does not know the assertion, and with 203
        // once it does but issues access tokens lasting 0 s; each OK retries.
        waitForError(202);
        host.server.addClientAssertion("configured.jwt");
        host.server.setAccessTokenLifetimeSeconds(0);
        host.tap("OK");
        waitForError(203);
        host.server.setAccessTokenLifetimeSeconds(3600);
        host.tap("OK");
        assertTrue(host.waitFor(host::kioskLoaded));

        // the server no longer knows the client kept on the device
        SharedPreferences stored = host.app.getSharedPreferences("WelcomeEncryptedPreferences", 0);
        // The first stored key's entry is overwritten through encryptAndStore with the text
        // "unknown".
        EncryptedPreferences.encryptAndStore(host.app, "unknown", stored.getAll().keySet().iterator().next());
        host.launch();
        waitForError(204);
        // the device lost its client record
        stored.edit().clear().commit();
        // OK retries with the preferences emptied, which surfaces as 205.
        host.tap("OK");
        waitForError(205);
    }
}
