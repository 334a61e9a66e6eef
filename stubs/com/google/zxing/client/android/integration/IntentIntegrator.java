/*
 * Stand-in for ZXing's old IntentIntegrator, which no registry serves: opens the scanner for a
 * result and reads the scanned text (SCAN_RESULT) back from it.
 */
package com.google.zxing.client.android.integration;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.client.android.CaptureActivity;

public final class IntentIntegrator {

    public static final int REQUEST_CODE = 0x0000c0de;

    private IntentIntegrator() {
    }

    public static void initiateScan(Activity activity) {
        // ZXing's version sends a SCAN intent to a separate scanner app instead.
        activity.startActivityForResult(new Intent(activity, CaptureActivity.class), REQUEST_CODE);
    }

    public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_CODE) {
            return null;
        }
        if (resultCode == Activity.RESULT_OK && intent != null) {
            return new IntentResult(intent.getStringExtra("SCAN_RESULT"));
        }
        return new IntentResult(null);
    }
}
