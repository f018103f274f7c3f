package com.android.yuu1.util;

/** The clock the app reads; replies carry no server time, so it is the device clock. */
public class RemoteDate {
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
