package app.auth;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.brivitra.welcome.R;
import com.brivitra.welcome.WebViewActivity;

import app.support.DeviceAuth;
import app.support.NetworkChecker;
import app.support.StringUtil;
import app.support.UriUtil;

import app.welcome.HotSwapWebView;
import app.welcome.ServerUrls;

import java.util.Locale;

/**
 * This class keeps track of the token issued from the client to the target web server.
 */
public class AuthScheduler {
    /**
     * State is static and shared by all callers. runCheck() does nothing until attach() has
     * supplied both references.
     */
    private static HotSwapWebView webViewHost;
    private static WebViewActivity activity;
    private static AuthCheckTask checkTask;
    private static boolean paused;
    /**
     * Bound to the main looper, so refreshRunnable runs on the UI thread even when posted from the
     * background task.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());
    private static Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            AuthScheduler.runCheck();
        }
    };

    public static void attach(WebViewActivity activity, HotSwapWebView webViewHost) {
        AuthScheduler.setActivity(activity);
        AuthScheduler.setWebViewHost(webViewHost);
    }

    public static void cancel() {
        // A running check is cancelled: it neither schedules the next check nor reaches the page.
        // Dropping the reference lets the next runCheck() start a new task at once.
        if (checkTask != null) {
            checkTask.cancel(false);
        }
        checkTask = null;
        handler.removeCallbacks(refreshRunnable);
    }

    public static void runCheck() {
        if (webViewHost == null || activity == null) {
            return;
        }

        // Only one check runs at a time; a call made during a running check is ignored.
        if (checkTask != null && checkTask.getStatus() != AsyncTask.Status.FINISHED) {
            return;
        }

        checkTask = new AuthCheckTask();
        checkTask.execute();
    }

    public static void schedule() {
        final long timeRemaining = DeviceAuth.getTokenTimeRemaining();
        // Fires timeoutMillis before expiry. E.g. 600000 ms remaining with a 60000 ms timeout
        // posts after 540000 ms. Inside the window the check runs at once; a negative remaining
        // time schedules nothing.
        if (timeRemaining > DeviceAuth.getTimeoutMillis()) {
            handler.postDelayed(refreshRunnable, timeRemaining - DeviceAuth.getTimeoutMillis());
        } else if (timeRemaining >= 0) {
            refreshRunnable.run();
        }
    }

    public static void setActivity(WebViewActivity activity) {
        AuthScheduler.activity = activity;
    }

    public static void setPaused(boolean value) {
        paused = value;
        if (paused) {
            handler.removeCallbacks(refreshRunnable);
            // Also drops anything else posted through this handler.
            handler.removeCallbacksAndMessages(null);
        }
    }

    public static void setWebViewHost(HotSwapWebView webViewHost) {
        AuthScheduler.webViewHost = webViewHost;
    }

    private static class AuthCheckTask extends AsyncTask<Void, Void, Void> {
        /**
         * Static, so it carries across tasks. Each success arms one silent retry, so the first
         * failure after it retries after 3000 ms instead of alerting. A failure before any success
         * alerts at once.
         */
        private static boolean retryPending;
        private String result = null;

        @Override
        protected Void doInBackground(Void... params) {
            String error = DeviceAuth.requestToken();
            if (StringUtil.isBlank(error)) {
                long expiresIn = DeviceAuth.getTokenTimeRemaining();
                if (!paused && !isCancelled()) {
                    long delay = expiresIn - DeviceAuth.getTimeoutMillis();
                    // A token already inside the timeout window is refreshed at once instead of
                    // with a negative delay.
                    if (delay < 0) {
                        delay = 0;
                    }
                    handler.postDelayed(refreshRunnable, delay);
                }
            } else if (paused) {
                // Paused: drop the token instead of reporting the error. Dropping it cancels this
                // check, so nothing reaches the page.
                DeviceAuth.clearToken();
            } else {
                // Hand the error to the UI thread.
                result = error;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // Runs on the UI thread. An alert needs an error and an unpaused scheduler; only a
            // success applies the token to the page.
            if (!paused && !StringUtil.isBlank(result)) {
                if (retryPending) {
                    retryPending = false;
                    handler.postDelayed(refreshRunnable, 3000);
                    return;
                }
                Runnable retryAction = new Runnable() {
                    @Override
                    public void run() {
                        refreshRunnable.run();
                    }
                };

                String message = result;
                if (!NetworkChecker.isNetworkConnected(activity)) {
                    message = activity.getString(R.string.connection_error_message);
                } else {
                    message = activity.getString(R.string.unable_to_authenticate_error_msg, message);
                }
                if (activity instanceof WebViewActivity) {
                    activity.showAlert(message, activity.getString(R.string.btn_retry), retryAction);
                }
            }
            // Attaching script to web view or replacing URL at the web view host.
            else if (StringUtil.isBlank(result)) {
                boolean tokenAttachedAsScript = DeviceAuth.tokenAttached;

                // The next failure is retried once without showing an alert.
                retryPending = true;
                if (tokenAttachedAsScript) {
                    // Running the script that hands the token to the page.
                    String scriptFormat = DeviceAuth.getSetCookieScript();
                    // Locale.US keeps the formatted script the same whatever the device locale.
                    String script = String.format(Locale.US, scriptFormat, DeviceAuth.getToken());
                    webViewHost.evaluateJavascript(script, null);
                } else {
                    // Reloading the page with the token added to the URL.
                    String replacementUrl = ServerUrls.getWelcomeUrl(activity,
                            UriUtil.newPair(DeviceAuth.getTokenKey(), DeviceAuth.getToken()));
                    webViewHost.loadUrl(replacementUrl);
                }
            }
        }
    }
}
