/*
 * Base activity that draws a title bar from stored fields and watches two broadcasts. Title,
 * button text, backgrounds and colors are saved in fields and applied by resetActionbar whenever
 * one changes, so values set before setContentView still appear once the layout's bar views are
 * found. A user-change broadcast is passed on at once while resumed; otherwise it is queued as an
 * action and replayed in onResume. A network receiver, registered only while resumed, offers to
 * stop downloads when the connection leaves Wi-Fi.
 */
package com.android.yuu1.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.yuu1.App;
import com.android.yuu1.R;
import com.android.yuu1.model.User;
import com.android.yuu1.receiver.GlobalReceiver;
import com.android.yuu1.receiver.NetworkStateReceiver;
import com.android.yuu1.service.DownloadService;
import com.android.yuu1.util.DialogHelper;
import com.android.yuu1.util.L;
import com.android.yuu1.util.New;
import com.baidu.mobstat.StatService;

import java.util.Iterator;
import java.util.List;

public class BaseActivity extends FragmentActivity {
	
	/** titlebar components */
	private TextView v_left;
	private TextView v_title;
	private TextView v_right;
	private ProgressBar v_progress;
	
	/**
	 * Zero means the title background is never set, so the layout's own background stays.
	 */
	private int titleBg = 0;
	/** left res */
	private int rLeft = 0;
	/** right res */
	private int rRight = 0;
	/** left text */
	private CharSequence sLeft = "";
	/** right text */
	private CharSequence sRight = "";
	/** title text */
	private CharSequence sTitle;
	/** right text color */
	private int cRight;

	/**
	 * 动作集合
	 */
	private List<String> mActions = New.list();
	
	/**
	 * True between onResume and onPause; it decides whether user changes are handled now or
	 * deferred.
	 */
	private boolean isResume = false;

	private GlobalReceiver mGlobalReceiver = new GlobalReceiver() {
		@Override
		public void onUserChanged(User user) {
			super.onUserChanged(user);
			// The flag is set even when handling is deferred, so code reading App.isUserReplace
			// sees the change at once.
			App.isUserReplace = true;
			if (isResume) {
				BaseActivity.this.onUserChanged(user);
			} else {
				addAction("action:on user changed");
			}
		}
	};
	
	/**
	 * Shows the dialog only when Wi-Fi is lost while a download is running; button 0 stops all
	 * downloads, and every button dismisses the dialog.
	 */
	private NetworkStateReceiver mNetStateReceiver = new NetworkStateReceiver() {
		@Override
		public void onWifiStateChanged(boolean isWifi) {
			super.onWifiStateChanged(isWifi);
			L.i("onResume="+isResume);
			if(!isWifi && !DownloadService.allNotRunning()){
				L.e("非wifi连接状态"+BaseActivity.this.getClass().getName());
				final DialogHelper.ThreeButtonDialog dialog = new DialogHelper.ThreeButtonDialog(BaseActivity.this, "非Wifi环境下载", "确定", "取消");
				dialog.setMessage("当前为非wifi环境,是否停止下载?");
				dialog.setOnButtonClickListener(new DialogHelper.ThreeButtonDialog.OnButtonClickListener() {
					
					@Override
					public void onClick(View v, int which) {
						if (which == 0) {
							DownloadService.stopAll();
						}
						dialog.dismiss();
					}
				});
				dialog.show();
			}else{
				L.i("wifiConnected="+isWifi+",isEmpty="+DownloadService.isEmpty());
			}
			
		}

	};

	/**
	 * 添加action
	 * 
	 * @param action
	 */
	private void addAction(String action) {
		// Duplicates are dropped, so three user changes while paused lead to only one
		// onUserChanged call on resume.
		if (!mActions.contains(action)) {
			mActions.add(action);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		isResume = true;
		// Each queued action is replayed and removed through the iterator, which avoids a
		// concurrent modification error and leaves the queue empty.
		Iterator<String> iterator = mActions.iterator();
		while (iterator.hasNext()) {
			String action = iterator.next();
			if ("action:on user changed".equals(action)) {
				onUserChanged(User.getInstance());
			}
			iterator.remove();
		}
		// Registered here and unregistered in onPause, so the pair stays balanced and the dialog
		// only opens on a visible screen.
		registerReceiver(mNetStateReceiver,NetworkStateReceiver.getIntentFilter());
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
		isResume = false;
		unregisterReceiver(mNetStateReceiver);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This receiver lives from onCreate to onDestroy, unlike the network one, so user changes
		// are still caught while paused.
		this.registerReceiver(this.mGlobalReceiver,GlobalReceiver.getIntentFilter());
		L.e("当前类名"+	getLocalClassName());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(this.mGlobalReceiver);
	}

	public boolean isResume() {
		return isResume;
	}

	/**
	 * 用户变化后，用于覆写处理
	 * 
	 * @param user
	 */
	public void onUserChanged(User user){
		
	}

	/**
	 * Unchecked cast: the caller's target type must match the view's real class, or a
	 * ClassCastException is thrown at the assignment.
	 */
	public <T extends View> T find(int id) {
		return (T) this.findViewById(id);
	}

	@Override
	public void setContentView(int layoutResID) {
		// Title-bar views are found only after the layout is set; before that, setters just store
		// their values.
		super.setContentView(layoutResID);
		this.initActionbar();
	}
	
	/** 设置标题名 */
	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		this.sTitle = title;
		this.resetActionbar();
	}
	
