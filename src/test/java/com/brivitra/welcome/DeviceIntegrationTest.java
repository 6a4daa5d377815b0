/*
 * Exercises the kiosk page's message bridge under Robolectric by playing the page's side: send
 * calls the pluginMessage method of the JavaScript interface named Android, and replies are read
 * back from the scripts the app evaluates in the WebView. setUp starts the kiosk, fires
 * onPageFinished and pulls the messaging handle out of the injected script, and every send then
 * carries that handle. pump drives the main looper task by task, and collect parses each new
 * processMessageFromMobileApp call into replies. await waits for the reply count to grow and
 * returns the latest reply. Battery, Wi-Fi and camera state come from Robolectric shadows set up
 * in each test.
 */
package com.brivitra.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.util.Base64;
import android.util.Range;
import android.util.Size;
import android.webkit.WebView;

import app.support.ErrorReporter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/** J14–J16: the page's pluginMessage bridge to battery, Wi-Fi and camera, and error reporting. */
@RunWith(RobolectricTestRunner.class)
public class DeviceIntegrationTest {
    private Host host;
    private WebView view;
    /**
     * The handle taken from the script injected when the page finished; a message without it gets
     * no reply.
     */
    private String handle;
    /**
     * The last evaluated script already looked at, compared by identity.
     */
    private String seen;
    /**
     * The number of replies consumed by await so far.
     */
    private int awaited;
    private final List<JSONObject> replies = new ArrayList<>();

    @Before
    public void setUp() {
        host = new Host(null, "DEMO");
        host.configure("demo");
        host.grant(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        host.startKiosk();
        view = host.kiosk()._webView;
        // Signals that the page has loaded, which makes the app evaluate the script holding the
        // messaging handle.
        shadowOf(view).getWebViewClient().onPageFinished(view, host.kioskUrl());
        Matcher m = Pattern.compile("messagingHandle: '(.+)'").matcher(shadowOf(view).getLastEvaluatedJavascript());
        assertTrue(m.find());
        handle = m.group(1);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void batteryLevelReachesThePageAtOnceOnEachChangeAndOnResume() throws Exception {
        // Level 45 out of a scale of 100 with an AC plug is expected to come back as batteryLevel
        // 0.45 with charging true.
        battery(45, BatteryManager.BATTERY_PLUGGED_AC);
        send("BatteryPlugin", "SubscribeToBatteryUpdate", null);
        JSONObject reply = await();
        assertEquals("SetBatteryLevel", reply.getString("actionName"));
        // requestId echoes the "1" that every send uses, and status 0 marks success.
        assertEquals("1", reply.getString("requestId"));
        assertEquals(0, reply.getInt("status"));
        assertEquals(0.45, reply.getJSONObject("args").getDouble("batteryLevel"), 1e-6);
        assertTrue(reply.getJSONObject("args").getBoolean("charging"));

        // Plugged 0 means no power source, so charging turns false while the level becomes 0.5.
        battery(50, 0);
        reply = await();
        assertEquals(0.5, reply.getJSONObject("args").getDouble("batteryLevel"), 1e-6);
        assertFalse(reply.getJSONObject("args").getBoolean("charging"));

        int before = replies.size();
        host.kiosk().onPause();
        host.kiosk().onResume();
        reply = await();
        // A pause followed by a resume pushes exactly one fresh reply with the last known level.
        assertEquals(before + 1, replies.size());
        assertEquals("SetBatteryLevel", reply.getString("actionName"));
        assertEquals(0.5, reply.getJSONObject("args").getDouble("batteryLevel"), 1e-6);
    }

    @Test
    public void wifiStatusReachesThePageOnSubscribeAndOnChange() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The active network reports Wi-Fi transport, and the connection info reports an RSSI of
        // -50 dBm.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setRssi(-50);
        WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);

        send("WifiPlugin", "SubscribeToWifiUpdate", null);
        JSONObject reply = await();
        assertEquals("SetWifiStatus", reply.getString("actionName"));
        // An RSSI of -50 dBm maps to a quality of 0.99 on the app's scale.
        assertEquals(0.99, reply.getJSONObject("args").getDouble("signalQuality"), 1e-6);

        wifi.setWifiEnabled(false);
        host.app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
        // With Wi-Fi disabled, the RSSI broadcast makes the app report -1.
        assertEquals(-1, await().getJSONObject("args").getDouble("signalQuality"), 0);
    }

