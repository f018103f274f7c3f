/*
 * Stand-in for the scanner library's camera view. The camera is a device that cannot be had
 * here, so the view shows an empty frame; a decoded frame reaches the listener it was given.
 */
package com.covics.zxingscanner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScannerView extends FrameLayout {
    private OnDecodeCompletionListener listener;

    public ScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDecodeListener(OnDecodeCompletionListener l) {
        listener = l;
    }

    /** For tests: the listener a decoded frame goes to. */
    public OnDecodeCompletionListener getOnDecodeListener() {
        return listener;
    }

    public void onResume() {
    }

    public void onPause() {
    }
}