	/** 设置标题栏背景 */
	public void setTitleBackground(int resId){
		this.titleBg = resId;
		this.resetActionbar();
	}
	
	/**
	 * 初始化actionbar
	 */
	private void initActionbar() {
		this.v_left = (TextView) this.findViewById(R.id.v_left);
		this.v_title = (TextView) this.findViewById(R.id.v_title);
		this.v_right = (TextView) this.findViewById(R.id.v_right);
		this.v_progress = (ProgressBar) this.findViewById(R.id.v_progress);
		
		if (this.v_left != null)
			this.v_left.setOnClickListener(this.clickListener);
		if (this.v_right != null)
			this.v_right.setOnClickListener(this.clickListener);
		if (this.v_title != null)
			this.v_title.setOnClickListener(clickListener);
		
		this.resetActionbar();
	}
	
	/** 重置标题栏 */
	protected void resetActionbar() {
		// Missing views are skipped. A zero resource clears a background. The right text keeps the
		// view's own color until setRightTextColor is called.
		if (this.v_title != null) {
			this.v_title.setText(this.sTitle);
		}
		if (this.v_left != null) {
			this.v_left.setBackgroundResource(this.rLeft);
			this.v_left.setText(this.sLeft);
		}
		if (this.v_right != null) {
			this.v_right.setBackgroundResource(this.rRight);
			this.v_right.setText(this.sRight);
			if (cRight != 0)
				this.v_right.setTextColor(cRight);
		}
		if(titleBg != 0 && this.v_title != null){
			this.v_title.setBackgroundResource(titleBg);
		}
	}
	
	/** 设置左按钮背景 */
	public void setLeft(int res) {
		this.rLeft = res;
		this.resetActionbar();
	}
	
	/** 设置右按钮文字 */
	public void setRight(CharSequence title) {
		this.sRight = title;
		this.resetActionbar();
	}
	
	/** 设置右按钮文字颜色 */
	public void setRightTextColor(int color) {
		this.cRight = color;
		this.resetActionbar();
	}
	
	/** 设置左按钮文字 */
	public void setLeft(CharSequence title) {
		this.sLeft = title;
		this.resetActionbar();
	}
	
	/** 设置右按钮背景 */
	public void setRight(int res) {
		this.rRight = res;
		this.resetActionbar();
	}
	
	/** 获取左按钮视图 */
	public View getLeft() {
		return this.v_left;
	}
	
	/** 获取右按钮视图 */
	public TextView getRight() {
		return this.v_right;
	}
	
	/**
	 * Needs a layout that contains v_title and an earlier setContentView; otherwise v_title is
	 * null and this throws.
	 */
	public void hideTitle() {
		v_title.setVisibility(View.GONE);
	}
	
	public void showTitle() {
		v_title.setVisibility(View.VISIBLE);
	}
	
	/** 隐藏右按钮进度条 */
	public void hidePbar() {
		v_progress.setVisibility(View.GONE);
		v_right.setVisibility(View.VISIBLE);
	}
	
	/** 显示右按钮进度条 */
	public void showPbar() {
		v_progress.setVisibility(View.VISIBLE);
		v_right.setVisibility(View.GONE);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The title view also uses this listener but falls to default, so tapping it does
			// nothing.
			switch (v.getId()) {
			case R.id.v_right:
				onRightClick(v);
				break;
			case R.id.v_left:
				onLeftClick(v);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 左对象点击事件
	 * 
	 * @param v
	 */
	public void onLeftClick(View v) {
		
	}

	/**
	 * 右对象点击事件
	 * 
	 * @param v
	 */
	public void onRightClick(View v) {
		
	}
}