    @Test
    public void wrongHandleIsIgnoredUnknownActionReportedAndFailuresReachThePage() throws Exception {
        // A message with a different handle is dropped without a reply, and SetBatteryLevel is not
        // an action the battery plugin handles, so it only leaves a trace-log entry.
        send("BatteryPlugin", "SubscribeToBatteryUpdate", null, "not-" + handle);
        send("BatteryPlugin", "SetBatteryLevel", null);
        pump();
        assertEquals(0, replies.size());
        assertTrue(host.server.getTraceLog().get(0).contains("Plugin action did not implement"));

        // no battery broadcast yet: the level is unknown
        send("BatteryPlugin", "SubscribeToBatteryUpdate", null);
        JSONObject reply = await();
        assertEquals("SubscribeToBatteryUpdate", reply.getString("actionName"));
        // Status 2 marks failure: args is null and the errors array names the cause.
        assertEquals(2, reply.getInt("status"));
        assertTrue(reply.isNull("args"));
        assertTrue(reply.getJSONArray("errors").getString(0).contains("BatteryLevelUnknown"));

        // Without the location permission the Wi-Fi plugin has no status, and the reply says so.
        host.deny(Manifest.permission.ACCESS_FINE_LOCATION);
        send("WifiPlugin", "SubscribeToWifiUpdate", null);
        reply = await();
        assertEquals("SubscribeToWifiUpdate", reply.getString("actionName"));
        assertEquals(2, reply.getInt("status"));
        assertEquals("Wifi Status returned from Plugin was null", reply.getJSONArray("errors").getString(0));
    }

    @Test
    public void listsCamerasAndTurnsTheTorchOn() throws Exception {
        camera(true);
        send("CameraPlugin", "RetrieveAvailableCameras", "{}");
        JSONObject reply = await();
        assertEquals("SetAvailableDeviceCameras", reply.getString("actionName"));
        // The resolutions come from the two stream sizes; minFps 7 and maxFps 30 are the lowest
        // lower bound and the highest upper bound among the fps ranges (15,15) and (7,30).
        assertEquals("{\"payload\":[{\"id\":\"0\",\"lensFacing\":0,\"deviceType\":\"DEVICE\",\"resolutions\":["
                + "{\"width\":640,\"height\":480,\"maxFps\":30,\"minFps\":7},"
                + "{\"width\":1280,\"height\":720,\"maxFps\":30,\"minFps\":7}]}],\"errorCode\":0}",
                reply.getJSONObject("args").toString());

        send("CameraPlugin", "ToggleTorch", "{\"toggleOn\":true}");
        reply = await();
        assertEquals("TorchToggled", reply.getString("actionName"));
        assertEquals(0, reply.getJSONObject("args").getInt("errorCode"));
        // The torch of camera 0 is on in the shadow CameraManager.
        assertTrue(shadowOf(cameraManager()).getTorchMode("0"));
    }

    @Test
    public void capturePhotoSendsOneJpegOfTheChosenSizeTurned() throws Exception {
        camera(true);
        // 1280x720 is the largest size within 1 MP; orientation 3 turns it by 90 degrees
        send("CameraPlugin", "CapturePhoto", "{\"cameraId\":\"0\",\"megaPixels\":1,\"orientation\":3}");
        JSONObject reply = await();
        assertEquals("PhotoCaptured", reply.getString("actionName"));
        BufferedImage image = jpeg(reply);
        assertEquals(720, image.getWidth());
        assertEquals(1280, image.getHeight());
        // Waiting and pumping again shows that no second photo reply arrives.
        Thread.sleep(300);
        pump();
        assertEquals(1, replies.size());
    }

    @Test
    public void streamingSendsFramesUntilStopped() throws Exception {
        camera(true);
        // 0.5 MP admits 640x480 (about 0.31 MP) but not 1280x720 (about 0.92 MP), hence the
        // 640-pixel frame width.
        send("CameraPlugin", "StartStreamingCamera",
                "{\"cameraId\":\"0\",\"megaPixels\":0.5,\"streamSettings\":{\"fps\":15}}");
        // the torch can be switched before the camera is bound
        send("CameraPlugin", "ToggleTorch", "{\"toggleOn\":true}");
        assertEquals("TorchToggled", await().getString("actionName"));
        // The reply between TorchToggled and the first frame is skipped without being checked.
        await();
        JSONObject reply = await();
        assertEquals("VideoSampleCaptured", reply.getString("actionName"));
        assertEquals(640, jpeg(reply).getWidth());

        send("CameraPlugin", "StopStreamingCamera", "{}");
        Thread.sleep(300);
        pump();
        int count = replies.size();
        assertTrue(replies.stream().anyMatch(r -> r.optString("actionName").equals("CameraStreamingStopped")));
        // After the stop reply, another 300 ms must bring no further replies.
        Thread.sleep(300);
        pump();
        assertEquals(count, replies.size());
    }

