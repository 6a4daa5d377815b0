/*
 * Shows a kiosk start page in one of two web views, keeping the other in reserve so a fresh copy
 * of the page can load behind the visible one and then be swapped in. The page drives the activity
 * through the JavaScript bridge registered as "Android", whose calls arrive at the
 * StartPageListener methods here, and the activity talks back by evaluating appController scripts
 * in whichever view is current. onCreate binds the views, sets up the kiosk and popup web views,
 * registers the restriction and headset receivers, and loads the start page by one of three
 * routes: ClientRegistrar, DeviceAuth with AuthScheduler, or a plain welcome URL. onPause and
 * onResume record a session expiry, turn JavaScript off and back on, and either reload the start
 * page or resume authentication. External links open in a separate popup web view that blocks
 * touches on the kiosk view and closes itself after an idle delay, and barcode scans run the
 * capture activity and report their result to the page.
 */
package com.brivitra.welcome;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.zxing.client.android.CaptureActivity;

import app.auth.AuthScheduler;
import app.auth.ClientRegistrar;
import support.compat.ActivityCompat;
import support.content.ContextCompat;
import app.support.AudioRouteChecker;
import app.support.BarcodeValidator;
import app.support.DelayedAction;
import app.support.DeviceAuth;
import app.support.KeyboardResizer;
import app.support.LocaleUtil;
import app.support.OrientationUtil;
import app.support.UriUtil;
import app.welcome.EventClock;
import app.welcome.HotSwapWebView;
import app.welcome.ServerUrls;
import app.welcome.StartPageListener;
import messaging.DeviceIntegrationBridge;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Implements StartPageListener so the activity can pass itself as the callbacks object of every
 * JsBridge it registers.
 */
public class WebViewActivity extends WelcomeActivity implements StartPageListener
{
	private static final String TAG = WebViewActivity.class.getSimpleName();
	
	/**
	 * Only onRequestPermissionsResult checks this code, and it relaunches the scanner when the
	 * grant succeeds.
	 */
	private static final int REQUEST_CAMERA_PERMISSION_RESULT = 4331;
	
	public HotSwapWebView _webView; //rendered for the Start Page
	/**
	 * Its getHotSwapStarted flag is what evaluateJavascript(String, ValueCallback) and
	 * attachWebViewToHubMessageDispatcher read to send traffic to this view instead of _webView.
	 */
	public HotSwapWebView _backupWebView; //used as a backup to _webView for HotSwap.
	private WebView popupWebView;        //used to show External Links
	private ImageButton exitButton;      //used by the user to close the External Link
	private ProgressBar loadingBar;      //used to show a loading bar for External Links
	private RelativeLayout popupMask;    //used when presented with an External Link
	/**
	 * Replaced by each syncAccessibilityState call that runs with touch exploration on;
	 * onLeaveStartPage and onPause drop its pending callbacks.
	 */
	private Handler handler;
	
	private boolean talkBackOn = false; //store the talkback status for use by onEnterStartPage
	private boolean touchBlocked = false; //ignore touches on the kiosk web view while an External Link is shown
	
	/**
	 * Set just before the capture activity starts and cleared in onActivityResult for request code
	 * 0, so the onPause caused by launching the scanner leaves the page's JavaScript running.
	 */
	private boolean scannerActive; // keeps JavaScript enabled while the scanner activity is shown

	/**
	 * Set in onPause and cleared in onResume and reloadStartPage; restrictionsReceiver finishes
	 * instead of restarting while it is true.
	 */
	private boolean paused = false; //used to determine if we need to behave differently if we resume after pausing
	
	/**
	 * Set by onEnterStartPage and cleared by onLeaveStartPage; headset changes and
	 * onTalkBackStateChanged reach the page only while it is true.
	 */
	private boolean atStartPage = false;
	
	/**
	 * Assigned only in loadStartPage, and only when ClientRegistrar.isConfigured() holds; the
	 * other uses run under the same check or test it for null first.
	 */
	private ClientRegistrar clientRegistrar;
	
	/**
	 * Receives pluginMessage data from the page, is bound to a web view by
	 * attachWebViewToHubMessageDispatcher, and has its handlers resumed in onResume and paused in
	 * onDestroy.
	 */
	private DeviceIntegrationBridge hubDispatcher = new DeviceIntegrationBridge();
	
	/**
	 * Registered in onCreate for ACTION_APPLICATION_RESTRICTIONS_CHANGED and unregistered in
	 * onDestroy.
	 */
	private BroadcastReceiver restrictionsReceiver =  new BroadcastReceiver()
	{

        @Override
        public void onReceive(Context context, Intent intent)
        {
            resolveRestrictions();
            // A key that was never stored reads as 0 here, so it counts as a mismatch unless
            // DeviceAuth.certificateHash is also 0.
            SharedPreferences _shared = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
            // When the stored value no longer matches DeviceAuth.certificateHash, the token is dropped.
            // A paused activity is then finished instead of restarted.
            if (_shared.getInt("CURRENT_CERTIFICATE_HASH_KEY", 0) != DeviceAuth.certificateHash)
            {
                DeviceAuth.clearToken();
                if (paused) {
                    finish();
                } else {
                  // restartApp is posted through runOnUiThread so it always runs on the UI thread.
                  runOnUiThread( new Runnable()
                  {
                      public void run() 
                      {
                          restartApp();
                      }
                  });
                }
            }
        }
    };
    
