/*
 * Robolectric tests that drive InitialActivity through a Host fixture and check the dialog shown
 * for each start-up failure: refused permissions, a refused agreement, an empty or unknown
 * workstation, and an unreachable or failing server. Each test configures the workstation,
 * launches, then reads the dialog text and taps its buttons in the order the app asks for them.
 * Because the flow runs asynchronously, assertions poll with host.waitFor. A fresh Host is built
 * and granted both permissions before every test and closed after it.
 */
package com.brivitra.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupErrorsTest {
    private Host host;

    @Before
    public void setUp() {
        host = new Host(null, "DEMO");
        // Both permissions start granted, so a test that needs a refusal must call deny after
        // this.
        host.grant(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void refusedCameraAndLocationAreExplainedAndTheStartGoesOn() {
        host.configure("DEMO");
        host.deny(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        InitialActivity activity = host.launch();
        // Each answerPermissions call yields one explanation dialog, and the camera one must come
        // before the location one.
        host.answerPermissions(activity);
        assertEquals(host.app.getString(R.string.camera_permission_denied_description), host.dialogMessage());
        host.tap("OK");
        host.answerPermissions(activity);
        assertEquals(host.app.getString(R.string.location_permission_denied_description), host.dialogMessage());
        host.tap("OK");
        // The refusals do not stop the start: after Agree, the kiosk still loads.
        host.tap("Agree");
        assertTrue(host.waitFor(host::kioskLoaded));
    }

    @Test
    public void anInterruptedPermissionRequestCountsAsARefusal() {
        host.configure("DEMO");
        host.deny(Manifest.permission.CAMERA);
        InitialActivity activity = host.launch();
        // the system hands back empty arrays when the request is interrupted
        activity.onRequestPermissionsResult(4334, new String[0], new int[0]);
        // The empty result arrays still produce the camera refusal text, so an interrupted request
        // is handled as a denial.
        assertEquals(host.app.getString(R.string.camera_permission_denied_description), host.dialogMessage());
    }

    @Test
    public void exitsOnDisagreeMissingWorkstationOrUnknownWorkstation() {
        host.configure("DEMO");
        InitialActivity activity = host.launch();
        host.tap("Disagree");
        assertTrue(activity.isFinishing());

        // Marks the first run as done, so the two launches below are expected to reach their exit
        // dialogs without an Agree step.
        host.app.getSharedPreferences("PREFERENCE", 0).edit().putBoolean("isFirstRun", false).commit();
        host.configure("");
        assertExits(R.string.invalid_workstation_identifier);
        host.configure("OTHER");
        assertExits(R.string.cannot_connect);
    }

    /**
     * Passes only if the launched activity shows the given message, finishes on OK, and is still
     * the last recorded activity, meaning no replacement was started.
     */
    private void assertExits(int message) {
        InitialActivity activity = host.launch();
        assertTrue(host.waitFor(() -> host.app.getString(message).equals(host.dialogMessage())));
        host.tap("OK");
        assertTrue(activity.isFinishing());
        assertSame(activity, last());
    }

    @Test
    public void restartsWhenTheServerIsUnreachableOrReportsAnError() {
        host.app.getSharedPreferences("PREFERENCE", 0).edit().putBoolean("isFirstRun", false).commit();
        // Port 1 on the loopback address is used so that the connection attempt fails.
        host.configure("DEMO", "server_url", "http://127.0.0.1:1");
        InitialActivity unreachable = host.launch();
        assertTrue(host.waitFor(() -> host.app.getString(R.string.connection_error_message).equals(host.dialogMessage())));
        // The working server and its startup error are set before OK is tapped, because the
        // restart triggered by that tap reads this configuration.
        host.configure("DEMO");
        host.server.setStartupError("Kiosk disabled");
        host.tap("OK");
        assertTrue(unreachable.isFinishing());
        // the restarted start reaches the server, whose startup info has an error message
        assertTrue(host.waitFor(() -> "Kiosk disabled".equals(host.dialogMessage())));
        Activity restarted = last();
        host.tap("OK");
        assertTrue(restarted.isFinishing());
        // The error from the server also leads to a restart, this time with a new InitialActivity.
        assertTrue(last() instanceof InitialActivity && last() != restarted);
        assertTrue(host.waitFor(() -> host.dialog() != null));
    }

    /**
     * Assumes at least one activity has been recorded; an empty list makes get(-1) throw.
     */
    private Activity last() {
        return host.activities.get(host.activities.size() - 1);
    }
}
