/*
 * Runs a full start against the test server and checks the kiosk URL that results: its host and
 * path, the platform parameter and a device token. The token must be one the server accepts.
 */
package com.brivitra.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.net.Uri;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private Host host;

    @Before
    public void setUp() {
        host = new Host(null, "DEMO");
        // The workstation is configured in lower case, yet both the request path and the URL path
        // asserted below use DEMO.
        host.configure("demo");
        host.grant(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void startsUpToTheKioskWithTheIssuedDeviceToken() throws Exception {
        // a startup info whose errorMessage is JSON null carries no error
        host.server.setStartupError(null);
        host.startKiosk();
        Uri url = Uri.parse(host.kioskUrl());
        assertEquals(Uri.parse(host.server.getBaseUrl()).getHost(), url.getHost());
        assertEquals("/Welcome/DEMO", url.getPath());
        assertEquals("Android", url.getQueryParameter("buildPlatform"));
        // The server must have recorded the startup-info request, written as the method and path.
        assertTrue(host.server.getRequests().contains("GET /Welcome/DEMO/Mobile/GetStartupInfo"));
        assertTrue(url.getQueryParameter("deviceToken").length() > 0);
        // the server serves its start page only for a live token it issued
        assertEquals(200, ((HttpURLConnection) new URL(host.kioskUrl()).openConnection()).getResponseCode());
    }
}
