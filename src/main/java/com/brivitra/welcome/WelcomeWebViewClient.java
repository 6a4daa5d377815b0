package com.brivitra.welcome;

import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.welcome.ServerUrls;

/**
 * Client of the kiosk web views: http and https links to other hosts open in the popup (links with
 * other schemes are not loaded), zxing://scan starts the scanner, and the server's error page or a
 * failed page load shows cannot_connect.
 */
public class WelcomeWebViewClient extends WebViewClient {
    private final WebViewActivity activity;

    public WelcomeWebViewClient(WebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (url != null && url.matches(ServerUrls.errorPagePattern)) {
            activity.showSystemAlert(R.string.cannot_connect, SystemAlertAction.Restart);
            return;
        }
        activity.attachWebViewToHubMessageDispatcher();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        if ("zxing".equals(uri.getScheme()) && "scan".equals(uri.getHost())) {
            activity.launchBarcodeScanner();
            return true;
        }
        String serverHost = Uri.parse(ServerUrls.getBaseUrl()).getHost();
        if (uri.getHost() != null && !uri.getHost().equalsIgnoreCase(serverHost)) {
            if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                activity.handleExternalLink(uri.toString());
            }
            return true;
        }
        return false;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) {
            activity.showSystemAlert(R.string.cannot_connect, SystemAlertAction.Restart);
        }
    }
}
