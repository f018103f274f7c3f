/*
 * Reacts to the system package added and removed broadcasts by matching the package in the intent
 * data against every stored DownloadModel. It updates the matching record and then rebroadcasts
 * the result as GlobalReceiver's installed or uninstalled action. On install it may also delete
 * the downloaded file and, for a logged-in user, post an install report to the server and toast
 * the server's message on success. Only the first matching record is handled, because each branch
 * breaks after it.
 */
package com.android.yuu1.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.android.yuu1.database.DatabaseHelper;
import com.android.yuu1.model.BaseBean;
import com.android.yuu1.model.DownloadModel;
import com.android.yuu1.model.User;
import com.android.yuu1.service.DownloadService;
import com.android.yuu1.util.L;
import com.android.yuu1.util.New;
import com.android.yuu1.util.SettingsHelper;
import com.android.yuu1.util.T;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.util.List;

public class PackageReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        L.e("接收到程序安装或卸载消息:" + intent.getAction());
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            // 安装
            List<DownloadModel> list = DatabaseHelper.findAll(DownloadModel.class);
            for (DownloadModel model : list) {
                // The data string has the form "package:" plus the package name, so a model with
                // package name com.a.b matches only "package:com.a.b". A null data string matches
                // nothing.
                String data = intent.getDataString();
                if (data != null && data.equals("package:" + model.getPackageName())) {
                    // Sets state 6, a value outside the 0 to 5 range of DownloadService's STATE_
                    // constants, and saves it so the stored record reflects the install.
                    model.setState(6);
                    DatabaseHelper.saveOrUpdate(model);
                    // 删除安装包
                    if (SettingsHelper.getInstance().isDeletePackage()) {
                        File file = new File(model.getPath());
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    // //////////////////////////////加分//////////////////////////
                    if (User.getInstance().isLogin()) {
                        String uid = User.getInstance().getUid();
                        HttpUtils httpUtils = new HttpUtils();
                        RequestParams requestParams = new RequestParams();
                        requestParams.addBodyParameter("op", "installed");
                        requestParams.addBodyParameter("uid", uid);
                        requestParams.addBodyParameter("code", T.addKey(uid));
                        requestParams.addBodyParameter("gameid", model.getId());
                        // The request is asynchronous: the loop still broadcasts and breaks
                        // without waiting for the reply.
                        httpUtils.send(HttpRequest.HttpMethod.POST, "http://app.gamehub.example/index.php?tp=install",
                                requestParams, new RequestCallBack<String>() {

                                    @Override
                                    public void onSuccess(ResponseInfo<String> responseInfo) {
                                        // The raw result is parsed as a BaseBean, and its message
                                        // is toasted only when its own success check passes; a
                                        // failed request is only logged.
                                        BaseBean baseBean = New.parse(responseInfo.result + "", BaseBean.class);
                                        if (baseBean.isSuccess()) {
                                            T.toast(baseBean.getMsg());
                                        }
                                    }

                                    @Override
                                    public void onFailure(HttpException exception, String msg) {
                                        L.e("加分失败");
                                    }
                                });
                    }
                    Intent sender = new Intent(GlobalReceiver.ACTION_ON_APPLICATION_INSTALLED);
                    // The cast selects the Parcelable putExtra overload, which GlobalReceiver
                    // reads back with getParcelableExtra.
                    sender.putExtra("model", (Parcelable) model);
                    context.sendBroadcast(sender);
                    break;
                }
            }
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {// 删除
            List<DownloadModel> list = DatabaseHelper.findAll(DownloadModel.class);
            for (DownloadModel model : list) {
                String data = intent.getDataString();
                if (data != null && data.equals("package:" + model.getPackageName())) {
                    // If the package file still exists, the record is kept and saved as a finished
                    // download. If the file is gone, the record is deleted, and the state reset
                    // only affects the object sent in the broadcast.
                    File file = new File(model.getPath());
                    if (file.exists()) {
                        model.setState(DownloadService.STATE_SUCCESS);
                        DatabaseHelper.saveOrUpdate(model);
                    } else {
                        model.setState(DownloadService.STATE_NORMAL);
                        DatabaseHelper.delete(model);
                    }
                    Intent sender = new Intent(GlobalReceiver.ACTION_ON_APPLICATION_UNINSTALLED);
                    sender.putExtra("model", (Parcelable) model);
                    context.sendBroadcast(sender);
                    break;
                }
            }
        }
    }

}
