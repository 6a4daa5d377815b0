package com.brivitra.welcome;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.webkit.CookieManager;
import android.webkit.WebStorage;

/**
 * Clears the kiosk's web session, cookies and web storage, so the next visitor starts clean, and
 * stops itself.
 */
public class WelcomeExitService extends Service {

    public static void start(Context context) {
        context.startService(new Intent(context, WelcomeExitService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
        WebStorage.getInstance().deleteAllData();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
