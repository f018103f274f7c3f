/* Stand-in for the scanner library's decode callback: a decoded camera frame arrives here. */
package com.covics.zxingscanner;

import android.graphics.Bitmap;

public interface OnDecodeCompletionListener {
    void onDecodeCompletion(String barcodeFormat, String barcode, Bitmap bitmap);
}
