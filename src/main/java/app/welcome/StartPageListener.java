package app.welcome;

/**
 * Callbacks for start page navigation events.
 */
public interface StartPageListener {
    public void onEnterStartPage();
    public void onEnterStartPageKioskUnavailable();
    public void onLeaveStartPage();
    public void onImmediateWebViewHotSwap();
    /**
     * Receives the announcement for the accessibility screen now shown.
     */
    public void onAccessibilityScreenChanged(String message);
}
