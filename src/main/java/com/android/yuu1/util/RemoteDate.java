/*
 * Returns the device's System.currentTimeMillis, with no server offset applied.
 */
package com.android.yuu1.util;

/** The clock the app reads: the device clock (CheckInActivity reads the server's time off the check-in status itself). */
public class RemoteDate {
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
