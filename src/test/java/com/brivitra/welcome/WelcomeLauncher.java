package com.brivitra.welcome;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a device would: `mvn -q test -Dtest=WelcomeLauncher -Dtaps=Agree`. It starts
 * the welcome server replacement, sets the managed configuration to it, grants the runtime
 * permissions, launches InitialActivity and prints each screen; -Dtaps names the buttons to press
 * in turn, -Dtenant the workstation (DEMO), -Dport the server's port (any free one).
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeLauncher {
    @Test
    public void run() {
        String tenant = System.getProperty("tenant", "DEMO");
        Host host = new Host(System.out, tenant);
        try {
            System.out.println("[server] " + host.server.getBaseUrl() + " tenant " + tenant);
            host.configure(tenant);
            host.grant(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
            host.launch();
            for (String tap : System.getProperty("taps", "").split(",")) {
                host.runUntil(() -> false, 1500);
                if (!tap.isEmpty() && host.dialog() != null) {
                    host.tap(tap);
                }
            }
            host.runUntil(() -> false, 1500);
        } finally {
            host.close();
        }
    }
}
