/* Stand-in for Baidu's mobile statistics service: an analytics service, so nothing is reported. */
package com.baidu.mobstat;

import android.content.Context;

public class StatService {
    /**
     * Records nothing; Baidu's service times each page between onResume and onPause.
     */
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void setAppChannel(Context context, String channel, boolean saveChannelWithCode) {
    }

    public static void setDebugOn(boolean debug) {
    }
}
