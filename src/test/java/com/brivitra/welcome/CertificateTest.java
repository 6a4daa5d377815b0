/*
 * Drives the kiosk app's start under Robolectric through a Host helper to check client certificate
 * import from each configured source: inline base64, a URL, a file in public Documents, and a
 * viewed content or file URI. It also checks the dialogs shown on success or failure and the
 * restart when the certificate setting changes. A PKCS12 keystore is made once with the JDK
 * keytool and reused across tests, and imported() asks the Android key store for the alias
 * welcomeCert.
 */
package com.brivitra.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;

import app.support.DeviceAuth;
import keystore.AndroidKeyStoreProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CertificateTest {
    private static final String PASSWORD = "kiosk-secret";
    private static byte[] p12;
    private Host host;

    @Before
    public void setUp() throws Exception {
        // The static p12 survives across tests in this JVM, so keytool runs only for the first
        // test.
        if (p12 == null) {
            File file = new File(Files.createTempDirectory("cert").toFile(), "kiosk.p12");
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", PASSWORD, "-alias", "kiosk",
                    "-keyalg", "RSA", "-dname", "CN=kiosk").redirectErrorStream(true).start();
            // Reading the merged output to its end keeps keytool from stalling on a full pipe
            // before waitFor; exit code 0 means the keystore was written.
            keytool.getInputStream().readAllBytes();
            assertEquals(0, keytool.waitFor());
            p12 = Files.readAllBytes(file.toPath());
        }
        host = new Host(null, "DEMO");
        host.grant(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        // commit writes the flag synchronously, so it is in place before any activity is launched.
        host.app.getSharedPreferences("PREFERENCE", 0).edit().putBoolean("isFirstRun", false).commit();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void importsTheConfiguredCertificateOnceAndRestarts() throws Exception {
        host.configure("DEMO", "certificate_base64", Base64.getEncoder().encodeToString(p12),
                "certificate_password", PASSWORD);
        InitialActivity first = host.launch();
        assertTrue(host.waitFor(() -> shown(R.string.certificate_install_success_msg)));
        assertTrue(imported());
        // Emptying the key store here lets the later check show that the restarted start did not
        // import the certificate a second time.
        AndroidKeyStoreProvider.clearKeyStore();
        host.tap("OK");
        // Confirming the success dialog finishes this instance, and a new start then goes on to
        // load the kiosk.
        assertTrue(first.isFinishing());
        assertTrue(host.waitFor(host::kioskLoaded));
        assertFalse(imported());
    }

    @Test
    public void wrongPasswordShowsTheImportErrorAndTheStartGoesOn() throws Exception {
        File file = write(Files.createTempDirectory("url").toFile(), "kiosk.p12");
        host.configure("DEMO", "certificate_url", file.toURI().toString(), "certificate_password", "wrong");
        host.launch();
        assertTrue(host.waitFor(() -> host.dialog() != null));
        // Formatting the message with an empty argument gives its text with an empty detail; the
        // shown message must start with that text.
        String failed = host.app.getString(R.string.certificate_import_failed_msg, "");
        assertTrue(host.dialogMessage(), host.dialogMessage().startsWith(failed) && host.dialogMessage().contains("password"));
        host.tap("OK");
        assertTrue(host.waitFor(host::kioskLoaded));
        assertFalse(imported());
    }

    @Test
    public void certificateFileNeedsStoragePermissionAndIsFoundInDocuments() throws Exception {
        File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        documents.mkdirs();
        // The file is named Kiosk.P12 while the setting says kiosk.p12, so the lookup must ignore
        // case for the import to succeed.
        write(documents, "Kiosk.P12");
        host.configure("DEMO", "certificate_file", "kiosk.p12", "certificate_password", PASSWORD);
        InitialActivity refused = host.launch();
        assertTrue(host.waitFor(() -> shadowOf(refused).getLastRequestedPermission() != null));
        // Answering with storage not granted leads to the no-file-access dialog, and OK on that
        // dialog finishes the activity.
        host.answerPermissions(refused);
        assertTrue(shown(R.string.no_external_file_access));
        host.tap("OK");
        assertTrue(refused.isFinishing());

        InitialActivity granted = host.launch();
        assertTrue(host.waitFor(() -> shadowOf(granted).getLastRequestedPermission() != null));
        // The second launch asks again, and granting storage before answering lets the import go
        // ahead.
        host.grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        host.answerPermissions(granted);
        assertTrue(host.waitFor(() -> shown(R.string.certificate_install_success_msg)));
        assertTrue(imported());
    }

    @Test
    public void openedCertificateIsImportedWithThePasswordAskedFor() throws Exception {
        Uri uri = Uri.parse("content://downloads/kiosk.p12");
        shadowOf(host.app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(p12));
        host.configure("DEMO");
        host.start(InitialActivity.class, new Intent(Intent.ACTION_VIEW, uri, host.app, InitialActivity.class));
        // No password is configured, so the first attempt reports a failed install on a dialog
        // that also holds the password field.
        assertTrue(shown(R.string.certificate_install_failed_msg));
        enterPassword(PASSWORD);
        assertTrue(shown(R.string.certificate_install_success_msg));
        assertTrue(imported());
        host.tap("OK");
        assertTrue(host.waitFor(host::kioskLoaded));
    }

    @Test
    public void fileInTheAppDataFolderIsRefusedAndCancelExits() throws Exception {
        File file = write(host.app.getFilesDir(), "kiosk.p12");
        host.configure("DEMO");
        InitialActivity activity = host.start(InitialActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file), host.app, InitialActivity.class));
        enterPassword(PASSWORD);
        assertTrue(shown(R.string.certificate_install_failed_msg));
        boolean refused = false;
        // Every shown dialog is searched, because the refusal text need not be on the dialog
        // currently shown.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            refused |= String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).contains("not accessible");
        }
        assertTrue(refused);
        assertFalse(imported());
        // Cancel on the failure dialog ends the start instead of retrying.
        host.tap("Cancel");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void changedCertificateConfigDropsTheTokenAndRestartsTheKiosk() {
        WebViewActivity kiosk = startKiosk();
        // A restrictions broadcast with the settings unchanged keeps the kiosk running and keeps
        // its device token.
        host.app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        host.step();
        assertFalse(kiosk.isFinishing());
        assertFalse(DeviceAuth.getToken().isEmpty());

        changeCertificate();
        assertTrue(kiosk.isFinishing());
        assertTrue(kiosk.isDestroyed());
        // The token is cleared to the empty string, and the newest activity is a fresh
        // InitialActivity.
        assertEquals("", DeviceAuth.getToken());
        assertTrue(host.activities.get(host.activities.size() - 1) instanceof InitialActivity);
        // the restarted start imports the new certificate
        assertTrue(host.waitFor(() -> shown(R.string.certificate_install_success_msg)));
    }

    @Test
    public void changedCertificateConfigFinishesThePausedKiosk() {
        WebViewActivity kiosk = startKiosk();
        ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().callActivityOnPause(kiosk);
        int activities = host.activities.size();
        changeCertificate();
        assertTrue(kiosk.isFinishing());
        assertEquals(activities, host.activities.size());
    }

    private WebViewActivity startKiosk() {
        host.configure("DEMO");
        host.launch();
        assertTrue(host.waitFor(host::kioskLoaded));
        return host.kiosk();
    }

    private void changeCertificate() {
        host.configure("DEMO", "certificate_base64", Base64.getEncoder().encodeToString(p12),
                "certificate_password", PASSWORD);
        host.app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        host.step();
    }

    private File write(File folder, String name) throws Exception {
        File file = new File(folder, name);
        Files.write(file.toPath(), p12);
        return file;
    }

    private boolean shown(int message) {
        // True only when the current dialog's message is exactly that string resource.
        return host.app.getString(message).equals(host.dialogMessage());
    }

    private void enterPassword(String password) {
        ((EditText) host.dialog().findViewById(R.id.password_edittext)).setText(password);
        host.tap("OK");
    }

    private static boolean imported() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // A KeyStore must be loaded before it is queried, and the AndroidKeyStore type takes a
        // null parameter.
        keyStore.load(null);
        return keyStore.isKeyEntry("welcomeCert");
    }
}
