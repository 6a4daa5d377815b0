/*
 * Robolectric tests for the compat helpers: permission check and request, activity recreation and
 * its refusal for a finishing activity, and app-op lookup and noting. Each test gets its own
 * resumed Activity from a fresh controller.
 */
package support.compat;

import static android.Manifest.permission.CAMERA;
import static android.app.AppOpsManager.OPSTR_CAMERA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import support.content.ContextCompat;

@RunWith(RobolectricTestRunner.class)
public class CompatTest {
    /**
     * controller.get() returns the controller's current activity, which becomes a new instance
     * after a recreation has run.
     */
    private final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();

    @Test
    public void requestsChecksAndRecreates() {
        Activity activity = controller.get();
        assertEquals(PackageManager.PERMISSION_DENIED, ContextCompat.checkSelfPermission(activity, CAMERA));
        ActivityCompat.requestPermissions(activity, new String[]{CAMERA}, 4334);
        // The shadow records the request code and permissions instead of showing a system dialog.
        assertEquals(4334, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        assertEquals(PackageManager.PERMISSION_GRANTED, ContextCompat.checkSelfPermission(activity, CAMERA));

        ActivityCompat.recreate(activity);
        // Recreation is posted to the main looper. Until the looper is idled, the controller still
        // holds the old activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(activity, controller.get());
    }

    @Test
    public void recreatorPostsTheRecreationUnlessFinishing() {
        Activity activity = controller.get();
        assertTrue(ActivityRecreator.recreate(activity));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(activity, controller.get());

        controller.get().finish();
        // Once the activity is finishing, recreate refuses and reports false.
        assertFalse(ActivityRecreator.recreate(controller.get()));
    }

    @Test
    public void looksUpAppOpsWithoutThrowing() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(OPSTR_CAMERA, AppOpsManagerCompat.permissionToOp(CAMERA));
        // INTERNET has no matching app op.
        assertNull(AppOpsManagerCompat.permissionToOp(Manifest.permission.INTERNET));
        String pkg = app.getPackageName();
        assertEquals(AppOpsManager.MODE_ALLOWED, AppOpsManagerCompat.noteProxyOp(app, OPSTR_CAMERA, pkg));
        // After the camera op is set to errored for this uid and package, noteProxyOp returns
        // MODE_ERRORED.
        app.getSystemService(AppOpsManager.class).setMode(OPSTR_CAMERA, Process.myUid(), pkg, AppOpsManager.MODE_ERRORED);
        assertEquals(AppOpsManager.MODE_ERRORED, AppOpsManagerCompat.noteProxyOp(app, OPSTR_CAMERA, pkg));
    }
}
