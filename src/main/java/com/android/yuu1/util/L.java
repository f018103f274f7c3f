/*
 * Writes messages under one tag at error, verbose or info level, and String.valueOf turns a null
 * message into the text "null".
 */
package com.android.yuu1.util;

import android.util.Log;

/** Logging with the app's tag. */
public class L {
    private static final String TAG = "yuu1";

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void v(String msg) {
        Log.v(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }
}
