// Stand-in for the barcode scanner app's scanning screen (it drives the camera device), which is
// not served here. It does nothing by itself; tests finish it with a result.
package com.google.zxing.client.android;

import android.app.Activity;

public class CaptureActivity extends Activity {
}
