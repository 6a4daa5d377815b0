/*
 * Robolectric tests of WebViewActivity as the web page and the device see it. Each test gets a
 * fresh Host with a DEMO tenant and points ServerUrls at its server, then either builds the kiosk
 * directly with open() or goes through the launch flow. The page's side is played by invoking
 * methods of the view's "Android" JavaScript interface by reflection, and the app's replies are
 * read back as the last JavaScript the view evaluated. The WebViewClient is driven by hand with
 * synthetic requests to check which URLs stay in the kiosk, open the popup or start the scanner.
 * Static state such as EventClock.pageTimeout and the default Locale outlives a test, so tests
 * that change it restore or reset it.
 */
package com.brivitra.welcome;

import static android.os.Looper.getMainLooper;
import static android.provider.Settings.Secure.ACCESSIBILITY_ENABLED;
import static android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.auth.ClientRegistrar;
import app.welcome.EventClock;
import app.welcome.HotSwapWebView;
import app.welcome.ServerUrls;
import com.google.zxing.client.android.CaptureActivity;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAccessibilityManager;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;

/** The kiosk view, its page played through the "Android" bridge, the kiosk client and the scripts it runs. */
@RunWith(RobolectricTestRunner.class)
public class KioskTest {
    /**
     * controller and kiosk are set only by open(); tests that use host.startKiosk reach the kiosk
     * through host instead.
     */
    private Host host;
    private ActivityController<WebViewActivity> controller;
    private WebViewActivity kiosk;