    @Test
    public void cameraFailuresReachThePage() throws Exception {
        camera(false);
        send("CameraPlugin", "ToggleTorch", "{\"toggleOn\":true}");
        // Camera 0 has no flash here, so ToggleTorch answers with errorCode 8.
        assertEquals(8, await().getJSONObject("args").getInt("errorCode"));

        // 0.2 MP is below the smallest listed size, 640x480 at about 0.31 MP; the reply keeps the
        // PhotoCaptured name with a null payload and errorCode 5.
        send("CameraPlugin", "CapturePhoto", "{\"cameraId\":\"0\",\"megaPixels\":0.2}");
        JSONObject reply = await();
        assertEquals("PhotoCaptured", reply.getString("actionName"));
        assertEquals("{\"payload\":null,\"errorCode\":5}", reply.getJSONObject("args").toString());

        // Args that are not valid JSON fail the request itself, so the reply takes the request's
        // action name, status 2 and one error.
        send("CameraPlugin", "CapturePhoto", "{cameraId");
        reply = await();
        assertEquals("CapturePhoto", reply.getString("actionName"));
        assertEquals(2, reply.getInt("status"));
        assertEquals(1, reply.getJSONArray("errors").length());

        host.deny(Manifest.permission.CAMERA);
        send("CameraPlugin", "CapturePhoto", "{\"cameraId\":\"0\",\"megaPixels\":1}");
        // Without the camera permission, CapturePhoto answers with errorCode 4.
        assertEquals(4, await().getJSONObject("args").getInt("errorCode"));
    }

    @Test
    public void errorReporterMessageReachesTheTraceLog() {
        ErrorReporter.postErrorMessage("Printer jammed & offline");
        // The message is logged as is, ampersand included, after the workstation identifier.
        assertEquals(List.of("workstation-identifier : DEMO error message : Printer jammed & offline"),
                host.server.getTraceLog());
    }

    private void battery(int level, int plugged) {
        // A sticky broadcast, so a receiver registered later still gets the last state; with a
        // scale of 100 the level reads as a percent.
        host.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    private CameraManager cameraManager() {
        return (CameraManager) host.app.getSystemService(Context.CAMERA_SERVICE);
    }

    private static BufferedImage jpeg(JSONObject reply) throws Exception {
        // The photo or frame is a base64 JPEG in args.payload.image.
        String image = reply.getJSONObject("args").getJSONObject("payload").getString("image");
        return ImageIO.read(new ByteArrayInputStream(Base64.decode(image, Base64.DEFAULT)));
    }

    @SuppressWarnings("unchecked")
    private void camera(boolean flash) {
        // Camera 0 faces back, offers two output sizes and two fps ranges, and reports a flash as
        // asked.
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(cc).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21, new Size(640, 480))
                .addOutputSize(0x21, new Size(1280, 720)).build());
        shadowOf(cc).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[]{new Range<>(15, 15), new Range<>(7, 30)});
        shadowOf(cc).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(cc).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadowOf(cameraManager()).addCamera("0", cc);
    }

    /** The page's side of the bridge: a pluginMessage through the "Android" interface. */
    private void send(String plugin, String action, String args) throws Exception {
        send(plugin, action, args, handle);
    }

    /**
     * args goes in as JSON text or as JSON null, not as a nested object, and requestId is always
     * "1".
     */
    private void send(String plugin, String action, String args, String messagingHandle) throws Exception {
        JSONObject message = new JSONObject().put("requestId", "1").put("pluginName", plugin)
                .put("actionName", action).put("messagingHandle", messagingHandle);
        message.put("args", args == null ? JSONObject.NULL : args);
        Object bridge = shadowOf(view).getJavascriptInterface("Android");
        // The bridge is reached by reflection because its class is only known at run time;
        // setAccessible lets the call through even if that class is not public.
        Method method = bridge.getClass().getMethod("pluginMessage", String.class);
        method.setAccessible(true);
        method.invoke(bridge, message.toString());
    }

    /** Waits for the next reply the app sends to the page and gives the last one. */
    private JSONObject await() throws Exception {
        // A ten-second deadline, polling every 10 ms.
        long end = System.currentTimeMillis() + 10000;
        // Loops until pump sees more replies than the last await took; if several arrived, only
        // the newest is returned and the rest are passed over.
        while (pump() == awaited) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        awaited = replies.size();
        return replies.get(awaited - 1);
    }

    /** Runs the main looper task by task, keeping each reply the app evaluates on the page. */
    private int pump() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Collecting before and after every task matters because each evaluation overwrites the
        // last script, so a reply seen only between tasks would be lost.
        collect();
        while (!looper.isIdle()) {
            looper.runOneTask();
            collect();
        }
        return replies.size();
    }

    private void collect() {
        String script = shadowOf(view).getLastEvaluatedJavascript();
        String prefix = "appController.deviceIntegration.processMessageFromMobileApp(";
        // each evaluation formats a new string, so identity tells a repeated reply from the last one
        if (script != seen && script.startsWith(prefix)) {
            // Drops the prefix and the closing parenthesis, leaving a JavaScript string literal
            // that holds the JSON.
            String literal = script.substring(prefix.length(), script.length() - 1);
            try {
                // Wrapping the literal in brackets lets JSONArray unescape it as a string, which
                // is then parsed as the reply object.
                replies.add(new JSONObject(new JSONArray("[" + literal + "]").getString(0)));
            } catch (JSONException e) {
                throw new AssertionError(script, e);
            }
        }
        // Updated on every call, so the same string object is never counted twice.
        seen = script;
    }
}
