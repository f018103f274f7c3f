/*
 * Receives the reminder broadcast named by ACTION_REMIND, reads the "id" and "name" extras from it
 * and writes them to the log; any other action is ignored. getDefaultIntentFilter returns a filter
 * for that single action, for registering the receiver in code.
 */
package com.android.yuu1.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.android.yuu1.App;
import com.android.yuu1.util.L;

/**
 * 预约提醒广播接收者
 *
 */
public class RemindReceiver extends BroadcastReceiver {
    /**
     * 提醒广播
     */
    public static final String ACTION_REMIND="com.android.yuu1.receiver.RemindReceiver";
    
    
    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_REMIND.equals(intent.getAction())) {
            String id=intent.getStringExtra("id");
            String name=intent.getStringExtra("name");
            L.e("提醒:名称:"+name);
            L.e("提醒:名称:"+id);
        }
    }
    
    private void showNotification(String id,String name){
        NotificationManager notificationManager=(NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static IntentFilter getDefaultIntentFilter(){
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction(ACTION_REMIND);
        return intentFilter;
    }
}
