/*
 * Drives app start-up. It asks for camera permission, then location permission, shows a terms
 * dialog on first run, and imports a client certificate when the stored hash differs from the
 * current one. It then checks server health and either fetches the tenant startup config or opens
 * WebViewActivity. A certificate URI passed as the launching intent's data is imported directly,
 * and a password is asked for again whenever that import fails. IsDialogModalOn marks a
 * certificate dialog in progress so the normal certificate check is skipped. Permission results
 * arrive in onRequestPermissionsResult, which re-enters checkPermissions until each permission is
 * granted or refused.
 */
package com.brivitra.welcome;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import app.auth.ClientRegistrar;
import support.compat.ActivityCompat;
import support.content.ContextCompat;
import network.ConnectionException;
import app.support.DeviceAuth;
import app.support.JsonUtil;
import app.welcome.ResultCode;
import app.welcome.ServerUrls;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;

public class InitialActivity extends WelcomeActivity {
    private final static String logTag = InitialActivity.class.getSimpleName();
    private boolean locationPermissionDenied;
    private boolean cameraPermissionDenied;

    /**
     * Non-cancelable retry loop: OK calls importCertificate with the typed password, and a failed
     * import brings this prompt back. Cancel clears the modal flag and ends the task.
     */
    private void showPasswordPrompt(final Uri uriToImport) {
        IsDialogModalOn = true;
        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);

        alertBuilder.setMessage(R.string.certificate_install_failed_msg);
        alertBuilder.setCancelable(false);

        View inflatedView = View.inflate(this, R.layout.enter_password_textview, null);

        alertBuilder.setView(inflatedView);
        final TextView textView = (TextView) inflatedView.findViewById(R.id.password_edittext);

