/*
 * Stand-in for the app's own copy of the ZXing camera scanner, which is not in this project: a
 * plain screen that the camera would fill. The phone answers it with the scanned text
 * (SCAN_RESULT) as its result; mContext is the scanner that is open, and mFinish() closes it.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class CaptureActivity extends Activity {

    public static Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
    }

    @Override
    protected void onDestroy() {
        if (mContext == this) {
            mContext = null;
        }
        super.onDestroy();
    }

    public static void mFinish() {
        if (mContext != null) {
            ((Activity) mContext).finish();
        }
    }
}