	/**
	 * Registered in onCreate for ACTION_HEADSET_PLUG and unregistered in onDestroy.
	 */
	private BroadcastReceiver headsetReceiver =  new BroadcastReceiver()
	{

        @Override
        public void onReceive(Context context, Intent intent)
        {
            //If the headset state has changed and were at the start page notify the website of the change
            if (intent.getAction().equals(AudioManager.ACTION_HEADSET_PLUG) && _webView != null  && atStartPage)
            {
                AccessibilityManager am = (AccessibilityManager)getSystemService(Context.ACCESSIBILITY_SERVICE);

                // Nothing is sent unless touch exploration is on, so talkBackOn tracks the headset
                // only while a screen reader is active.
                if(am != null && am.isEnabled() && am.isTouchExplorationEnabled())
                {
                    // The platform puts 0 in this extra for an unplugged headset and 1 for a
                    // plugged one; a missing extra reads as -1.
                    int state = intent.getIntExtra("state", -1);
                    switch (state)
                    {
                    case 0:
                        talkBackOn = false;    
                        // Passes true as the first argument and the new headset state as the
                        // second, matching the value just stored in talkBackOn.
                        evaluateJavascript(String.format(Locale.US, "appController.clientIntegration.talkBackStatusChanged(%s, %s);", true, false), null);
                        break;
                    case 1:
                        talkBackOn = true;
                        
                        evaluateJavascript(String.format(Locale.US, "appController.clientIntegration.talkBackStatusChanged(%s, %s);", true, true), null);
                        break;
                    // Any other state, including the -1 default, leaves talkBackOn unchanged and
                    // sends nothing to the page.
                    default:
                        return;
                    }
                    
                }

            }

        }
    };
	
	//Validates a scanned barcode off the UI thread and reports the result to the page
	private class BarcodeScanTask extends AsyncTask<String, Void, String>
	{
        @Override
        protected String doInBackground(String... scanResults) 
        {
            // A valid scan comes back as its raw text; anything else becomes the fixed error
            // string that onPostExecute compares against.
            if (BarcodeValidator.isValid(scanResults[0]))
            {
                return scanResults[0];
            }
            return "Invalid barcode format";
        }

        @Override
        protected void onPostExecute(String scanResults) 
        {
            // The page receives the ordinal, not the name: Error is 0, Success is 1 and Canceled
            // is 2. A valid scan "ABC123" becomes processBarcode(1,"ABC123").
            ScanResult lastResult = ScanResult.Success;
            if (scanResults.equals("Invalid barcode format"))
            {
                lastResult = ScanResult.Error;
            }

            _webView.evaluateJavascript(String.format(Locale.US, "appController.clientIntegration.processBarcode(%d,\"%s\")", lastResult.ordinal(), scanResults), null);
        }
    }
	
	/**
	 * The ordinals are sent to the page as numbers, so reordering or inserting constants changes
	 * what the page receives.
	 */
	private enum ScanResult
	{
	    Error,
	    Success,
	    Canceled
	}
	
	//This is called in WebView "JavaScript Bridge"
	private class JsBridge
	{
        private StartPageListener callbacks;
	    private final Activity activity;
	    
		/**
		 * Each kiosk view gets its own JsBridge in setupKioskWebView, with this activity as both
		 * the host and the listener.
		 */
		public JsBridge(Activity activity, StartPageListener callbacks)
		{
		    this.callbacks = callbacks;
		    this.activity = activity;
		}

        @JavascriptInterface
		public void logMessage(String funcName)
		{
			Log.d("Test", funcName);
		}

        @JavascriptInterface
        public void updatePageTimeout(int pageTimeout)
        {
            // A zero or negative value keeps the previous timeout. Otherwise seconds become
            // milliseconds, so 90 is stored as 90000.
            if (pageTimeout <= 0)
                return;

            //Set the MilliSeconds value
            EventClock.pageTimeout = pageTimeout * 1000;
        }

        @JavascriptInterface
        public void enteringStartPage()
        {
            callbacks.onEnterStartPage();
        }
        
        @JavascriptInterface
        public void enteringStartPageKioskUnavailable()
        {
            callbacks.onEnterStartPageKioskUnavailable();
        }
        
        @JavascriptInterface
        public void leavingStartPage()
        {
            callbacks.onLeaveStartPage();
        }
        
        @JavascriptInterface
        public void swapWebViewImmediately()
        {
            callbacks.onImmediateWebViewHotSwap();
        }
	    
        @JavascriptInterface
        public void accessibilityScreenChanged(final String message)
        {
            callbacks.onAccessibilityScreenChanged(message);
        }

        @JavascriptInterface
        public void languageChanged(String language) 
        {
            LocaleUtil.setLocaleFromTag(language);
        }
        
        @JavascriptInterface
        public void rotateScreen()
        {
            // The chained assignment records the orientation in the same static that onCreate
            // writes, then applies it to the activity.
            int screenOrientation = OrientationUtil.lastOrientation = OrientationUtil.getScreenOrientation(activity);
            activity.setRequestedOrientation(screenOrientation);
        }
        
        @JavascriptInterface
        public void resetState() 
        {
            // Starts the same WelcomeExitService that onDestroy starts.
            WelcomeExitService.start(activity);
        }
        
        @JavascriptInterface
        public void pluginMessage(String data)
        {
            // The message is dropped when the bridge is not bound to a WebViewActivity, or when
            // that activity has no current web view or dispatcher.
            if (!(activity instanceof WebViewActivity)) {
                return;
            }
            WebViewActivity webViewActivity = (WebViewActivity)activity;
            if (webViewActivity._webView == null) {
                return;
            }
            if (webViewActivity.hubDispatcher == null) {
                return;
            }
            hubDispatcher.handleMessage(webViewActivity, data);
        }
	}

	/**
	 * Static, so the value outlives this activity instance. onPause sets it only when a page
	 * timeout is set, and onResume compares the current time against it.
	 */
	private static Date sessionExpiry = null;

