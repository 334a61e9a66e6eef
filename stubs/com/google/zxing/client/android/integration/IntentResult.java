/*
 * Stand-in for ZXing's old IntentResult, which no registry serves: the scanned text, or null when
 * the scan was cancelled.
 */
package com.google.zxing.client.android.integration;

public final class IntentResult {

    /**
     * Unlike ZXing's, this keeps no format name.
     */
    private final String contents;

    IntentResult(String contents) {
        this.contents = contents;
    }

    public String getContents() {
        return contents;
    }
}
