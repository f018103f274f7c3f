/*
 * Dispatches three app-internal broadcast actions to overridable callbacks. A user change calls
 * onUserChanged with the current User singleton, and an install or uninstall unpacks a
 * DownloadModel from the "model" extra and calls onApplicationChanged with the matching flag.
 * getIntentFilter covers exactly these three actions, so an instance registered with it receives
 * all of them. Subclasses override the callbacks; the base versions only log, except that an
 * install may delete the package file.
 */
package com.android.yuu1.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.android.yuu1.model.DownloadModel;
import com.android.yuu1.model.User;
import com.android.yuu1.util.L;
import com.android.yuu1.util.SharedPreferencesHelper;

import java.io.File;

public class GlobalReceiver extends BroadcastReceiver {
    public static final String TAG="GlobalReceiver";
    
    /**
     * 用户改变
     */
    public static final String ACTION_ON_USER_CHANGED     ="action:on user changed";
    /**
     * 游戏安装
     */
    public static final String ACTION_ON_APPLICATION_INSTALLED="action:on application installed";
    /**
     * 游戏卸载
     */
    public static final String ACTION_ON_APPLICATION_UNINSTALLED="action:on game uninstalled";
    
    
    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_ON_USER_CHANGED.equals(intent.getAction())) {
            onUserChanged(User.getInstance());
        }else if (ACTION_ON_APPLICATION_INSTALLED.equals(intent.getAction())) {
            // PackageReceiver sends this action with the model under the "model" key, after it has
            // already saved that model to the database.
            DownloadModel model=intent.getParcelableExtra("model");
            onApplicationChanged(model, true);
        }else if (ACTION_ON_APPLICATION_UNINSTALLED.equals(intent.getAction())) {
            DownloadModel model=intent.getParcelableExtra("model");
            onApplicationChanged(model, false);
        }
    }

    /**
     * 用户状态改变回调
     * @param user 改变后的用户
     */
    public void onUserChanged(User user){
        L.v("onUserChanged");
    }
    
    
    /**
     * 应用安装或卸载
     * @param model 
     * @param install true安装 false 卸载
     */
    public void onApplicationChanged(DownloadModel model,boolean install){
        L.e("接收到安装或卸载消息:"+install+","+model);
        // Deletion needs all three conditions: an install event, the "deletePackage" preference
        // set to true (default false), and a non-empty path. An uninstall never deletes anything
        // here.
        if (install&&SharedPreferencesHelper.getBoolean("deletePackage", false)&&!TextUtils.isEmpty(model.getPath())) {
          //删除安装包
            File file=new File(model.getPath());
            if (file.exists()) {
                file.delete();
                L.e("删除");
            }
        }
    }

    /**
     * A filter for registering this receiver in code; it matches only the three custom actions,
     * not the system package broadcasts.
     */
    public static IntentFilter getIntentFilter(){
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction(ACTION_ON_USER_CHANGED);
        intentFilter.addAction(ACTION_ON_APPLICATION_INSTALLED);
        intentFilter.addAction(ACTION_ON_APPLICATION_UNINSTALLED);
        return intentFilter;
    }
    
}