    @Before
    public void setUp() {
        host = new Host(null, "DEMO");
        // open() skips InitialActivity, so the server URLs are set here directly; all of these are
        // static and would otherwise carry over from the previous test.
        ServerUrls.setBaseUrl(host.server.getBaseUrl());
        ServerUrls.setTenantName("demo");
        ServerUrls.setIdentityUrl(null);
        ClientRegistrar.configClientId = null;
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Starts the kiosk as InitialActivity would once the configuration is resolved. */
    private void open() {
        // setup() leaves the activity resumed; adding it to host.activities lets host.step()
        // follow what it starts and finishes.
        controller = Robolectric.buildActivity(WebViewActivity.class, new Intent(host.app, WebViewActivity.class)).setup();
        kiosk = controller.get();
        host.activities.add(kiosk);
        assertTrue(host.waitFor(host::kioskLoaded));
    }

    /** The page calls the "Android" interface of the given view. */
    private static void call(WebView view, String name, Object... args) throws Exception {
        // The first public method with the name is invoked, so overloads are not told apart; the
        // argument count and types must fit or invoke throws.
        Object bridge = shadowOf(view).getJavascriptInterface("Android");
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                // Lets the call through even when the bridge's class is not accessible from this
                // package.
                method.setAccessible(true);
                method.invoke(bridge, args);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    private void call(String name, Object... args) throws Exception {
        call(kiosk._webView, name, args);
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** The last script the kiosk view ran once the main looper is idle. */
    private String js() {
        // Idling first lets scripts that a bridge call posted to the main thread run before the
        // last one is read; lastJs reads without idling.
        idle();
        return lastJs();
    }

    private String lastJs() {
        return shadowOf(kiosk._webView).getLastEvaluatedJavascript();
    }

    /**
     * Builds the exact script expected, e.g. talkBack(true, false) gives
     * "appController.clientIntegration.talkBackStatusChanged(true, false);".
     */
    private static String talkBack(boolean on, boolean headset) {
        return "appController.clientIntegration.talkBackStatusChanged(" + on + ", " + headset + ");";
    }

    /**
     * A GET request with a gesture and no redirect; mainFrame is what tells a failed page from a
     * failed sub-resource in the error tests.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    private WebViewClient client() {
        return shadowOf(kiosk._webView).getWebViewClient();
    }

    private ShadowAccessibilityManager talkBackOn() {
        // Enables both accessibility and touch exploration, which the tests treat as TalkBack
        // running.
        ShadowAccessibilityManager am = shadowOf((AccessibilityManager) kiosk.getSystemService(Context.ACCESSIBILITY_SERVICE));
        am.setEnabled(true);
        am.setTouchExplorationEnabled(true);
        return am;
    }

    private static boolean announced(ShadowAccessibilityManager am, String text) {
        // Idles first so announcements posted to the main looper are sent before the events are
        // searched; the text only has to be contained in an announcement.
        idle();
        for (AccessibilityEvent event : am.getSentAccessibilityEvents()) {
            if (event.getEventType() == AccessibilityEvent.TYPE_ANNOUNCEMENT && event.getText().toString().contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void bridgeCallsReachTheDevice() throws Exception {
        open();
        // Only a positive timeout is kept, in milliseconds: 90 s becomes 90000, while 0 and -5
        // leave it at that value.
        call("updatePageTimeout", 90);
        call("updatePageTimeout", 0);
        call("updatePageTimeout", -5);
        assertEquals(90000, EventClock.pageTimeout);

        call("logMessage", "page ready");
        assertEquals("page ready", ShadowLog.getLogsForTag("Test").get(0).msg);

        Locale before = Locale.getDefault();
        // The page's language tag sets the JVM default locale, so the previous default is put back
        // for later tests.
        call("languageChanged", "es-US");
        assertEquals("es", Locale.getDefault().getLanguage());
        Locale.setDefault(before);

        // upright in portrait at rotation 0, as a phone is
        call("rotateScreen");
        // The expected orientation depends on the display's rotation, which the next lines change.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, kiosk.getRequestedOrientation());
        // still portrait at rotation 90: a device that is upright in landscape, as a tablet is
        shadowOf(kiosk.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        call("rotateScreen");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, kiosk.getRequestedOrientation());

        CookieManager.getInstance().setCookie(host.server.getBaseUrl(), "visitor=1");
        // The step lets the cookie reset's posted work run before the cookie is checked.
        call("resetState");
        host.step();
        assertNull(CookieManager.getInstance().getCookie(host.server.getBaseUrl()));
    }

    @Test
    public void startPageCallsSetAccessibilityAndAnnounce() throws Exception {
        open();
        call("enteringStartPage");
        assertEquals("appController.setAccessibilityMode(false);", js());

        // Once TalkBack is on, leaving the start page reports accessibility mode as on, and
        // entering it again reports the TalkBack status with no headset.
        ShadowAccessibilityManager am = talkBackOn();
        call("enteringStartPage");
        call("leavingStartPage");
        assertEquals("appController.setAccessibilityMode(true);", js());
        call("enteringStartPage");
        assertEquals(talkBack(true, false), js());

        call("accessibilityScreenChanged", "Step two");
        assertTrue(announced(am, "Step two"));
    }

    @Test
    public void keyboardShrinksTheView() {
        open();
        View content = ((ViewGroup) kiosk.findViewById(android.R.id.content)).getChildAt(0);
        // The root view's height is the full window height used as the baseline for both checks.
        int full = content.getRootView().getHeight();
        // Robolectric's visible window frame is the display's: the keyboard takes half of it
        shadowOf(kiosk.getWindowManager().getDefaultDisplay()).setHeight(full / 2);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        // The content's height follows the visible frame: half the display while the keyboard is
        // up, then the full height again once it is gone.
        assertEquals(full / 2, content.getLayoutParams().height);
        shadowOf(kiosk.getWindowManager().getDefaultDisplay()).setHeight(full);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(full, content.getLayoutParams().height);
    }

    @Test
    public void startPageUrlCarriesLocaleVersionDeviceAndOrientation() {
        // The ANDROID_ID set here is what the start page URL carries as deviceName.
        Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID, "kiosk-7");
        host.server.setScreenOrientation(5);
        host.configure("demo");
        // Granted before the launch because startKiosk answers no permission request.
        host.grant(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        host.startKiosk();
        Uri url = Uri.parse(host.kioskUrl());
        // Robolectric's default locale is en-US, which the URL carries as clientLocale.
        assertEquals("en-US", url.getQueryParameter("clientLocale"));
        assertEquals("1.0", url.getQueryParameter("buildVersion"));
        assertEquals("kiosk-7", url.getQueryParameter("deviceName"));
        // The server's orientation setting is checked as the orientation the kiosk activity
        // requested.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, host.kiosk().getRequestedOrientation());
    }

    @Test
    public void kioskClientAttachesTheDispatcherAndShowsLoadErrors() throws Exception {
        open();
        // A finished start page makes the kiosk run a script carrying a messagingHandle; the regex
        // lifts it out so the plugin message can quote it back.
        client().onPageFinished(kiosk._webView, host.kioskUrl());
        String handle = js().replaceAll(".*messagingHandle: '([^']*)'.*", "$1");
        // A BatteryPlugin subscription sent with that handle is answered through
        // processMessageFromMobileApp.
        call("pluginMessage", "{\"requestId\":\"r1\",\"pluginName\":\"BatteryPlugin\",\"actionName\":\"SubscribeToBatteryUpdate\",\"messagingHandle\":\"" + handle + "\"}");
        assertTrue(js().startsWith("appController.deviceIntegration.processMessageFromMobileApp("));

        String cannotConnect = kiosk.getString(R.string.cannot_connect);
        // A failed sub-resource such as an image shows no dialog; landing on the server's Error
        // page does, and so does a failed main-frame request.
        client().onReceivedError(kiosk._webView, request(host.server.getBaseUrl() + "/logo.png", false), null);
        assertNull(host.dialog());
        client().onPageFinished(kiosk._webView, host.server.getBaseUrl() + "/Core/Home/Error");
        assertEquals(cannotConnect, host.dialogMessage());
        host.dialog().dismiss();
        client().onReceivedError(kiosk._webView, request(host.kioskUrl(), true), null);
        assertEquals(cannotConnect, host.dialogMessage());
        // The positive button restarts the app at InitialActivity and finishes the kiosk; idling
        // lets the click's posted work run before the started intent is read.
        host.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(InitialActivity.class.getName(), shadowOf(kiosk).getNextStartedActivity().getComponent().getClassName());
        assertTrue(kiosk.isFinishing());
    }

    @Test
    public void hotSwapLoadsTheBackupAndMakesItCurrent() throws Exception {
        open();
        HotSwapWebView first = kiosk._webView;
        HotSwapWebView backup = kiosk._backupWebView;
        // With a current and a backup view, reporting the start page as unavailable from the
        // current view leaves it current.
        call("enteringStartPageKioskUnavailable");
        assertSame(first, kiosk._webView);

        // The swap is asked for through both views; the backup then loads a start page with a
        // device token.
        call("swapWebViewImmediately");
        call(backup, "swapWebViewImmediately");
        assertTrue(host.waitFor(() -> String.valueOf(shadowOf(backup).getLastLoadedUrl()).contains("deviceToken=")));
        // one sign-in for the start, one for the swap: the second request started none
        assertFalse(host.runUntil(() -> host.server.getRequests().stream().filter(r -> r.contains("AuthenticateDevice")).count() > 2, 500));
        // The outgoing view has already lost its bridge while the backup loads.
        assertNull(shadowOf(first).getJavascriptInterface("Android"));
        // The backup becomes current only once its page reports the start page; then the old view
        // is blanked and a new backup takes its place.
        call(backup, "enteringStartPage");
        idle();
        assertSame(backup, kiosk._webView);
        assertEquals("about:blank", shadowOf(first).getLastLoadedUrl());
        assertNotSame(backup, kiosk._backupWebView);

        HotSwapWebView next = kiosk._backupWebView;
        // A second swap works the same with the new backup, and a start page reported as
        // unavailable by the incoming view also completes it.
        call("swapWebViewImmediately");
        assertTrue(host.waitFor(() -> String.valueOf(shadowOf(next).getLastLoadedUrl()).contains("deviceToken=")));
        call(next, "enteringStartPageKioskUnavailable");
        idle();
        assertSame(next, kiosk._webView);
    }

    private static boolean touch(View view) {
        // Sends one ACTION_UP at (1, 1) straight to the view's touch listener and returns whether
        // it consumed the event; a view without a listener throws NullPointerException.
        return shadowOf(view).getOnTouchListener().onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void externalLinkOpensThePopupUntilExitOrIdle() throws Exception {
        open();
        call("updatePageTimeout", 60);
        WebView popup = kiosk.findViewById(R.id.popup_web_view);
        View mask = kiosk.findViewById(R.id.popup_mask_view);
        // A link under the server's /Welcome/ path loads in the kiosk view (false), while an
        // outside https link is taken over and shown in the popup, with the kiosk view hidden
        // behind the mask and progress bar.
        assertFalse(client().shouldOverrideUrlLoading(kiosk._webView, request(host.server.getBaseUrl() + "/Welcome/DEMO/next", true)));
        assertTrue(client().shouldOverrideUrlLoading(kiosk._webView, request("https://example.org/info", true)));
        assertEquals(View.VISIBLE, mask.getVisibility());
        assertEquals("https://example.org/info", shadowOf(popup).getLastLoadedUrl());
        assertEquals(View.VISIBLE, kiosk.findViewById(R.id.loading_progress_bar).getVisibility());
        assertEquals(View.GONE, kiosk._webView.getVisibility());
        // While the popup is open the kiosk view consumes touches; once the popup closes it no
        // longer does.
        assertTrue(touch(kiosk._webView));

        // the idle timer is the page timeout less 20 s; a touch on the popup starts it again
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        touch(popup);
        // The popup touch also tells the page to reset its own timeout.
        assertEquals("appController.clientIntegration.resetTimeout()", lastJs());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(39));
        assertEquals(View.VISIBLE, mask.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, mask.getVisibility());
        assertEquals(View.VISIBLE, kiosk._webView.getVisibility());
        assertEquals("about:blank", shadowOf(popup).getLastLoadedUrl());
        assertFalse(touch(kiosk._webView));

        // The exit button closes the popup at once; an ftp link is taken over but opens no popup,
        // so the popup stays blank.
        client().shouldOverrideUrlLoading(kiosk._webView, request("http://example.org/other", true));
        kiosk.findViewById(R.id.exit_button).performClick();
        assertEquals(View.GONE, mask.getVisibility());
        assertTrue(client().shouldOverrideUrlLoading(kiosk._webView, request("ftp://files.example.net/guide.pdf", true)));
        assertEquals(View.GONE, mask.getVisibility());
        assertEquals("about:blank", shadowOf(popup).getLastLoadedUrl());

        WebViewClient popupClient = shadowOf(popup).getWebViewClient();
        // Inside the popup, https links load normally, while intent: and relative links are
        // stopped.
        assertFalse(popupClient.shouldOverrideUrlLoading(popup, request("https://example.org/a", true)));
        assertTrue(popupClient.shouldOverrideUrlLoading(popup, request("intent://scan/#Intent;end", true)));
        assertTrue(popupClient.shouldOverrideUrlLoading(popup, request("/relative", true)));
        popupClient.onPageFinished(popup, "https://example.org/a");
        // A finished popup page hides the progress bar.
        assertEquals(View.GONE, kiosk.findViewById(R.id.loading_progress_bar).getVisibility());
    }

    @Test
    public void pauseAndResumeKeepTheSessionOrEndIt() throws Exception {
        open();
        // With a 60 s timeout a short pause keeps the session: JavaScript is off while paused, the
        // page is told when the keep-alive starts and ends, and the URL stays the same.
        call("updatePageTimeout", 60);
        String url = host.kioskUrl();
        controller.pause();
        assertEquals("appController.clientIntegration.startWebServerKeepAlive()", lastJs());
        assertFalse(kiosk._webView.getSettings().getJavaScriptEnabled());
        controller.resume();
        assertTrue(kiosk._webView.getSettings().getJavaScriptEnabled());
        assertEquals("appController.clientIntegration.endWebServerKeepAlive()", lastJs());
        assertEquals(url, host.kioskUrl());

        // A 1 ms timeout is exceeded by the 20 ms pause, so resume ends the session.
        EventClock.pageTimeout = 1;
        controller.pause();
        Thread.sleep(20);
        controller.resume();
        assertEquals("appController.clientIntegration.endSessionDueToTimeout()", lastJs());

        EventClock.pageTimeout = Integer.MAX_VALUE; // leaves the shared expiry far ahead for later tests
        host.grant(Manifest.permission.CAMERA);
        // A pause that comes from launching the barcode scanner leaves JavaScript enabled.
        kiosk.launchBarcodeScanner();
        controller.pause();
        assertTrue(kiosk._webView.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void resumeWithAnExpiredTokenReloadsTheStartPage() throws Exception {
        // With a 1 s token lifetime, 1.5 s paused lets the token expire, so resume blanks the view
        // and then loads the start page again.
        host.server.setTokenLifetimeSeconds(1);
        open();
        Thread.sleep(300); // the refresh under way ends before the pause stops the next
        controller.pause();
        Thread.sleep(1500);
        idle();
        controller.resume();
        assertEquals("about:blank", host.kioskUrl());
        assertTrue(host.waitFor(host::kioskLoaded));
    }

    /** The page opens zxing://scan, the scanner answers, and the page is told the given result. */
    private void scan(int resultCode, String text, int result, String told) {
        // The scan link is taken over and starts CaptureActivity for a result, which is fed back
        // with the text in SCAN_RESULT.
        assertTrue(client().shouldOverrideUrlLoading(kiosk._webView, request("zxing://scan", true)));
        Intent asked = shadowOf(kiosk).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), asked.getComponent().getClassName());
        shadowOf(kiosk).receiveResult(asked, resultCode, new Intent().putExtra("SCAN_RESULT", text));
        String script = "appController.clientIntegration.processBarcode(" + result + ",\"" + told + "\")";
        // The processed result is awaited with host stepping rather than read at once.
        assertTrue(host.waitFor(() -> script.equals(lastJs())));
    }

    @Test
    public void scanResultsAreCheckedAgainstTheServersFormats() {
        host.grant(Manifest.permission.CAMERA);
        // Only text of the form "ID-" followed by four digits passes.
        host.server.setCardFormats("^ID-[0-9]{4}$");
        open();
        // A match is told 1 with its text, a mismatch 0 with a format message, the no_camera text
        // 0 with a camera message, and a cancelled scan 2 with empty text.
        scan(Activity.RESULT_OK, "ID-1234", 1, "ID-1234");
        scan(Activity.RESULT_OK, "12345678", 0, "Invalid barcode format");
        scan(Activity.RESULT_OK, "no_camera", 0, "camera not working.");
        scan(Activity.RESULT_CANCELED, null, 2, "");
    }

    @Test
    public void scannerAsksForTheCameraFirst() {
        open();
        // Without CAMERA the scan link starts a permission request instead of the scanner.
        assertTrue(client().shouldOverrideUrlLoading(kiosk._webView, request("zxing://scan", true)));
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(kiosk).getNextStartedActivityForResult().intent.getAction());
        PermissionsRequest asked = shadowOf(kiosk).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);