	/**
	 * ClientRegistrar takes precedence, and DeviceAuth is consulted only when no client is
	 * configured. A negative remaining token time counts as expired, and with neither configured
	 * the result is false.
	 */
	private boolean needsReauthentication()
	{
	    boolean retVal = false;
        if (ClientRegistrar.isConfigured())
        {
            if (clientRegistrar.isTokenExpired())
                retVal = true;
        }
        else if (DeviceAuth.isAuthAvailable())
        {
            if (DeviceAuth.getTokenTimeRemaining() < 0L)
                retVal = true;
        }
	    return retVal;
	}
	
	/**
	 * Does nothing unless a screen reader with touch exploration is active. A delay of 0 still
	 * defers the announcement to a later pass of the handler's message loop.
	 */
	private void announceAfterDelay(String txt, int delayTime)
	{
        //Announcements for the new screen
        AccessibilityManager am = (AccessibilityManager)getSystemService(Context.ACCESSIBILITY_SERVICE);

        if(am!=null && am.isEnabled() && am.isTouchExplorationEnabled())
        {
		    final String message = txt;
		    // The announcement is made on the window's content view, so it does not depend on
		    // which web view is in front.
		    Handler handler = new Handler();
		    handler.postDelayed(new Runnable() 
		    {
                @Override
                public void run() {
                    getWindow().getDecorView().findViewById(android.R.id.content).announceForAccessibility(message);
                }
            }, delayTime);
        }
	}
	
	//Reload the start page
	private void reloadStartPage()
	{
	    // Clears both pause flags and the device token so the reload starts from an
	    // unauthenticated state.
	    paused = false;
	    AuthScheduler.setPaused(false);
	    DeviceAuth.clearToken();
	    // Blanks the current page first so the old session does not stay on screen while
	    // authentication runs; on the ClientRegistrar route the page comes back later through
	    // onTokenUrl.
	    _webView.loadUrl( "about:blank" );
	    //And reload it (won't happen if url wasn't defined)
	    if (ClientRegistrar.isConfigured())
        {
            clientRegistrar.clearAccessToken();
            authenticateClient();
        } 
        else if (DeviceAuth.isAuthAvailable())
        {
            AuthScheduler.runCheck();
        } 
        else
        {
            _webView.loadUrl(ServerUrls.getWelcomeUrl(this));
        }
	}
	
	/**
	 * Unlike reloadStartPage, this keeps the existing tokens and page: it authenticates the client
	 * again or reschedules the DeviceAuth check.
	 */
	private void resumeDeviceAuth()
	{
	    if (ClientRegistrar.isConfigured()) {
	        authenticateClient();
	    } else if (DeviceAuth.isAuthAvailable()) {
	        AuthScheduler.schedule();
	    }
	}

	/**
	 * Requires clientRegistrar, which loadStartPage creates whenever
	 * ClientRegistrar.isConfigured() is true.
	 */
	private void authenticateClient()
	{
        clientRegistrar.authenticate();
	}
	
	/**
	 * Retrieve the layout for this activity, and keep references to its child views.
	 */
	private void bindViews() 
	{
	    // These params go only to the current view; the backup view gets its own instance below.
	    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
	            
        //retrieve reference to the main layout
	    RelativeLayout layout = (RelativeLayout)findViewById(R.id.parent_container);
	    // The backup view is added first so that it sits below the current view in the container's
	    // z-order.
	    _backupWebView = new HotSwapWebView(this);
	    _backupWebView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
	    _backupWebView.setVisibility(View.VISIBLE);
	    layout.addView(_backupWebView);
	    
        _webView = new HotSwapWebView(this);
        _webView.setLayoutParams(params);
        _webView.setVisibility(View.VISIBLE);
        layout.addView(_webView);
        // Makes sure the current view covers the backup until hotSwapWebViews exchanges them.
        layout.bringChildToFront(_webView);
        
        //Used as popup to show the External Link
        popupMask = (RelativeLayout)findViewById(R.id.popup_mask_view);
        popupWebView = (WebView)findViewById(R.id.popup_web_view);
        exitButton = (ImageButton)findViewById(R.id.exit_button);
        loadingBar = (ProgressBar)findViewById(R.id.loading_progress_bar);
    }
	
