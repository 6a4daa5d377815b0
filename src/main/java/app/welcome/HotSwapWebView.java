package app.welcome;

import android.content.Context;
import android.webkit.WebView;

/**
 * WebView that tracks whether a hot swap has been started
 */

public class HotSwapWebView extends WebView {
    /**
     * Stays false until setHotSwapStarted(true); nothing in this class resets it.
     */
    private boolean hotSwapStarted = false;

    public HotSwapWebView(Context activityContext) {
        super(activityContext);
    }

    public boolean getHotSwapStarted() {
        return hotSwapStarted;
    }

    public void setHotSwapStarted(boolean set) {
        hotSwapStarted = set;
    }


}