        host.grant(Manifest.permission.CAMERA);
        // Once granted the pending scan goes on to the scanner; denied, a dialog explains that the
        // camera is needed.
        kiosk.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(CaptureActivity.class.getName(), shadowOf(kiosk).getNextStartedActivityForResult().intent.getComponent().getClassName());

        host.deny(Manifest.permission.CAMERA);
        kiosk.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(kiosk.getString(R.string.scanner_requires_camera_access_msg), host.dialogMessage());
    }

    private static KeyEvent ctrl(int keyCode) {
        // A key-down with Ctrl held, e.g. ctrl(KEYCODE_5) is Ctrl+5.
        return new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, KeyEvent.META_CTRL_ON);
    }

    private String secure(String name) {
        return Settings.Secure.getString(kiosk.getContentResolver(), name);
    }

    @Test
    public void ctrlKeysSwitchTalkBackOnlyWithWriteSecureSettings() {
        open();
        String services = secure(ENABLED_ACCESSIBILITY_SERVICES);
        String enabled = secure(ACCESSIBILITY_ENABLED);
        // Without WRITE_SECURE_SETTINGS, Ctrl+5 leaves both settings as they were; with it, Ctrl+5
        // enables the TalkBack service and accessibility, and Ctrl+6 clears both.
        kiosk.dispatchKeyEvent(ctrl(KeyEvent.KEYCODE_5));
        assertEquals(services, secure(ENABLED_ACCESSIBILITY_SERVICES));
        assertEquals(enabled, secure(ACCESSIBILITY_ENABLED));

        host.grant(Manifest.permission.WRITE_SECURE_SETTINGS);
        kiosk.dispatchKeyEvent(ctrl(KeyEvent.KEYCODE_5));
        assertEquals("com.google.android.marvin.talkback/.TalkBackService", secure(ENABLED_ACCESSIBILITY_SERVICES));
        assertEquals("1", secure(ACCESSIBILITY_ENABLED));
        kiosk.dispatchKeyEvent(ctrl(KeyEvent.KEYCODE_6));
        assertEquals("", secure(ENABLED_ACCESSIBILITY_SERVICES));
        assertEquals("0", secure(ACCESSIBILITY_ENABLED));
    }

    @Test
    public void talkBackAndHeadsetChangesReachThePage() throws Exception {
        open();
        ShadowAccessibilityManager am = talkBackOn();
        // Turning TalkBack on is announced to the user.
        assertTrue(announced(am, kiosk.getString(R.string.talkback_on_announcement)));
        call("enteringStartPage");
        // A plug broadcast with state 1 reports a headset; a broadcast without a state leaves the
        // last script as it was, and turning touch exploration off reports TalkBack off with no
        // headset.
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertEquals(talkBack(true, true), js());
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG));
        assertEquals(talkBack(true, true), js());
        am.setTouchExplorationEnabled(false);
        assertEquals(talkBack(false, false), js());
    }
}
