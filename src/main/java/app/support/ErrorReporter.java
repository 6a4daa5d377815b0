/*
 * Builds a form-encoded error report tagged with the tenant name, logs it, and posts it to the
 * error log URL on a separate thread.
 */
package app.support;

import android.util.Log;

import java.net.URLEncoder;

import app.welcome.ServerUrls;

public class ErrorReporter
{
    private static String logTag = "ErrorHandling";

    public static String buildErrorMessage(String errorMessage)
    {
        String workstationId = ServerUrls.getTenantName();
        // Only the error text is URL-encoded; the tenant name and labels go in as they are. A null
        // text becomes the word null, and if encoding fails the message ends after the label.
        String message = "message=workstation-identifier : " +
                workstationId + " error message : ";
        try
        {
            if(errorMessage == null)
            {
                message += "null";
            }
            else
            {
                message += URLEncoder.encode(errorMessage, "utf-8");
            }
        }
        catch (Exception err)
        {
            Log.e(logTag, "Encoding exception message error", err);
        }
        return message;
    }

    public static void reportError(final Throwable err)
    {
        postErrorMessage(err.getMessage());
    }


    public static void postErrorMessage(final String errorMessage) {
        String message = buildErrorMessage(errorMessage);
        Log.e(logTag, message);
        try
        {
            Thread reportThread = new Thread(new Runnable()
            {
                @Override
                public void run() {
                    try
                    {
                        JsonClient.post(ServerUrls.getErrorLogUrl(), message);
                    }
                    catch (Exception ex)
                    {
                        Log.e(logTag, "Error using BackgroundConnection to post error message: " + getClass().getSimpleName());
                    }
                }
            });
            reportThread.start();
            // Joining makes the caller wait until the post finishes or fails; any failure is only
            // logged, never thrown.
            reportThread.join();
        }
        catch (Exception e) {
            Log.e(logTag, "Post method thread error: ",e);
        }
    }
}
