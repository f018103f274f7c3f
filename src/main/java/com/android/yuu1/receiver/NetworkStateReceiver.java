/*
 * Keeps App's wifi flag in step with connectivity: each connectivity broadcast makes the receiver
 * query the current wifi state through T and store it on App. getIntentFilter supplies the
 * matching filter for whoever registers it.
 */
package com.android.yuu1.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.android.yuu1.App;
import com.android.yuu1.util.L;
import com.android.yuu1.util.T;

/**
 * Reports a change of connection through onWifiStateChanged. The sticky broadcast delivered at
 * registration (every onResume) is only the current state, so it is not reported.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (isInitialStickyBroadcast()) {
            return;
        }
        // The intent's extras are not read; the wifi state is queried afresh, so any connectivity
        // change, wifi or mobile, re-evaluates it.
        onWifiStateChanged(T.wifiIsConnected());
    }

    /**
     * 网络状态改变回调
     * @param isWifi true wifi环境 false 非wifi
     */
    public void onWifiStateChanged(boolean isWifi) {
        L.i("onWifiStateChanged:" + isWifi);
        App.getInstance().setWifiEnvironment(isWifi);
    }

    public static IntentFilter getIntentFilter() {
        return new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }
}
