/*
 * Runs APK downloads as an IntentService. Static helpers build intents carrying a DownloadModel,
 * an optional tag and a flag, and onHandleIntent on the worker thread starts, stops or re-reports
 * the task. Active tasks live in the static tasks map keyed by URL, each pairing the request
 * handler with its model. Download callbacks update the model and post it to mHandler, which hands
 * it to the binder. The binder forwards it to a bound listener, refreshes a per-URL notification,
 * saves the model and drops finished tasks; a successful download records the package name and
 * launches the installer.
 */
package com.android.yuu1.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;
import android.widget.RemoteViews;

import com.android.yuu1.App;
import com.android.yuu1.R;
import com.android.yuu1.database.DatabaseHelper;
import com.android.yuu1.model.DownloadModel;
import com.android.yuu1.ui.MyGameActivity;
import com.android.yuu1.util.DialogHelper;
import com.android.yuu1.util.Downloader;
import com.android.yuu1.util.L;
import com.android.yuu1.util.SettingsHelper;
import com.android.yuu1.util.T;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DownloadService extends IntentService {
    /**
     * Compared with the failure message in onFailure; when it matches and a complete file already
     * exists, the failure can become a success.
     */
    public static String EXCEPTION_DOWNLOADED_COMPLETELY="maybe the file has downloaded completely";
    
    /**
     * Download states stored on the model; PackageReceiver's uninstall branch also uses
     * STATE_SUCCESS and STATE_NORMAL.
     */
    public static final int STATE_NORMAL  =0x00000000;
    
    public static final int STATE_START   =0x00000001;
    
    public static final int STATE_LOADING =0x00000002;
    
    public static final int STATE_STOP    =0x00000003;
    
    public static final int STATE_SUCCESS =0x00000004;
    
    public static final int STATE_FAILED  =0x00000005;
    
    public static final String KEY_FLAG="flag";
    
    public static final String KEY_TAG="tag";

    public static final String KEY_MODEL="model";
    
    /**
     * Values for the KEY_FLAG extra. onHandleIntent treats a missing flag as FLAG_NEW_TASK and
     * ignores any value it does not list.
     */
    public static final int FLAG_NEW_TASK=0x00000000;
    
    public static final int FLAG_STOP_TASK=0x00000001;
    
    public static final int FLAG_UPDATE_TASK=-0x00000005;

    
    public static final String TAG = "DownloadService";
    /**
     * Receives every model update after it has passed through the main-thread handler, together
     * with the tag given when the download started.
     */
    public static interface DownloadListener {
        public void onDownload(DownloadModel model,Object tag);
    }
    
    /**
     * Pairs a running request with its model. Equality and hash delegate to the model, and a
     * wrapper without a model is never equal to any wrapper, itself included.
     */
    public static class ModelWrapper{
        HttpHandler<File> handler;
        DownloadModel     model;
        @Override
        public boolean equals(Object o) {
            if (o instanceof ModelWrapper) {
                ModelWrapper wrapper = (ModelWrapper) o;
                if (model == null) {
                    return false;
                }
                if (wrapper.model == null) {
                    return false;
                }
                return model.equals(wrapper.model);
            }
            return false;
        }  
        @Override
        public int hashCode() {
            return model == null ? super.hashCode() : model.hashCode();
        }
    }
    
    /**
     * Synchronized because entries are added from the onHandleIntent worker thread and removed
     * from handler callbacks. Static so the static helpers and every service instance see the same
     * tasks.
     */
    private static Map<String, ModelWrapper> tasks=Collections.synchronizedMap(new HashMap<String, DownloadService.ModelWrapper>());
    
    /**
     * Caches one Notification per URL so later progress updates reuse the same RemoteViews instead
     * of building a new one.
     */
    private static Map<String, Notification> notifications=Collections.synchronizedMap(new HashMap<String, Notification>());
    public class DownloadBinder extends Binder implements DownloadListener {
        private DownloadListener mListener;

        public DownloadService getService() {
            return DownloadService.this;
        }

        @Override
        public void onDownload(DownloadModel model,Object tag) {
            if (mListener != null) {
                mListener.onDownload(model,tag);
            }
            updateNotification(tasks.get(model.getUrl()));
            DatabaseHelper.saveOrUpdate(model);
            if (STATE_SUCCESS == model.getState()) {
                tasks.remove(model.getUrl());
            }
        }

        public void setDownloadListener(DownloadListener l) {
            this.mListener = l;
        }

    }

    public DownloadService() {
        super(TAG);
    }
    
    public DownloadService(String name) {
        super(TAG);
    }

    private final DownloadBinder mBinder=new DownloadBinder();
    private NotificationManager manager;
    
    private Downloader mDownloader = new Downloader();

    private Thread mThread;

    /**
     * Created when the service object is constructed, which Android does on the main thread, so
     * handleMessage, and with it every binder callback from downloads, runs on the main looper.
     */
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // what 1 is the only message the download callbacks send; its Bundle carries the model
            // under "model" and the tag under "tag".
            case 1:
                Object tag=msg.getData().get("tag");
                DownloadModel model=(DownloadModel) msg.getData().get("model");
                mBinder.onDownload(model,tag);
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }
        
        
    };
    
    /**
     * One instance per addTask call, tied to one model and tag. Each callback changes the shared
     * model object and posts it to mHandler, except onStart, which only sets the state, so
     * listeners first hear of it at the first onLoading.
     */
    private class InnerDownloadListener extends RequestCallBack<File> {
        private DownloadModel model;
        private Object tag;
        private Message message;
        
        public InnerDownloadListener(DownloadModel model,Object tag){
            this.model=model;
            this.tag=tag;
        }

        @Override
        public void onStart() {
            super.onStart();
            model.setState(STATE_START);
        }

        @Override
        public void onLoading(long total, long current, boolean isUploading) {
            super.onLoading(total, current, isUploading);
            // Percent from bytes: total 2048 and current 512 give 25.0. An unknown or zero total
            // gives 0 instead of dividing by zero.
            float progress = total > 0 ? (float) current / total * 100 : 0;
            model.setProgress(progress);
            model.setState(STATE_LOADING);
            message=new Message();
            message.what=1;
            Bundle bd=new Bundle();
            bd.putSerializable("model", model);
            // The cast requires the tag to be Serializable; when no tag was sent, onHandleIntent
            // uses the model itself as the tag.
            bd.putSerializable("tag", (Serializable) tag);
            message.setData(bd);
            mHandler.sendMessage(message);
        }

        @Override
        public void onSuccess(ResponseInfo<File> responseInfo) {
            model.setState(STATE_SUCCESS);
            model.setPath(responseInfo.result.getPath());
            model.setProgress(100F);
            // The package name is read from the downloaded file; PackageReceiver later matches it
            // against the installed package.
            model.setPackageName(T.getApplicationPackageName(DownloadService.this, model.getPath()));
            T.addShare("games_sum");
            // Starts installation right away, before the success message reaches the binder.
            T.install(getApplicationContext(), model.getPath());
            message=new Message();
            message.what=1;
            Bundle bd=new Bundle();
            bd.putSerializable("model", model);
            bd.putSerializable("tag", (Serializable) tag);
            message.setData(bd);
            mHandler.sendMessage(message);
        }
        
        
        
        @Override
        public void onStopped() {
            super.onStopped();
            model.setState(STATE_STOP);
            
            message=new Message();
            message.what=1;
            Bundle bd=new Bundle();
            bd.putSerializable("model", model);
            bd.putSerializable("tag", (Serializable) tag);
            message.setData(bd);
            mHandler.sendMessage(message);
        }
        
        @Override
        public void onFailure(HttpException error, String msg) {
            model.setState(STATE_FAILED);
            model.setMessage(msg);
            String path=getApkPath(model);
            // This message with an existing file at the expected path means the file may already
            // be complete. An intact APK is treated as a success; a broken one is deleted and the
            // download restarts through addTask, which puts a new wrapper in tasks under the same
            // URL.
            if(DownloadService.EXCEPTION_DOWNLOADED_COMPLETELY.equals(msg)&&path!=null){
                File file=new File(path);
                if(file.exists()){
                    // 检查文件是否完整
                    if(  T.checkApkIntegrity(DownloadService.this, path)){
                        model.setState(STATE_SUCCESS);//成功
                        model.setPath(path);
                        model.setProgress(100F);
                        model.setPackageName(T.getApplicationPackageName(DownloadService.this, path));
                     }else{
                        //删除
                        file.delete();
                        addTask(model,tag);
                        // Set after addTask so the model reported below shows a restart instead of
                        // STATE_FAILED.
                        model.setState(STATE_START);
                    }
                }
                
            }
            L.e("下载失败:"+msg+",url="+model.getUrl()); 
            // The toast shows for every outcome except success, including the restart case.
            if (model.getState() != STATE_SUCCESS) {
                T.toast("下载出错,换个游戏再试试吧！");
            }
            message=new Message();
            message.what=1;
            Bundle bd=new Bundle();
            bd.putSerializable("model", model);
            bd.putSerializable("tag", (Serializable) tag);
            message.setData(bd);
            mHandler.sendMessage(message);
        }
        
        
        
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        L.e("DownloadService:进入onHandleIntent");
        // A missing flag defaults to FLAG_NEW_TASK and a missing tag falls back to the model. An
        // intent without a model does nothing.
        int flag=intent.getIntExtra(KEY_FLAG, FLAG_NEW_TASK);
        Object tag=intent.getSerializableExtra(KEY_TAG);
        DownloadModel model=intent.getParcelableExtra(KEY_MODEL);
        if (tag==null) {
            tag=model;
        }
        if (model==null) {
            return;
        }
        switch (flag) {
        case FLAG_NEW_TASK:
            // Any handler already running for the same URL is stopped before the new one replaces
            // it in tasks.
            stopTask(model.getUrl());
            addTask(model,tag);
            break;
        case FLAG_STOP_TASK:
            stopTask(model.getUrl());
            break;
        case FLAG_UPDATE_TASK:
            // Only reports the given model to the binder, which saves it and refreshes its
            // notification, without starting or stopping a request.
            mBinder.onDownload(model,tag);
            break;
        default:
            break;
        }
    }
    

    /**
     * When Wi-Fi reminding is on and Wi-Fi is off, a dialog asks first. The first button starts
     * the download; any other restores the state captured on entry and sends FLAG_UPDATE_TASK so
     * the saved record and notification match it. Otherwise the intent goes out at once without a
     * flag, so it is handled as a new task.
     */
    public static <T extends Parcelable> void download(final Context context,final DownloadModel model,final T tag){
        L.e("启动下载:"+SettingsHelper.getInstance().isWifiRemind()+","+!com.android.yuu1.util.T.wifiIsConnected());
        // Captured before the two-argument overload sets STATE_START, so the dialog's cancel path
        // puts back the state the model had before the request.
        final int state=model.getState();
        if (SettingsHelper.getInstance().isWifiRemind()&&!com.android.yuu1.util.T.wifiIsConnected()) {
            final DialogHelper.ThreeButtonDialog dialog=new DialogHelper.ThreeButtonDialog(context, "非wifi环境下载", "确定", "取消");
            dialog.setMessage("当前网络为非wifi状态,继续下载可能耗费流量,是否继续?(可在设置中关闭提醒)");
            dialog.setOnButtonClickListener(new  DialogHelper.ThreeButtonDialog.OnButtonClickListener() {
                @Override
                public void onClick(View v, int position) {
                    if (position==0) {
                        Intent intent=new Intent(context,DownloadService.class);
                        intent.putExtra(DownloadService.KEY_TAG, tag);
                        intent.putExtra(DownloadService.KEY_MODEL, (Parcelable) model);
                        context.startService(intent);
                    }else {
                        model.setState(state);
                        Intent intent=new Intent(context,DownloadService.class);
                        intent.putExtra(DownloadService.KEY_TAG, tag);
                        intent.putExtra(DownloadService.KEY_FLAG, DownloadService.FLAG_UPDATE_TASK);
                        intent.putExtra(DownloadService.KEY_MODEL, (Parcelable) model);
                        context.startService(intent);
                    }
                    dialog.dismiss();
                }
            });
            dialog.show();
        }else {
            Intent intent=new Intent(context,DownloadService.class);
            intent.putExtra(KEY_TAG, tag);
            intent.putExtra(KEY_MODEL,(Parcelable) model);
            context.startService(intent);
        }
    }

    
    public static boolean isEmpty(){
        return tasks.isEmpty();
    }
    
    /**
     * Walks a snapshot array of the wrappers so the map can change on other threads during the
     * loop. Returns true when no task is starting or loading, including when tasks is empty.
     */
    public static boolean allNotRunning(){
        boolean flag=true;
        for (ModelWrapper wrapper : tasks.values().toArray(new ModelWrapper[0])) {
            if (wrapper.model==null) {
                continue;
            }
            int state=wrapper.model.getState();
            if( state== STATE_LOADING || state==STATE_START){
                flag=false;
                break;
            }
        }
        return flag;
    }
    
    /**
     * Passes a null tag, so onHandleIntent uses the model itself as the tag.
     */
    public static void download(final Context context,final DownloadModel model){
        download(context, model, null);
        model.setState(STATE_START);
    }

    /**
     * 暂停下载任务
     * @param context
     * @param model
     */
    public static void stop(final Context context,final DownloadModel model){
        Intent intent=new Intent(context,DownloadService.class);
        // The caller's model shows STATE_STOP at once; the worker then stops the request handler
        // stored under the model's URL.
        model.setState(STATE_STOP);
        intent.putExtra(KEY_FLAG, FLAG_STOP_TASK);
        intent.putExtra(KEY_MODEL, (Parcelable) model);
        context.startService(intent);
    }
    
    
    /**
     * 添加下载任务
     * @param model 模型
     * @param tag 传递数据
     */
    public void addTask(DownloadModel model,Object tag){
        L.e("添加下载");
        // A path that does not resolve inside the application directory aborts here. The model is
        // marked failed and reported straight to the binder, and no wrapper enters tasks.
        String path=getApkPath(model);
        if (path==null) {
            L.e("下载路径无效:"+model.getName());
            model.setState(STATE_FAILED);
            mBinder.onDownload(model,tag);
            return;
        }
        // The request uses the trimmed URL, while the map key below is the URL as stored, which is
        // what stopTask and the binder look up.
        HttpHandler<File> handler= mDownloader.download(model.getUrl().trim(), path, true, new InnerDownloadListener(model,tag));
        ModelWrapper wrapper=new ModelWrapper();
        wrapper.handler=handler;
        wrapper.model=model;
        tasks.put(model.getUrl(), wrapper);
        model.setPath(path);
    }

    /**
     * Builds the directory plus the model name plus ".apk", and accepts it only if the canonical
     * parent of that file is the application directory or lies below it. A name of Foo resolves
     * directly inside and returns the path. A name of ../Foo resolves to the directory's parent,
     * whose ancestors never reach the directory, so the result is null. An IOException during
     * canonicalization also gives null.
     */
    private static String getApkPath(DownloadModel model){
        String dir=App.getApplicationDirectory();
        String path=dir+File.separator+model.getName()+".apk";
        try {
            File base=new File(dir+File.separator).getCanonicalFile();
            for (File f=new File(path).getCanonicalFile().getParentFile(); f!=null; f=f.getParentFile()) {
                if (f.equals(base)) {
                    return path;
                }
            }
        } catch (IOException e) {
            L.e("下载路径无效:"+e.getMessage());
        }
        return null;
    }
    
    /**
     * 停止下载任务
     * @param url 由url区分一个任务
     */
    public void stopTask(String url){
        // Does nothing when no task or handler exists for the URL. The wrapper stays in tasks
        // after stopping, so downloadAll can submit it again.
        ModelWrapper wrapper=tasks.get(url);
        if(wrapper!=null&&wrapper.handler!=null)
            wrapper.handler.stop();
    }

    /**
     * Re-submits every tracked model through download(), so each may raise its own Wi-Fi dialog,
     * and each becomes a new task that stops the old handler first.
     */
    public static void downloadAll(Context context){
        if (!isEmpty()) {
            for (ModelWrapper wrapper : tasks.values().toArray(new ModelWrapper[0])) {
                download(context, wrapper.model);
            }
        }
    }
    
    /**
     * Stops the handlers directly on the calling thread without going through the service; the
     * entries stay in tasks.
     */
    public static void stopAll(){
        if (!isEmpty()) {
            for (ModelWrapper wrapper : tasks.values().toArray(new ModelWrapper[0])) {
                if (wrapper.handler!=null) {
                    wrapper.handler.stop();
                }
            }
        }
    }
    
    
    
    
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    
 
    protected void updateNotification(ModelWrapper wrapper){
        // Null when the model's URL has no entry in tasks, for example after a finished task was
        // removed or a path failure; nothing is shown then.
        if (wrapper==null) {
            return;
        }
        DownloadModel model=wrapper.model;
        if (manager==null) {
            manager=(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        // A full, stopped or failed download removes its notification by the model's hash code,
        // the same id notify uses below. The cached Notification stays in the map.
        if (model.getProgress()==100F||model.getState()==STATE_STOP||model.getState()==STATE_FAILED) {
            manager.cancel(model.hashCode());
            return;
        }
        Notification notification=notifications.get(wrapper.model.getUrl());
        if (notification==null) {
            notification=createNotification(wrapper);
        }
        RemoteViews mRoot=notification.contentView;
        mRoot.setTextViewText(R.id.tv_name, model.getName());
        mRoot.setTextViewText(R.id.tv_tips, DownloadModel.stateToString(model.getState()));
        // Progress is truncated to an int for the bar, so 42.7 shows as 42, while the text uses
        // T.roundFloat.
        mRoot.setProgressBar(R.id.progressbar, 100, (int)model.getProgress(), false);
        mRoot.setTextViewText(R.id.tv_progress, T.roundFloat(model.getProgress())+"%");
        manager.notify(model.hashCode(), notification);
    }
    
    /**
     * Builds a notification with the custom layout whose views updateNotification fills, opening
     * MyGameActivity when tapped, and caches it by URL before returning.
     */
    private Notification createNotification(ModelWrapper wrapper){
        Intent intent=new Intent(this,MyGameActivity.class);
        PendingIntent pIntent=PendingIntent.getActivity(App.getInstance(), 0, intent, 0);
        Notification notification=new Notification();
        notification.icon=R.drawable.ic_launcher;
        notification.tickerText=wrapper.model.getName();
        notification.contentView=new RemoteViews(getPackageName(), R.layout.layout_notification);
        notification.contentIntent=pIntent;
        notifications.put(wrapper.model.getUrl(), notification);
        return notification;
    }
}