    //Setup the popupWebView
    @SuppressLint("SetJavaScriptEnabled")
    private void setupPopupWebView()
    {
        // The popup view, mask, exit button and loading bar come from the inflated layout, so
        // bindViews must run first.
        WebSettings popupWebSettings = popupWebView.getSettings();
        popupWebSettings .setJavaScriptEnabled(true);
        popupWebSettings.setTextZoom(100);
        
        // When a page finishes, the loading bar is hidden and focus plus accessibility focus move
        // to the exit button, so a screen reader lands on the way out.
        popupWebView.setWebViewClient(new WebViewClient() 
        {
            
            @Override
            public void onPageFinished(WebView view, String url) 
            {
                loadingBar.setVisibility(View.GONE); //Hide the loading animation
                
                //Announcements for the popup Window Open
                exitButton.requestFocus();
                exitButton.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS,
                        null);
                exitButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) 
            {
                Uri uri = request.getUrl();

                // Returning true cancels the navigation. A null URI or scheme is cancelled, a link
                // such as mailto: is cancelled, and an https link returns false and loads in the
                // popup.
                if (uri == null)
                {
                    return true;
                }

                String uriStr = request.getUrl().getScheme();

                if (uriStr == null)
                {
                    return true;
                }
                else
                {
                    //Only HTTP and HTTPS pages are loaded in the popup
                    if (uriStr.equals("http") || uriStr.equals("https"))
                    {
                        return false;
                    }

                    return true;
                }
            }
        });
    }
	
	/**
	 * Returns without changing anything when WRITE_SECURE_SETTINGS has not been granted; otherwise
	 * it writes the secure accessibility settings directly.
	 */
	private void setTalkBackService(boolean turnOn)
	{
	    //Changing the accessibility settings needs WRITE_SECURE_SETTINGS
	    int writeSecurePermission = ContextCompat.checkSelfPermission(this, 
	            Manifest.permission.WRITE_SECURE_SETTINGS);
	       
        if(writeSecurePermission != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }
        
	    // The service label is the component string the system stores in the enabled accessibility
	    // services list.
	    if (turnOn)
	    {
	        String serviceLabel = "com.google.android.marvin.talkback/.TalkBackService"; 
	        enableTalkBackService(serviceLabel);
		}
		else
		{
		    disableTalkBackService();
		}
	}
	
	/**
	 * The spoken announcement happens whenever the service is enabled, even away from the start
	 * page.
	 */
	protected void onTalkBackStateChanged(boolean enabled)
	{
	    if (enabled)
	    {
	        announceAfterDelay(getString(R.string.talkback_on_announcement), 0);
	    }
	    
	    // The page hears about the change only while it is at the start page.
	    if (!atStartPage)
	    {
	        return;
	    }
	    
	    // Unlike the routing overload, this calls _webView directly, so during a hot swap the
	    // status goes to the view being replaced.
	    talkBackOn = AudioRouteChecker.isHeadsetConnected(this);
	    _webView.evaluateJavascript(String.format(Locale.US, "appController.clientIntegration.talkBackStatusChanged(%s, %s);", enabled, talkBackOn), null);
	}
	
	/**
	 * Both scripts go through the routing evaluateJavascript overload, so during a hot swap they
	 * reach the backup view.
	 */
	private void syncAccessibilityState()
	{
	    AccessibilityManager am = (AccessibilityManager)getSystemService(Context.ACCESSIBILITY_SERVICE);

        if(am!=null && am.isEnabled() && am.isTouchExplorationEnabled())
        {
            // The status update goes through a stored handler so that onLeaveStartPage and onPause
            // can cancel it before it runs.
            handler = new Handler();
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    evaluateJavascript(String.format(Locale.US, "appController.clientIntegration.talkBackStatusChanged(%s, %s);", true, talkBackOn), null);
                }
            }, 0);
        }

        // Accessibility mode is reported whenever the manager exists, even with touch exploration
        // off.
        if (am != null)
        {
            evaluateJavascript(String.format(Locale.US, "appController.setAccessibilityMode(%s);", am.isEnabled()), null); 
        }
	}
	
	/**
	 * Empties the whole enabled services list, not only the one service, and turns the
	 * accessibility flag off.
	 */
	private void disableTalkBackService()
    {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "");
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, "0");
    }
    
    /**
     * Replaces the enabled services list with this one entry and turns the accessibility flag on.
     */
    private void enableTalkBackService(String serviceLabel)
    {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, serviceLabel);
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, "1");
    }
    
	/**
	 * Used for the initial view in onCreate and for the backup view in onImmediateWebViewHotSwap,
	 * so each view gets the same settings, client, touch gate and bridge.
	 */
	@SuppressLint("SetJavaScriptEnabled")
    private void setupKioskWebView(final HotSwapWebView view)
	{
		//Register WebView client
        view.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        // The splash drawable replaces the transparent color as the background shown while the
        // page loads.
        view.setBackgroundResource(R.drawable.welcomematsplash);

		final WebSettings webSettings = view.getSettings();
		
		webSettings.setJavaScriptEnabled(true);
		//Ensure text zoom is behaving normally
		webSettings.setTextZoom(100);
		//Use localStorage
		webSettings.setDomStorageEnabled(true);
		
		view.setWebViewClient(new WelcomeWebViewClient(this));

		// Cache and history are wiped on each setup so a reused or fresh view starts without
		// earlier content.
		view.clearCache(true);
        view.clearHistory();
        
        //Ignore all touch events when an external screen is shown
        view.setOnTouchListener(new View.OnTouchListener() 
        {     
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) 
            {
                // Returning false when not blocked lets the web view handle the touch normally.
                if (!touchBlocked) {
                    return false;
                }
                
                // While an external link is shown, every event is consumed so the page underneath
                // cannot react.
                switch (motionEvent.getAction()) 
                {
                    case MotionEvent.ACTION_DOWN:
                    // If this is first the first touch event since the screen was
                    //    rendered, ignore the action and wait for the ACTION_UP
                    break;
                    case MotionEvent.ACTION_UP:
                    // Only the release turns into a click, and it goes to the view itself rather
                    // than to page content.
                    view.performClick();
                    break;
                }
                return true;
            }
        });
        
		// Each time an accessibility service asks this view for node info, the page's inactivity
		// timeout is reset through the posting overload.
		view.setAccessibilityDelegate(new View.AccessibilityDelegate()
		{
            @Override
            public void onInitializeAccessibilityNodeInfo (View host, AccessibilityNodeInfo info)
            {
                //Reset Inactivity Timer when we touch the webview elements
                evaluateJavascript(view, "appController.clientIntegration.resetTimeout()", null);
                super.onInitializeAccessibilityNodeInfo(host, info);
            }
        });
		
		//Register Java-Script Interface class to enable "JavaScript bridge" for callback functions in Java.
		//Allows the webpage to call Java code; WebViewActivity in this case.
		//JavaScript in the web page should call a "global" JavaScript object to 
		//get a reference to this class.
		//"window." prefix to the Javascript call is optional.
		view.addJavascriptInterface(new JsBridge(this, this), "Android");
	}

    /**
     * Order matters here: cookies and the device token are cleared before any load, and the views
     * are bound before setupKioskWebView and setupPopupWebView use them.
     */
    @Override
	   protected void onCreate(Bundle savedInstanceState)
	   {
	    super.onCreate(savedInstanceState);
        
		// clear cookies.
		CookieManager.getInstance().removeAllCookies(null);
		
	    // The layout must be set before bindViews looks up parent_container and the popup views.
	    setContentView(R.layout.activity_web_view);

	    KeyboardResizer.install(this);
	    
	    // Drops any token from an earlier run so the first load authenticates again.
	    DeviceAuth.clearToken();
	    
	    // bindViews creates _webView and _backupWebView, and every later step here depends on
	    // them.
	    bindViews();
	    
	    setupKioskWebView(_webView);
		setupPopupWebView();
		
		//Register to detect restriction changes.
        final IntentFilter restrictionsFilter = new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
        // Both receivers are unregistered in onDestroy.
        registerReceiver(restrictionsReceiver, restrictionsFilter);
                      
        //Register to detect headset changes
        final IntentFilter headsetFilter = new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver, headsetFilter);

        
        Intent intent = getIntent();
        int orientation = intent.getIntExtra("screenOrientation", -1);
        // A missing extra reads as -1, and 0 is ignored too; only positive values change the
        // requested orientation.
        if (orientation > 0)
        {
            OrientationUtil.ScreenOrientation scrOrientation =  OrientationUtil.ScreenOrientation.fromValue(orientation);
            OrientationUtil.lastOrientation = scrOrientation.toActivityInfoValue();
            this.setRequestedOrientation(OrientationUtil.lastOrientation);
        }
        
	    //Load the start page
	    loadStartPage(_webView);
	}

    /**
     * The web view passed in is the one that gets loaded, so during a hot swap the page and token
     * go to the backup view.
     */
    private void loadStartPage(final HotSwapWebView webView) {
        // The dynamic client id is refreshed first so the isConfigured check below sees it.
        if (ClientRegistrar.dynamicClientEnabled) {
            ClientRegistrar.reloadDynamicClientId(this);
        }
	    // On this route nothing is loaded here: the page is loaded only when the registrar reports
	    // a token through onTokenUrl.
	    if (ClientRegistrar.isConfigured()) {
	        clientRegistrar = new ClientRegistrar(this, new ClientRegistrar.RegistrationListener() {
                @Override
                public void onTokenScript(String token) {
                    // The token becomes a cookie on the base URL so requests from the page carry
                    // it.
                    String authCookie = String.format(Locale.US, "welcome_deviceAuthenticationToken=%s", token);
                    //Register the cookie with the host
                    CookieManager.getInstance().setCookie(ServerUrls.getBaseUrl(), authCookie);
                }
                
                @Override
                public void onTokenUrl(String token) {
                    // The token is passed as the deviceToken query parameter of the welcome URL.
                    webView.loadUrl(ServerUrls.getWelcomeUrl(WebViewActivity.this, UriUtil.newPair("deviceToken", token)));
                }
                
                @Override
                public void onError(Exception e) {
                    showError(e);
                }
            });
	    } else if (DeviceAuth.isAuthAvailable()) {
	        // AuthScheduler takes over loading the page into this view.
	        AuthScheduler.attach(this, webView); 
	    } else {
	        webView.loadUrl(ServerUrls.getWelcomeUrl(this));
	    }
    }

    /* Launch the Camera as a sub-Activity    */
    public void launchBarcodeScanner()
    {
        //Make sure we have permission to access the camera
        int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

        // Without camera permission the request is made and this returns;
        // onRequestPermissionsResult calls back in after a grant.
        if (cameraPermission != PackageManager.PERMISSION_GRANTED)
        {
            //permission not granted, ask the user
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    REQUEST_CAMERA_PERMISSION_RESULT);

            return;
        }

        //we're good
        final String zxingAction = "com.google.zxing.client.android.SCAN";
        // An explicit intent to the bundled CaptureActivity, with the scan action set.
        Intent barCodeApp = new Intent(this, CaptureActivity.class);
        barCodeApp.setAction(zxingAction);
        barCodeApp.putExtra("SAVE_HISTORY", false);

        //Explicitly list out the encodings we support
        String codeFormats = "AZTEC,CODABAR,CODE_39,CODE_93,CODE_128,DATA_MATRIX,EAN_8,EAN_13,ITF,MAXICODE,PDF_417,QR_CODE,RSS_14,RSS_EXPANDED,UPC_A,UPC_E,UPC_EAN_EXTENSION";
        barCodeApp.putExtra("SCAN_FORMATS", codeFormats);

        //Also put in Timeout value for this external activity
        barCodeApp.putExtra("SCAN_TIMEOUT", EventClock.pageTimeout);

        // Request code 0 is the value onActivityResult checks. scannerActive is set before
        // starting so the onPause this causes keeps JavaScript enabled.
        scannerActive = true;
        startActivityForResult(barCodeApp, 0);
        //need to animate the pending transition if language direction is RTL.
        if (LocaleUtil.isRightToLeft())
        {
            overridePendingTransition(R.anim.enter_from_left, R.anim.stay_still);
        }
    }

    /* Result of the barcode scanner activity */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any non-OK result, and any other request code, falls through to the Canceled report
        // below.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0)
        {
            scannerActive = false;
        }

        if (requestCode == 0 && resultCode == RESULT_OK)
        {
            // When the token has expired, nothing is reported; the onResume that follows sees
            // paused set and reloads the start page.
            if (needsReauthentication())
            {
                return;
            }

            String scanResult = data.getStringExtra("SCAN_RESULT");
            // These two values are reported as an Error with a fixed message instead of being
            // validated.
            if (scanResult.equals("failed_init") || scanResult.equals("no_camera"))
            {
                Log.e(TAG, "Camera not working : " + scanResult);
                _webView.evaluateJavascript(String.format(Locale.US, "appController.clientIntegration.processBarcode(%d,\"%s\")", ScanResult.Error.ordinal(), "camera not working."), null);
                return;
            }

            new BarcodeScanTask().execute(scanResult);
        }
        else
        {
            // Reports Canceled with an empty text, which reaches the page as processBarcode(2,"").
            _webView.evaluateJavascript(String.format(Locale.US, "appController.clientIntegration.processBarcode(%d,\"%s\")", ScanResult.Canceled.ordinal(), ""), null);
        }
    }

    /* Get Permission results */
    @Override
    public void onRequestPermissionsResult(int requestCode,
             String[] permissions, int[] grantResults)
    {
        // A grant relaunches the scanner. A denial, an empty result or any other request code
        // shows the restart alert.
        if ((requestCode == REQUEST_CAMERA_PERMISSION_RESULT)
                && grantResults.length > 0
                && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
        {
            //permission grant, launch the barcode scanner
             launchBarcodeScanner();
        }
        else
        {
            showSystemAlert(R.string.scanner_requires_camera_access_msg, SystemAlertAction.Restart);
        }
    }

    /**
     * onAccessibilityScreenChanged
     * Provide alerts for voice when the page changes, if accessibility mode is on.
     */
    @Override
    public void onAccessibilityScreenChanged(final String message) {
    	// Speaks the message the page sends with no delay, and only while touch exploration is
    	// active.
    	announceAfterDelay(message, 0);
    }

	
	//StartPageListener interface methods
	@Override
	public void onEnterStartPage()
	{
	    //We're at the start page
        atStartPage = true;
        // Takes a fresh headset reading, because headsetReceiver updates talkBackOn only on plug
        // events.
        talkBackOn = AudioRouteChecker.isHeadsetConnected(this);
                    
        // A pending hot swap is finished first, and hotSwapWebViews ends with its own
        // syncAccessibilityState.
        if (_backupWebView.getHotSwapStarted())
        {
            hotSwapWebViews();
        }
        else
        {
            syncAccessibilityState();
        }
	}
	
	@Override
	public void onEnterStartPageKioskUnavailable()
	{
	    // With no hot swap pending, this page state changes nothing; otherwise the swap is
	    // finished without a separate accessibility sync.
	    if (!_backupWebView.getHotSwapStarted())
        {
            return;
        }
	    
        hotSwapWebViews();
	}
	
	/**
	 * During a hot swap, plugin traffic is tied to the view that is loading the new page.
	 */
	public void attachWebViewToHubMessageDispatcher()
	{
	    if (hubDispatcher == null)
	    {
	        return;
	    }
	    
	    //Prefer the backup web view while a hot swap is in progress
	    if (_backupWebView != null && _backupWebView.getHotSwapStarted())
	    {
	        // Binds the backup view and returns, so the current view is not attached as well.
	        hubDispatcher.attachWebView(_backupWebView);
	        return;
	    }
	    
	    if (_webView != null)
	    {
	        hubDispatcher.attachWebView(_webView);
	    }
	}
	
	/**
	 * Completes a swap that onImmediateWebViewHotSwap started, once the backup view's page reports
	 * itself at the start page.
	 */
	public void hotSwapWebViews()
	{
	    // Clearing the flag first makes further calls to the listener methods return early or sync
	    // normally instead of swapping again.
	    _backupWebView.setHotSwapStarted(false);
        final RelativeLayout layout = (RelativeLayout)findViewById(R.id.parent_container);

        // The runnable needs the activity as the Context for the new HotSwapWebView.
        final WebViewActivity host = this;
        //Swap the backup web view in as the current one
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {

                //clear the webview, once the swap is successful.
                clearWebView(_webView);

                //remove child views from the parent.
                layout.removeAllViews();

                // removeAllViews empties the container, so each view it should hold is added back
                // in z-order: the retired view, the promoted one, popupMask and a fresh backup.
                if (_webView.getParent() != null)
                {
                    ((ViewGroup) _webView.getParent()).removeView(_webView);
                }
                // The retired view stays attached to the layout, hidden by clearWebView, rather
                // than being dropped.
                layout.addView(_webView);

                if (_backupWebView.getParent() != null)
                {
                    ((ViewGroup) _backupWebView.getParent()).removeView( _backupWebView);
                }
                // The promoted view is re-added above the retired one before it becomes _webView.
                layout.addView(_backupWebView);
                // popupMask is added back after the web views so it can still cover them when a
                // link is opened.
                layout.addView(popupMask);
                // From here on, every use of _webView refers to the promoted view.
                _webView = _backupWebView; // make this the "current" web view
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);

                //create a fresh backup web view
                _backupWebView = new HotSwapWebView(host);
                // The fresh backup gets no client, settings or bridge until
                // onImmediateWebViewHotSwap runs setupKioskWebView on it.
                _backupWebView.setVisibility(View.VISIBLE);
                _backupWebView.setLayoutParams(params);
                layout.addView(_backupWebView);
                // The promoted view is lifted above the new backup and everything else in the
                // container.
                layout.bringChildToFront(_webView); 

                // Reports the accessibility state to the promoted page now that the swap is done.
                syncAccessibilityState();
            }
        });
	}
	
	/**
	 * Posted separately, so it runs after the runnable that called it has finished rebuilding the
	 * layout.
	 */
	private void clearWebView(final HotSwapWebView webView)
    {
	    // Blanks the retired view and detaches its client and bridge so it can no longer call back
	    // into the activity.
	    runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                webView.clearCache(true);
                webView.clearHistory();
                webView.loadUrl("about:blank");
                // With no client and no "Android" interface, the retired page cannot reach
                // JsBridge or WelcomeWebViewClient.
                webView.setWebViewClient(null);
                webView.removeJavascriptInterface("Android");
                webView.setVisibility(View.GONE);
            }
        }); 
    }

	/**
	 * Clearing atStartPage also stops headset and accessibility status updates until the page is
	 * entered again.
	 */
	@Override
	public void onLeaveStartPage()
	{
	    // drop any pending accessibility callbacks until the
	    // start page is entered again
	    atStartPage = false;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);        
        }
	}
	
	@Override
	public void onImmediateWebViewHotSwap()
	{
	    // The flag makes repeated requests no-ops until hotSwapWebViews clears it. It is set on
	    // the caller's thread before the work is posted, so a second call arriving before the
	    // runnable runs also returns early.
	    if (_backupWebView.getHotSwapStarted())
        {
            return;
        }
        // Once this flag is set, routed scripts and hub messages go to the backup view.
        _backupWebView.setHotSwapStarted(true);

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The old view loses its bridge and client but stays on screen until
                // hotSwapWebViews exchanges the two.
                _webView.removeJavascriptInterface("Android");
                _webView.setWebViewClient(null);
                HotSwapWebView temp = _webView;
                // This static setting applies to every web view in the process, and it is on only
                // when the app is built debuggable.
                WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

                //prepare the backup web view and load the start page into it
                setupKioskWebView(_backupWebView);

                // loadStartPage ties the registrar listener or AuthScheduler to the backup view,
                // so the token and page load land there.
                loadStartPage(_backupWebView);

                // Forces new authentication. The ClientRegistrar branch discards the access token
                // and authenticates, which loads the page through onTokenUrl; the DeviceAuth
                // branch clears the token, points the scheduler at the backup view and runs a
                // check.
                if (ClientRegistrar.isConfigured())
                {
                    clientRegistrar.clearAccessToken();
                    authenticateClient();
                }
                else if(DeviceAuth.isAuthAvailable())
                {
                    DeviceAuth.clearToken();
                    AuthScheduler.setWebViewHost(_backupWebView);
                    AuthScheduler.runCheck();
                }

            }
        });
	}

	/**
	 * Ordered so the keep-alive script is sent while JavaScript is still enabled; the finally
	 * block turns it off.
	 */
	@Override
	protected void onPause()
	{
	    //Ask the page to keep the web server alive while in the background
	    _webView.evaluateJavascript("appController.clientIntegration.startWebServerKeepAlive()", null);
	   
	    // Drops any pending accessibility status update so it cannot reach the page while the
	    // activity is in the background.
	    if (handler != null) {
	        handler.removeCallbacksAndMessages(null);
	    }
	    // ensure we don't screw up any scanner behavior
	    // In the webview with javascript disabled
	    try {
	        // paused is set before the modal dialog check, so it is true even when the rest of the
	        // bookkeeping is skipped.
	        paused = true;
        	// Returning inside try still runs the finally block, so JavaScript is disabled and
        	// super.onPause runs either way.
        	if (IsDialogModalOn)
            {
                return;
            }
    	
    	    // A timeout of 90000 ms sets the expiry 90 seconds from now. The long timeout is cast
    	    // to int for Calendar.add.
    	    if (EventClock.pageTimeout > 0)
            {
    	        //Remember when the session will have timed out
    	        Calendar cal = Calendar.getInstance();
                cal.add(Calendar.MILLISECOND, (int)EventClock.pageTimeout);
                sessionExpiry = cal.getTime();
            }

            // Here DeviceAuth with a non-empty token takes precedence, and ClientRegistrar is used
            // only otherwise, which is the reverse of the order in needsReauthentication.
            if (DeviceAuth.isAuthAvailable() && !TextUtils.isEmpty(DeviceAuth.getToken()))
            {
                AuthScheduler.setPaused(true);
            }
            else if (ClientRegistrar.isConfigured())
            {
                if (clientRegistrar != null) {
                    clientRegistrar.cancelRefresh();
                }
            }
    	} catch (Exception e) {
    	    // the pause is still completed below
    	} finally {
    	    // JavaScript stays on while the scanner is open so the page can receive processBarcode
    	    // when the scan returns.
    	    if (!scannerActive) {
    	        _webView.getSettings().setJavaScriptEnabled(false);
    	    }
    	    super.onPause();
    	}
	}

	@Override
	public void onResume() 
	{
		// JavaScript is turned back on before anything else, including the early return for a
		// modal dialog.
		_webView.getSettings().setJavaScriptEnabled(true);
		super.onResume();

		setFullScreenImmersive();
		
		// With a modal dialog showing, paused stays true, so a later resume still takes the paused
		// branch.
		if (IsDialogModalOn)
		{
		    return;
		}
		
		// On the first resume after onCreate, paused is still false, so reloadStartPage runs and
		// restarts authentication.
		if (paused)
		{
			paused = false;
			AuthScheduler.setPaused(false);
			_webView.evaluateJavascript("appController.clientIntegration.endWebServerKeepAlive()", null);
			// An expired token reloads the whole start page; otherwise the session carries on and
			// only the timeout is checked.
			if (needsReauthentication())
			{
				reloadStartPage();
			}
			else
			{
			    // Keeps the current tokens and page, authenticating the client again or
			    // rescheduling the DeviceAuth check.
			    resumeDeviceAuth();
				// if we're in an expired session
				if (sessionExpiry != null 
				        && Calendar.getInstance().getTime().after(sessionExpiry))
				{
					_webView.evaluateJavascript(
							"appController.clientIntegration.endSessionDueToTimeout()", null);
				}

			        // The hub handlers are resumed only on this branch, not after a reload.
			        hubDispatcher.resumeHandlers();
			}
		}
		else
		{
			// Reached whenever the activity resumes without a recorded pause.
			reloadStartPage();
		}
	}
	
	@Override
	   public void onDestroy() 
	   {
        // Everything after super.onDestroy still uses _webView and the receivers, which are
        // released only below.
        super.onDestroy();
        // Ends the keep-alive that onPause asked the page to start.
        _webView.evaluateJavascript("appController.clientIntegration.endWebServerKeepAlive()", null);
        WelcomeExitService.start(this);

	       // Both receivers are created where the fields are declared, so these checks pass and
	       // each receiver registered in onCreate is unregistered.
	       if (restrictionsReceiver != null) 
	       {
	           unregisterReceiver(restrictionsReceiver);
	       }
	       
           if (headsetReceiver != null) 
           {
               unregisterReceiver(headsetReceiver);
           }
           
           if (clientRegistrar != null) 
           {
               clientRegistrar.cancelRefresh();
           }
           
           hubDispatcher.pauseHandlers();
	   }
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
	    // Ctrl+5 turns the accessibility service on and Ctrl+6 turns it off, each on key down
	    // only.
	    switch(event.getKeyCode())
	    {
	    case KeyEvent.KEYCODE_5:
	        if(event.getAction() == KeyEvent.ACTION_DOWN && event.isCtrlPressed())
	        {
	            setTalkBackService(true);
	        }
	        break;
	    case KeyEvent.KEYCODE_6:
            if(event.getAction() == KeyEvent.ACTION_DOWN && event.isCtrlPressed())
            {
                setTalkBackService(false);
            }
            break;
	    }
	    
	    // Every key event, including these shortcuts, still goes on to the default handling.
	    return super.dispatchKeyEvent(event);
	}
	
	/**
	 * javaScript execution by webView
	 */
	public void evaluateJavascript(final WebView webView, final String javascript, final ValueCallback<String> callback)
    {
        // Posting to the view's queue runs the script on the UI thread, so this can be called from
        // the bridge or receiver threads.
        webView.post(new Runnable()
        {

            @Override
            public void run()
            {
                webView.evaluateJavascript(javascript, callback);
            }
        });        
    }
	
	public void evaluateJavascript(String javascript, final ValueCallback<String> callback)
    {
        // While a swap is in progress, scripts go to the backup view. Once hotSwapWebViews clears
        // the flag, they go to _webView.
        final HotSwapWebView targetView = _backupWebView.getHotSwapStarted() ? _backupWebView : _webView;
        
        evaluateJavascript(targetView, javascript, callback);   
    }

    /**
     * The View argument is not used; the method only closes the popup.
     */
    public void exitClickEvent(View view) 
    {
        closePopup();
    }

	public void handleExternalLink(String url) 
	{
		//Close the external link after the page timeout minus 20 seconds, but no sooner than 10 seconds.
        //Touching the external page restarts that timer.
		popupMask.setVisibility(View.VISIBLE);
		// The mask, popup page and exit button are brought to the front in that order, so the exit
		// button ends up on top.
		popupMask.bringToFront();

		popupWebView.loadUrl(url);
		popupWebView.setVisibility(View.VISIBLE);
		popupWebView.bringToFront();

		exitButton.setVisibility(View.VISIBLE);
		exitButton.bringToFront();
		
	    //Hide the webView to show external page
        _webView.setVisibility(View.GONE);
	    
	    touchBlocked = true;
	    
	    // With a 90000 ms page timeout, the popup closes after 70000 ms; with 25000 ms, 5000 is
	    // below the floor, so it closes after 10000 ms.
	    idleTimer = new DelayedAction(Math.max(EventClock.pageTimeout - TimeUnit.SECONDS.toMillis(20), TimeUnit.SECONDS.toMillis(10)), 
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        //close the popup
                        closePopup();
                    } 
                }
            );
           
        // Returning false lets the popup page handle the touch after the timers are reset.
        popupWebView.setOnTouchListener(new View.OnTouchListener() 
        {
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
			    //set the _webView touch end time also
			    _webView.evaluateJavascript("appController.clientIntegration.resetTimeout()", null);
			    // Each touch also resets the kiosk page's own timeout through _webView, so the
			    // start page does not time out behind the popup.
			    idleTimer.cancelAndReschedule();
			    return false;
			}
		});
        
        // The timer starts only after the touch listener is in place.
        idleTimer.schedule();
	}
	
	/**
	 * Not null only between handleExternalLink and closePopup.
	 */
	private DelayedAction idleTimer;
	
	//close the external URL
    private void closePopup()
    {
        //Stop loading the External link
        popupWebView.loadUrl("about:blank");
        // Blanking the popup page first stops any load that is still running before the mask and
        // exit button are hidden.
        popupMask.setVisibility(View.GONE);
        exitButton.setVisibility(View.GONE);
        
        //Show the current web view again
        _webView.setVisibility(View.VISIBLE);
        // Touches reach the kiosk view again only after it is visible once more.
        touchBlocked = false;
        
        //Cancel this timeout
        idleTimer.cancel();
        // Set to null so the next handleExternalLink call creates a fresh timer.
        idleTimer = null;
    }
}