        alertBuilder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String password = textView.getText().toString();
                importCertificate(uriToImport, password);
            }
        });

        alertBuilder.setNegativeButton(R.string.certificate_import_cancel_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                IsDialogModalOn = false;
                finishAndRemoveTask();
            }
        });

        AlertDialog dialog = alertBuilder.create();
        dialog.show();
    }

    /**
     * Checks the tenant name first, then the base URL; an empty value ends the app with a specific
     * error. Only when both are set is the startup info fetched asynchronously.
     */
    private void fetchServerConfig() {
        if (TextUtils.isEmpty(ServerUrls.getTenantName())) {
            showInvalidWorkstationError();
        } else if (TextUtils.isEmpty(ServerUrls.getBaseUrl())) {
            showNotPersonalAppError();
        } else {
            JsonDataTask<JSONObject> configCheck = new JsonDataTask<>(ServerUrls.getStartupInfoUrl(), this, new JsonDataTask.ResultCallback<JSONObject>() {
                @Override
                public void onError(Exception e) {
                    showSystemAlert(e.getMessage(), SystemAlertAction.Restart);
                }

                @Override
                public void onSuccess(JSONObject startupInfo) {
                    // is url valid if true fetch the config for the tenant.
                    if (JsonUtil.getBooleanOrDefault(startupInfo, "isUrlValid", false)) {
                        // checks for error message
                        String error = JsonUtil.getStringOrNull(startupInfo, "errorMessage");
                        // An error message in the response stops the flow before any setting is
                        // applied.
                        if (!TextUtils.isEmpty(error)) {
                            showSystemAlert(error, SystemAlertAction.Restart);
                        } else {
                            // Populate these before we load any web content.
                            DeviceAuth.enabled = JsonUtil.getBooleanOrDefault(startupInfo, "deviceAuthEnabled", DeviceAuth.enabled);
                            // Defaults to -1 when the field is missing, and the value is passed
                            // unchanged to WebViewActivity as an extra.
                            int screenOrientation = JsonUtil.getIntOrDefault(startupInfo, "screenOrientation", -1);
                            ServerUrls.setIdentityUrl(JsonUtil.getStringOrNull(startupInfo, "interconnectUrl"));

                            // Stays null when environmentId is absent from the response.
                            ClientRegistrar.prefsSuffix = JsonUtil.getStringOrNull(startupInfo, "environmentId");
                            ClientRegistrar.dynamicClientEnabled = JsonUtil.getBooleanOrDefault(startupInfo, "hasOAuth2DynamicClient", true);
                            ClientRegistrar.registered = JsonUtil.getBooleanOrDefault(startupInfo, "hasOAuth2DynamicClient", false);

                            String tenantName = JsonUtil.getStringOrNull(startupInfo, "workstationIdentifier");
                            // The server's identifier replaces the current tenant name only when
                            // it is non-empty.
                            if (!TextUtils.isEmpty(tenantName)) {
                                ServerUrls.setTenantName(tenantName);
                            }

                            openWebView(screenOrientation);
                        }
                    } else {
                        // A missing or false isUrlValid is treated as an unreachable server, and
                        // the app exits rather than restarts.
                        showSystemAlert(R.string.cannot_connect, SystemAlertAction.Exit);
                    }
                }
            });

            configCheck.execute();
        }
    }

    /**
     * Only content and file URIs are opened. Any other scheme leaves the stream null, so status
     * stays false and the password prompt is shown again. If an exception is caught, the import
     * error alert and the password prompt are both shown, because finally runs after catch.
     */
    private void importCertificate(Uri uriToImport, String password) {
        String fileScheme = uriToImport.getScheme();
        Boolean status = false;
        InputStream inputStream = null;
        try {
            if(ContentResolver.SCHEME_CONTENT.equals(fileScheme)) {
                inputStream = getContentResolver().openInputStream(uriToImport);
            } else if (ContentResolver.SCHEME_FILE.equals(fileScheme)) {
                String path = uriToImport.getPath();
                if (path != null) {
                    // Canonicalizing resolves ".." segments and symlinks before the data-directory
                    // check, so "/sdcard/../data/..." is compared by its real location.
                    File certificateFile = new File(path).getCanonicalFile();
                    if (isInAppDataDir(certificateFile)) {
                        // The thrown message is shown through showImportError.
                        throw new IOException("Certificate file location is not accessible: " + path);
                    }
                    inputStream = new FileInputStream(certificateFile);
                }
            }
            if(inputStream != null && DeviceAuth.importCertificate(inputStream, password)) {
                status = true;
            }
        } catch (Exception e) {
            showImportError(e.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // Ignore this exception.
                }
            }

            // Decided in finally so that, whatever happened above, the user either moves on or is
            // asked for a password.
            if (status) {
                IsDialogModalOn = false;
                onCertificateInstalled();
            } else {
                showPasswordPrompt(uriToImport);
            }
        }
    }

    /**
     * Compares canonical paths and appends a separator before the prefix check. If dataDir is
     * /data/user/0/pkg, then /data/user/0/pkg/files/c.p12 matches but /data/user/0/pkgother/c.p12
     * does not.
     */
    private boolean isInAppDataDir(File file) throws IOException {
        File dataDir = new File(getApplicationInfo().dataDir).getCanonicalFile();
        return file.equals(dataDir) || file.getPath().startsWith(dataDir.getPath() + File.separator);
    }

    private void openWebView(int screenOrientation){
        Intent webViewIntent = new Intent(this, WebViewActivity.class);
        webViewIntent.putExtra("screenOrientation", screenOrientation);
        startActivity(webViewIntent);
    }

    /**
     * Clearing the intent data keeps a later continueStartup call for the same intent from
     * importing this URI again. An empty password is tried first, and a failure leads to the
     * password prompt.
     */
    private void importFromIntent(Uri certToImport) {
        // URI for the cert passed, import it
        getIntent().setData(null);
        IsDialogModalOn = true;
        importCertificate(certToImport, "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.initial_activity_layout);

        // Both flags are reset on each creation, so previously refused permissions are asked for
        // again.
        locationPermissionDenied = false;
        cameraPermissionDenied =false;

        checkPermissions();
    }

    @Override
    protected void onPause() {
        super.onPause();
        onPauseCleanup();
    }

    private void onPauseCleanup() {}

    /**
     * The intent import runs before the first-run check and sets IsDialogModalOn, so
     * checkCertificate is skipped here and in the terms dialog while that import is in progress.
     */
    private void continueStartup() {
        startService(new Intent(this, WelcomeExitService.class));

        // If there is a certificate in the url, import it
        Uri certToImport = getIntent().getData();
        if (certToImport != null) {
            importFromIntent(certToImport);
        }

        SharedPreferences preferences = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
        // The terms dialog is shown on first run even when a certificate import from the intent
        // has started.
        if (preferences.getBoolean("isFirstRun", true)) {
            showEulaDialog();
        } else if (!IsDialogModalOn) {
            checkCertificate(true);
        }
    }

    /**
     * The denial flag is set before this dialog appears, so the checkPermissions call on OK moves
     * on to the next permission instead of asking again.
     */
    private void showMessageDialog(String message) {
        IsDialogModalOn = true;
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);

        alertBuilder.setMessage(message);
        alertBuilder.setCancelable(false);

        alertBuilder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                IsDialogModalOn = false;
                dialog.dismiss();
                checkPermissions();
            }
        });

        AlertDialog dialog = alertBuilder.create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An interrupted request comes back with no results; it counts as a refusal.
        if (grantResults.length == 0) {
            grantResults = new int[] { PackageManager.PERMISSION_DENIED };
        }
        // Request codes: 13543 is the storage read request from checkCertificate, 4334 is camera
        // and 4332 is location. A granted storage request re-runs checkCertificate; a refused one
        // ends the app.
        if (requestCode == 13543 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            checkCertificate(true);
        } else if (requestCode == 13543 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            showNoFileAccessError();
        } else if (requestCode != 4332 || grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 4332) {
                checkPermissions();
            } else {
                if (requestCode != 4334 || grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (requestCode == 4334) {
                        checkPermissions();
                    }

                    // Any request code not listed above also ends here without further action.
                    return;
                }

                cameraPermissionDenied = true;
                showMessageDialog(getString(R.string.camera_permission_denied_description));
            }
        } else {
            locationPermissionDenied = true;
            showMessageDialog(getString(R.string.location_permission_denied_description));
        }
    }

    /**
     * After OK, startup continues to the server health check without a certificate.
     */
    private void showImportError(String errorMsg) {
        showAlert(getString(R.string.certificate_import_failed_msg, errorMsg), getString(R.string.btn_ok),
                new Runnable() {
                    @Override
                    public void run() {
                        fetchConfigGroups();
                    }
                });
    }

    /**
     * Sends an explicit broadcast to a receiver in another package so it clears its certificate
     * values, then shows a restart alert. runOnUiThread runs the alert immediately when called on
     * the UI thread.
     */
    private void onCertificateInstalled() {
        Intent intentToClearCertificateValues = new Intent("com.brivitra.welcome.urlconfig.clear");
        intentToClearCertificateValues.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentToClearCertificateValues.setData(Uri.parse("clearwelcomeurlconfig://"));
        Intent newIntent = new Intent(intentToClearCertificateValues);
        newIntent.setComponent(new ComponentName("com.brivitra.welcome.urlconfig",
                "com.brivitra.welcome.urlconfig.ClearCertificateValuesReceiver"));
        sendBroadcast(newIntent);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showSystemAlert(R.string.certificate_install_success_msg, SystemAlertAction.Restart);
            }
        });
    }

    private void showInvalidWorkstationError() {
        showErrorAndExit(R.string.invalid_workstation_identifier);
    }

    private void showNoFileAccessError() {
        showErrorAndExit(R.string.no_external_file_access);
    }

    private void showNotPersonalAppError() {
        showErrorAndExit(R.string.not_personal_app);
    }

    /**
     * Reads the raw resource line by line, adding "\n" after each line. If reading fails, the
     * message stays null and the dialog is shown without text. Agree stores isFirstRun=false and
     * runs checkCertificate unless a certificate dialog is active; disagree ends the task.
     */
    private void showEulaDialog() {
        AlertDialog.Builder eulaDialogAlertDialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        eulaDialogAlertDialog.setTitle(R.string.terms_of_service);

        String eulaMessage = null;
        BufferedReader eulaStringReader = null;

        try {
            eulaStringReader = new BufferedReader(
                    new InputStreamReader(getResources().openRawResource(R.raw.eula), "UTF-8"));

            StringBuilder eulaStringBuilder = new StringBuilder();
            String line;
            try {
                while ((line = eulaStringReader.readLine()) != null) {
                    eulaStringBuilder.append(line).append("\n");
                }
                eulaMessage = eulaStringBuilder.toString();
            } catch (IOException threadsIOEx) {
                Log.w(logTag, "Error reading the eula file.");
            }
        } catch (IOException eulaResIOEx) {
            Log.w(logTag, "Error reading the eula file.");
        } finally {
            try {
                if (eulaStringReader != null) {
                    eulaStringReader.close();
                }
            } catch (IOException eulaResCloseIOEx) {
                Log.w(logTag, "Error reading the eula file.");
            }
        }

        eulaDialogAlertDialog
                .setMessage(eulaMessage)
                .setPositiveButton(R.string.btn_agree, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        getSharedPreferences("PREFERENCE", MODE_PRIVATE)
                                .edit().putBoolean("isFirstRun", false).apply();
                        if (!IsDialogModalOn) {
                            checkCertificate(true);
                        }
                    }
                })
                .setNegativeButton(R.string.btn_disagree, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finishAndRemoveTask();
                    }
                })
                .setCancelable(false);
        AlertDialog dialog = eulaDialogAlertDialog.create();
        dialog.show();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        try {
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
        } catch (NullPointerException npe) { }
        // Sizes the dialog to 90% of the display; a 1080x1920 screen gives a 972x1728 dialog.
        layoutParams.width = (int) (width * 0.90f);
        layoutParams.height = (int) (height * 0.90f);
        dialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * Shows the message and ends the task once the alert's action runs.
     */
    private void showErrorAndExit(int errorMessage) {
        showAlert(getString(errorMessage), new Runnable() {
            @Override
            public void run() {
                finishAndRemoveTask();
            }
        });
    }

    /**
     * Runs resolveRestrictions before DeviceAuth.certificateHash is read. A stored hash equal to
     * the current hash skips the import and goes directly to the server health check.
     */
    private void checkCertificate(boolean fetchConfigGroups) {
        resolveRestrictions();
        SharedPreferences preferences = getSharedPreferences("PREFERENCE", MODE_PRIVATE);

        // Skip the import when the stored value already matches the current one.
        if (preferences.getInt("CURRENT_CERTIFICATE_HASH_KEY", 0) == DeviceAuth.certificateHash) {
            fetchConfigGroups();
        } else {
            CertificateImportTask task = new CertificateImportTask(new CertificateImportTask.ImportListener() {
                @Override
                public void onImportResult(ResultCode importResult, String errorMessage) {
                    switch (importResult) {
                        case NEEDS_FILE_SYSTEM_ACCESS:
                            // The answer is handled in onRequestPermissionsResult under 13543,
                            // where a grant runs this check again.
                            ActivityCompat.requestPermissions(InitialActivity.this,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                    13543);
                            break;
                        case SUCCESS:
                            // Save the current value in preferences so the same certificate is not imported again.
                            SharedPreferences preferences = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
                            // Saving the hash only on SUCCESS means a failed or missing
                            // certificate is attempted again on the next start.
                            preferences.edit().putInt("CURRENT_CERTIFICATE_HASH_KEY", DeviceAuth.certificateHash).apply();
                            onCertificateInstalled();
                            break;
                        case FAILED:
                            showImportError(errorMessage);
                            break;
                        case NO_CERTIFICATE_SPECIFIED:
                            // With no certificate configured, startup continues without one.
                            fetchConfigGroups();
                            break;
                    }
                }

                @Override
                public boolean hasFileAccess() {
                    return ContextCompat.checkSelfPermission(InitialActivity.this,
                            Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                }
            });
            task.execute();
        }
    }

    /**
     * Camera is asked for before location, and a permission refused earlier is skipped through its
     * flag. Each request returns through onRequestPermissionsResult, which calls back here, so
     * continueStartup runs only when neither permission still needs asking.
     */
    private void checkPermissions() {
        if (!cameraPermissionDenied && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, 4334);
        } else if (!locationPermissionDenied && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 4332);
        } else {
            continueStartup();
        }
    }

    /**
     * The health endpoint returns an array, and only the GroupName of its first element decides
     * the next step.
     */
    private void fetchConfigGroups() {
        JsonDataTask<JSONArray> configCheck = new JsonDataTask<>(ServerUrls.getServerHealthUrl(), this, new JsonDataTask.ResultCallback<JSONArray>() {
            @Override
            public void onError(Exception e) {
                // Only a ConnectionException gets the connection message; all other errors,
                // including JSON errors from onSuccess, get the generic one.
                int errorMessageResourceId = e instanceof ConnectionException ? R.string.connection_error_message : R.string.cannot_connect;
                showSystemAlert(errorMessageResourceId, SystemAlertAction.Restart);
            }

            @Override
            public void onSuccess(JSONArray groupConfigArray) {
                try {
                    JSONObject groupConfig = (JSONObject)groupConfigArray.get(0);

                    // A TracingConfiguration group needs the server startup config first.
                    if(groupConfig.getString("GroupName").equals("TracingConfiguration")){
                        fetchServerConfig();
                    } else {
                        openWebView(-1);
                    }
                } catch (Exception e) {
                    // An empty array or a missing GroupName makes org.json throw a JSONException,
                    // which ends up as a restart alert.
                    onError(e);
                }
            }
        });
        configCheck.execute();
    }
}
