/*
 * Imports a client certificate in the background from the first source that is configured in
 * DeviceAuth. It tries a URL first, then base64 text, then a file found by name in the public
 * Downloads or Documents directory. Before any file search, the listener is asked whether file
 * access is granted. The result code and any exception message reach the listener through
 * onPostExecute. errorMessage is set only when an exception is caught.
 */
package com.brivitra.welcome;

import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import app.support.DeviceAuth;
import app.welcome.ResultCode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

class CertificateImportTask extends AsyncTask<Void, Void, ResultCode> {
    private final static String logTag = CertificateImportTask.class.getSimpleName();
    private ImportListener listener;
    private String errorMessage = null;

    public interface ImportListener {
        void onImportResult(ResultCode importResult, String errorMessage);
        boolean hasFileAccess();
    }

    CertificateImportTask(ImportListener listener) {
        this.listener = listener;
    }

    /**
     * Tries the exact name first, then the first entry whose name matches ignoring case, so
     * "Client.P12" is found when "client.p12" is asked for. File.list returns null for a missing
     * or unreadable directory, and that case also yields null.
     */
    private File findCertificateFile(final String filename, String directoryName) {
        final File directory = Environment.getExternalStoragePublicDirectory(directoryName);
        File certificateFile = new File(directory, filename);
        if (certificateFile.exists()) {
            return certificateFile;
        }
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                return s.equalsIgnoreCase(filename);
            }
        };

        String[] certificateNames = directory.list(filter);
        return certificateNames != null && certificateNames.length > 0 ? new File(directory, certificateNames[0]) : null;
    }

    @Override
    protected ResultCode doInBackground(Void... args) {
        // Stays FAILED only when no branch below replaces it; every path that completes without an
        // exception assigns a value.
        ResultCode result = ResultCode.FAILED;
        InputStream inputStream = null;

        try {
            String clientCertificateFileName = DeviceAuth.clientCertificate;
            String clientCertificateFileSourceUrl = DeviceAuth.certificateUrl;
            String clientCertificateFileSourceBase64 = DeviceAuth.certificateBase64;

            // If openStream throws, control goes straight to the catch and the base64 and file
            // sources are never tried.
            if (!TextUtils.isEmpty(clientCertificateFileSourceUrl)) { // url takes priority
                URL url = new URL(clientCertificateFileSourceUrl);
                inputStream = url.openStream();
            }
            if (inputStream == null && !TextUtils.isEmpty(clientCertificateFileSourceBase64)) { // base64 is next
                byte[] certificate = Base64.decode(clientCertificateFileSourceBase64, android.util.Base64.DEFAULT);
                inputStream = new ByteArrayInputStream(certificate);
            }

            if (inputStream == null && !TextUtils.isEmpty(clientCertificateFileName)) { // Try file system last
                // A null listener is treated the same as no permission. The caller must obtain
                // access and run a new task, because this one returns before searching.
                if (listener == null || !listener.hasFileAccess()) {
                    return ResultCode.NEEDS_FILE_SYSTEM_ACCESS;
                }
                // Try downloads
                File certificateFile = findCertificateFile(clientCertificateFileName, Environment.DIRECTORY_DOWNLOADS);
                if (certificateFile == null) {
                    // Try documents
                    certificateFile = findCertificateFile(clientCertificateFileName, Environment.DIRECTORY_DOCUMENTS);
                }

                if (certificateFile != null) {
                    inputStream = new FileInputStream(certificateFile);
                }
            }

            if (inputStream != null) {
                result = DeviceAuth.importCertificate(inputStream, DeviceAuth.certificatePassword) ? ResultCode.SUCCESS : ResultCode.FAILED;
            } else {
                // Reached when all three sources are empty, or when the named file exists in
                // neither directory.
                result = ResultCode.NO_CERTIFICATE_SPECIFIED;
            }
        } catch (Exception e) {
            Log.e(logTag, "Failed to import certificate with error: ", e);
            // This is the only place errorMessage is set, so it is null for a FAILED result that
            // comes from importCertificate returning false.
            errorMessage = e.getMessage();
            return ResultCode.FAILED;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // we tried
                }
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(ResultCode result) {
        if (listener != null) {
            listener.onImportResult(result, errorMessage);
        }
    }
}
