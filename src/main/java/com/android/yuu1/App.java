/*
 * Application subclass that prepares process-wide services once at launch and exposes them through
 * a static instance. onCreate starts push, creates the database handle, an image loader with
 * memory caching and a 480x800 default decode size, and the request helper. It then creates the
 * app folder on external storage, turns interrupted downloads into stopped ones, and records
 * whether WiFi is connected. The static helpers getVersionCode and getView go through
 * getInstance(), so they only work after onCreate has run.
 */
package com.android.yuu1;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;

import cn.jpush.android.api.JPushInterface;

import com.android.yuu1.database.DatabaseHelper;
import com.android.yuu1.model.DownloadModel;
import com.android.yuu1.service.DownloadService;
import com.android.yuu1.util.L;
import com.android.yuu1.util.RemoteDate;
import com.android.yuu1.util.Request;
import com.android.yuu1.util.T;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.bitmap.core.BitmapSize;

import java.io.File;
import java.util.List;

public class App extends Application {
	
	/**
	 * Null until onCreate assigns it, so getInstance() returns null before the Application has
	 * started.
	 */
	private static App mInstance = null;
    // 程序所在的 SD 路径
    public static final String DIRECTORY_PATH = T.getExternalStoragePath() + File.separator + "Yuu1";
    
    private BitmapUtils mBitmapUtils;
    private Request mRequest;
	private DbUtils mDatabase;
	/**
	 * Holds the WiFi state read once in onCreate; it changes only when someone calls
	 * setWifiEnvironment.
	 */
	private boolean isWifiEnv = false;
	
	public static boolean isDestroy = true;
	public static boolean isUserReplace = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
		JPushInterface.setDebugMode(false);
		JPushInterface.init(this);
		
		// Assigned before the remaining setup so the instance can be reached while that setup
		// runs.
		mInstance = this;
		mDatabase = DbUtils.create(this);
		mBitmapUtils = new BitmapUtils(this, null, 1024 * 1024);
		mBitmapUtils.configMemoryCacheEnabled(true);
		mBitmapUtils.configDefaultBitmapMaxSize(new BitmapSize(480, 800));
		mRequest = new Request();
		
		File applicationDirectory = new File(DIRECTORY_PATH);
        if (!applicationDirectory.exists()) {
            // A mkdirs failure is only logged and startup continues, so later file writes under
            // DIRECTORY_PATH can still fail.
            if (!applicationDirectory.mkdirs()) {
                // on error
                L.e("创建文件夹失败");
            }
        }
        
        // 解决未正常关闭的进程数据
        this.updateDownloadModelState();
        
        // Only the connection state at launch is read here; later network changes are not tracked
        // by this class.
        this.setWifiEnvironment(T.wifiIsConnected());
	}
	
	/**
	 * 设置网络环境
	 * 
	 * @param isWifi true wifi环境 false 3g网络
	 */
	public void setWifiEnvironment(boolean isWifi) {
    	this.isWifiEnv = isWifi;
    }
    
	/**
	 * 获取网络环境 
	 */
    public boolean isWifiEnvironment() {
    	return isWifiEnv;
    }
    
    
	/**
     * 当停止后台下载服务时数据库中依然存在正在下载或等待下载的数据导致服务停止后
     * 会存在部分数据卡在等待或下载中状态，在程序启动后改变这些状态成正常暂停状态。
     */
    public void updateDownloadModelState() {
    	List<DownloadModel> lists = DatabaseHelper.findAll(DownloadModel.class);
    	for(DownloadModel model : lists) {
    		// START falls through to LOADING, so both waiting and running entries are saved as
    		// STOP. Any other state is left as it is and not saved again.
    		switch(model.getState()) {
    			case DownloadService.STATE_START:
    			case DownloadService.STATE_LOADING:
    				model.setState(DownloadService.STATE_STOP);
    				DatabaseHelper.saveOrUpdate(model);
    				break;
    		}
    	}
    }
    
    public static String getApplicationDirectory() {
		return DIRECTORY_PATH;
	}
	
	public Request getRequest() {
		return mRequest;
	}

	public BitmapUtils getBitmapUtils() {
		return mBitmapUtils;
	}

	public DbUtils getDatabase() {
		return mDatabase;
	}
	
	public static App getInstance() {
		return mInstance;
	}
	
	public static int getVersionCode() {
		int versionCode = 0;
		PackageManager manager;
		PackageInfo info;
		// Looks up this app's own package with flags 0; if the lookup throws, the method returns
		// 0.
		String packageName = getInstance().getPackageName();
		try {
			manager = getInstance().getPackageManager();
			info = manager.getPackageInfo(packageName, 0);
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
	
	public static View getView(int resource) {
		LayoutInflater inflater = LayoutInflater.from(App.getInstance());
		// With a null parent, the root's layout_ attributes have no parent to apply to until the
		// view is placed in a container.
		return inflater.inflate(resource, null);
	}
	
	/************************** 根据服务器时间 ************************************************/
	public static long currentTimeMillis() {
		// Time comes from RemoteDate, which reads the device clock.
		return RemoteDate.currentTimeMillis();
	}
}
