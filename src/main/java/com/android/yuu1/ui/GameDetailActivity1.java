/*
 * Shows one game's detail page. onCreate reads the "id" extra, binds the download service, reloads
 * the saved download record and posts a detail request with tag 0. The reply fills the header, a
 * screenshot pager and three tab fragments. The download button's label follows mModel, which is
 * refreshed from the database on resume and from service callbacks. A click either drives that
 * model or, when there is no model and the user is logged in, first posts a tag 1 check whose
 * answer starts the download or asks through a dialog. The radio group and the fragment pager keep
 * each other's selection in step, and tapping the banner or a pull-view turn hides the detail
 * panel so only the screenshots show.
 */
package com.android.yuu1.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.yuu1.R;
import com.android.yuu1.adapter.GuideActivityAdapter;
import com.android.yuu1.adapter.SimpleFragmentPagerAdapter;
import com.android.yuu1.database.DatabaseHelper;
import com.android.yuu1.model.BaseBean;
import com.android.yuu1.model.DownloadModel;
import com.android.yuu1.model.GameDetailBean1;
import com.android.yuu1.model.User;
import com.android.yuu1.service.DownloadService;
import com.android.yuu1.util.DialogHelper;
import com.android.yuu1.util.DownloadServiceConnection;
import com.android.yuu1.util.New;
import com.android.yuu1.util.SimpleOnPageChangeListener;
import com.android.yuu1.util.T;
import com.android.yuu1.util.ViewHelper;
import com.android.yuu1.view.ChildViewPager;
import com.android.yuu1.view.PullGameDetailView;
import com.lidroid.xutils.http.RequestParams;
import com.makeramen.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameDetailActivity1 extends AsyncActivity implements PullGameDetailView.OnTurnListener, ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener, View.OnClickListener, DownloadService.DownloadListener {
	private String gameName;
	public String getGameName() {
		return gameName;
	}

	public void setGameName(String gameName) {
		this.gameName = gameName;
	}

	private ChildViewPager view_pager;
	private SimpleFragmentPagerAdapter mAdapter;
	private PullGameDetailView mPullGameDetailView;
	private RadioGroup menuGroup;
	private ImageView vhead;
	private View vheads;
	private ViewPager vp;// 存放图片区域的viewpager
	private GuideActivityAdapter vpAdapter; // viewpager的adapter
	private List<View> views;
	/**
	 * Request tag for the download check; onResponse tells it apart from the detail request, which
	 * uses tag 0.
	 */
	private static final int VERIFYDOWN_COUNT = 1;
	private String mId;// 详情id
	/**
	 * The pager adapter is built over this same list instance in initViews, so loadFragments must
	 * refill it in place and notify rather than assign a new list; onUserChanged forwards user
	 * changes to every entry.
	 */
	private List<BaseFragment> fragments = New.list();
	private RequestParams params;
	private TextView tv_down, tv_name, tv_game_info, tv_score;
	private RoundedImageView iv_icon;
	private RatingBar ratingbar;
	/**
	 * Stays null until a detail response loads; downloadGame and onDownload treat null as no data
	 * yet.
	 */
	private GameDetailBean1.GameDetailInfo gameDetailInfo;
	private DialogHelper.ThreeButtonDialog dialog;
	/**
	 * 当前用户id
	 */
	private String uid = User.getInstance().getUid();
	private View v_actionbar;
	/**
	 * Null means there is no saved download record for mId. It is replaced from the database in
	 * initViews and onResume, from service callbacks, or when a download starts here.
	 */
	private DownloadModel mModel;// 游戏下载信息

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_game_details1);
		setTitle("游戏详情");
		setLeft(R.drawable.slt_ic_back);
		mId = getIntent().getStringExtra("id");
		initViews();
		// The progress bar shown next is hidden in allRequestFinished once the request completes.
		performRequest();
		showPbar();
	}

	@Override
	public void onUserChanged(User user) {
		super.onUserChanged(user);
		// Keeps uid current so a later verifyDownGame sends the new user's id.
		uid = user.getUid();
		for (BaseFragment fragment : fragments) {
			fragment.onUserChanged(user);
		}
	}

	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}

	private void initViews() {
		vhead = (ImageView) findViewById(R.id.view_head);
		vheads = (View) findViewById(R.id.view_head_s);
		tv_down = (TextView) findViewById(R.id.tv_btn_download);
		iv_icon = (RoundedImageView) findViewById(R.id.iv_icon);
		tv_name = (TextView) findViewById(R.id.tv_name);
		ratingbar = (RatingBar) findViewById(R.id.ratingbar);
		tv_game_info = (TextView) findViewById(R.id.tv_game_info);
		tv_score = (TextView) findViewById(R.id.tv_score);
		menuGroup = (RadioGroup) findViewById(R.id.menuGroup);
		v_actionbar = (View) findViewById(R.id.v_actionbar);
		view_pager = (ChildViewPager) findViewById(R.id.view_pager);
		vp = (ViewPager) findViewById(R.id.guide_activity_vp);
		mPullGameDetailView = (PullGameDetailView) findViewById(R.id.scroll_view);
		mPullGameDetailView.setOnTurnListener(GameDetailActivity1.this);
		mPullGameDetailView.setHeader(vheads);
		// Registers this activity as a DownloadListener on the shared connection while binding;
		// onDestroy unbinds and removes it again.
		bindService(new Intent(this, DownloadService.class), DownloadServiceConnection.getInstance().addListener(this), BIND_AUTO_CREATE);
		// Looking up the record by game id lets the button show an earlier download's state before
		// the detail reply arrives.
		mModel = DatabaseHelper.findById(DownloadModel.class, mId);
		tv_down.setOnClickListener(this);
		updateDownloadState();
		vhead.setEnabled(true);
		vhead.setOnClickListener(this);
		// The list is still empty here, so the pager has no pages until loadFragments fills it.
		mAdapter = new SimpleFragmentPagerAdapter(getSupportFragmentManager(), fragments);
		view_pager.setAdapter(mAdapter);
		menuGroup.setOnCheckedChangeListener(this);
		// A limit of 3 keeps all three tab fragments alive while switching between them.
		view_pager.setOffscreenPageLimit(3);
		ChildViewPager.mPager = view_pager;
		// Page changes check the matching radio button through pageChangeListener.
		view_pager.setOnPageChangeListener(pageChangeListener);
		view_pager.setCurrentItem(0);
	}

	/**
	 * Rebuilds the tabs in a fixed order: info at index 0, gifts at 1 and comments at 2. The
	 * radio-button and page-selected switches both rely on this order. The info fragment receives
	 * the data object directly through loadData, the gift list gets a serializable parameter map
	 * and a URL in its arguments, and the comments tab gets the game id.
	 */
	public void loadFragments(GameDetailBean1.GameDetailInfo info) {
		if (fragments == null) {
			fragments = New.list();
		}
		fragments.clear();

		GameInfoFragment fragment1 = new GameInfoFragment();
		fragment1.setTitle("游戏信息");
		fragment1.loadData(info);
		fragments.add(fragment1);

		BaseFragment fragment2 = new GiftListFragment1();
		Bundle bd = new Bundle();
		bd.putBoolean("margin", true);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("op", "virlist");
		// The uid is read from the User singleton at the moment the tabs are built.
		map.put("uid", User.getInstance().getUid());
		map.put("gameid", info.getId());
		map.put("gifttype", "1");
		bd.putSerializable("params", map);
		bd.putString("url", "http://app.gamebox.example/index.php?tp=gift");
		fragment2.setArguments(bd);
		fragment2.setTitle("游戏礼包");
		fragments.add(fragment2);

		BaseFragment fragment3 = new GameCommentFragment();
		Bundle cd = new Bundle();
		cd.putString("gid", info.getId());
		fragment3.setArguments(cd);
		fragment3.setTitle("评论");
		fragments.add(fragment3);

		// Without this notify the adapter would not pick up the refilled list.
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 初始化viewpager
	 */
	private void initImageData(String imgUrls) {
		// Each comma-separated URL becomes one full-size ImageView page; for example,
		// "a.jpg,b.jpg" gives two pages.
		String[] imgs = imgUrls.split(",");
		LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		views = new ArrayList<View>();
		for (int i = 0; i < imgs.length; i++) {
			ImageView iv = new ImageView(this);
			iv.setLayoutParams(mParams);
			ViewHelper.display(iv, imgs[i]);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			views.add(iv);
			iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {// 点击图片区域重新显示详情信息

					// Tapping a screenshot undoes the hiding done by onTurn or a banner tap: the
					// panel comes back with a pull-up animation, and the head and action bar
					// reappear with the head tappable again.
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
					lp.topMargin = T.dip2px(0);
					vp.setLayoutParams(lp);
					Animation in = AnimationUtils.loadAnimation(GameDetailActivity1.this, R.anim.pull_up_in);
					mPullGameDetailView.setAnimation(in);
					mPullGameDetailView.setVisibility(View.VISIBLE);
					vhead.setVisibility(View.VISIBLE);
					v_actionbar.setVisibility(View.VISIBLE);
					vhead.setEnabled(true);
				}
			});
		}
		vp = (ViewPager) findViewById(R.id.guide_activity_vp);
		vpAdapter = new GuideActivityAdapter(views);
		vp.setAdapter(vpAdapter);
	}

	public void loadGameDetailInfo(GameDetailBean1.GameDetailInfo info) {
		// The fragments are loaded first; gameDetailInfo is assigned last, after every view has
		// been filled.
		loadFragments(info);
		ViewHelper.display(iv_icon, info.getIcon());
		tv_name.setText(info.getName());
		tv_name.setVisibility(View.VISIBLE);
		// For example, version "1.2", size "30M" and mdown "500" give "版本：1.2 | 30M 500人下载".
		tv_game_info.setText("版本：" + info.getVer() + " | " + info.getSize() + " " + info.getMdown() + "人下载");
		tv_game_info.setVisibility(View.VISIBLE);
		tv_score.setText(info.getIntegral());
		findViewById(R.id.ll_reward_ub).setVisibility(View.VISIBLE);
		ratingbar.setRating(info.getScore());
		ratingbar.setVisibility(View.VISIBLE);
		ViewHelper.display(vhead, info.getBanner());
		vhead.setScaleType(ImageView.ScaleType.FIT_XY);
		initImageData(info.getImg());
		setGameName(info.getName());
		gameDetailInfo = info;
	}

	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		BaseBean bean;
		final int tag = data.getTag();
		switch (tag) {
			case 0:
				// Only the first entry of the info list is used; an unsuccessful reply leaves the
				// header views as they were.
				GameDetailBean1 detailBean = New.parse(data.getContent(), GameDetailBean1.class);
				if (detailBean.isSuccess()) {
					loadGameDetailInfo(detailBean.getInfo().get(0));
				}
				break;
			case VERIFYDOWN_COUNT:
				bean = New.parse(data.getContent(), BaseBean.class);
				if (bean.isSuccess()) {
					// When the check passes, a model is built from the detail info and the
					// download starts straight away.
					mModel = gameDetailInfo.createDownloadModel(mId);
					DownloadService.download(GameDetailActivity1.this, mModel);
					tv_down.setText("正在下载");
				} else {
					// When the check fails, a dialog shows the server's message.
					dialog = new DialogHelper.ThreeButtonDialog(this, "友情提示", "继续下载", "明天再来");
					dialog.setMessage(bean.getMsg()).show();
					dialog.setOnButtonClickListener(new DialogHelper.ThreeButtonDialog.OnButtonClickListener() {

						@Override
						public void onClick(View v, int position) {
							// Position 0, the first button, starts the download anyway; every
							// button dismisses the dialog.
							if (position == 0) {
								mModel = gameDetailInfo.createDownloadModel(mId);
								DownloadService.download(GameDetailActivity1.this, mModel);
								tv_down.setText("正在下载");
							}
							dialog.dismiss();
						}
					});
				}
				break;
		}
	}

	/**
	 * 发起请求
	 */
	public void performRequest() {
		// Tag 0 routes the reply to the first case of onResponse.
		params = new RequestParams();
		params.addBodyParameter("op", "detail");
		params.addBodyParameter("id", mId);
		addRequestPost("http://app.gamebox.example/index.php?tp=game", params, 0).request();
	}

	/**
	 * 验证下载资格
	 */
	public void verifyDownGame() {
		params = new RequestParams();
		params.addBodyParameter("op", "down");
		params.addBodyParameter("uid", uid);
		params.addBodyParameter("gameid", mId);
		// Besides the uid and game id, the check sends a code derived from the uid by T.addKey.
		params.addBodyParameter("code", T.addKey(uid));
		addRequestPost("http://app.gamebox.example/index.php?tp=install", params, VERIFYDOWN_COUNT).request();
	}

	@Override
	public void allRequestFinished(Map<Object, IAsync.ResponseData> requestData) {
		super.allRequestFinished(requestData);
		// Runs whichever request finished last, so the bar is hidden after either the detail
		// request or a download check.
		hidePbar();
	}

	/**
	 * 隐藏详情信息，只显示图片区域
	 */
	@Override
	public void onTurn() {
		// Hides the panel exactly as a banner tap does, but without the slide animation.
		mPullGameDetailView.setVisibility(View.GONE);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.topMargin = 0;
		vp.setLayoutParams(lp);
		vhead.setEnabled(false);
		v_actionbar.setVisibility(View.GONE);
	}

	/**
	 * Fragment切换时同步选中对应的菜单
	 */
	private SimpleOnPageChangeListener pageChangeListener = new SimpleOnPageChangeListener() {
		// Set while this listener checks a radio button, so a nested onPageSelected raised during
		// that check is ignored instead of checking again.
		boolean mBroadcasting = false;

		@Override
		public void onPageSelected(int position) {
			super.onPageSelected(position);
			if (!mBroadcasting) {
				mBroadcasting = true;
				// Positions match the tab order built in loadFragments.
				switch (position) {
					case 0:
						menuGroup.check(R.id.rb_game_info);
						break;
					case 1:
						menuGroup.check(R.id.rb_game_gift);
						break;
					case 2:
						menuGroup.check(R.id.rb_game_comment);
						break;
				}
				mBroadcasting = false;
			}
		}
	};

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The reverse mapping of pageChangeListener: each radio button selects the page at the
		// same index.
		switch (checkedId) {
			case R.id.rb_game_info:
				view_pager.setCurrentItem(0);
				break;
			case R.id.rb_game_gift:
				view_pager.setCurrentItem(1);
				break;
			case R.id.rb_game_comment:
				view_pager.setCurrentItem(2);
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (tv_down != null) {
			// Re-reads the record on every resume so the button reflects downloads that changed
			// while this page was away.
			mModel = DatabaseHelper.findById(DownloadModel.class, mId);
			updateDownloadState();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the bind and listener registration made in initViews.
		unbindService(DownloadServiceConnection.getInstance());
		DownloadServiceConnection.getInstance().removeListener(this);

		if (fragments != null) {

			for (int i = 0; i < fragments.size(); i++) {
				if (fragments.get(i) != null) {
					fragments.set(i, null);
				}
			}
		}
		fragments.clear();
		fragments = null;

		// 销毁viewpager
		if (vp != null) {
			vp.destroyDrawingCache();
			vp = null;
		}

		System.gc();
	}

	/**
	 * 根据下载状态处理下载按钮的点击
	 */
	private void downloadGame() {
		// Without detail data only a toast is shown, since a model cannot be created.
		if (gameDetailInfo != null) {
			tv_down.setEnabled(true);
			if (mModel != null) {
				// Normal, stopped and failed downloads are started again, and starting or loading
				// ones are stopped. A finished one is installed from the model's path. State 6
				// opens the app by the model's package name.
				switch (mModel.getState()) {
					case DownloadService.STATE_NORMAL:
					case DownloadService.STATE_STOP:
					case DownloadService.STATE_FAILED:
						DownloadService.download(GameDetailActivity1.this, mModel);
						break;
					case DownloadService.STATE_START:
					case DownloadService.STATE_LOADING:
						DownloadService.stop(GameDetailActivity1.this, mModel);
						break;
					case DownloadService.STATE_SUCCESS:
						T.install(GameDetailActivity1.this, mModel.getPath());
						tv_down.setText("安装");
						break;
					case 6:
						tv_down.setText("启动");
						T.openApplication(GameDetailActivity1.this, mModel.getPackageName());
						break;
				}
			} else {
				// With no record, a logged-in user goes through the server check first, while a
				// guest starts downloading at once.
				if (User.getInstance().isLogin()) {
					// 验证下载
					verifyDownGame();
				} else {
					mModel = gameDetailInfo.createDownloadModel(mId);
					DownloadService.download(GameDetailActivity1.this, mModel);
					tv_down.setText("正在下载");
				}

			}
		} else {
			T.toast("获取数据失败");
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.view_head:
				// The banner is disabled until a screenshot tap re-enables it. The panel slides
				// out and the pager is reset to zero top margin, so only the screenshots show.
				vhead.setEnabled(false);
				Animation out = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				lp.topMargin = 0;
				vp.setLayoutParams(lp);
				mPullGameDetailView.setAnimation(out);
				mPullGameDetailView.setVisibility(View.GONE);
				v_actionbar.setVisibility(View.GONE);
				break;
			case R.id.tv_btn_download:
				downloadGame();
				break;
		}
	}

	/**
	 * Maps the model's state to the button label. STATE_START and any state without a case leave
	 * the text unchanged, and no model shows "下载".
	 */
	private void updateDownloadState() {
		if (mModel != null) {
			switch (mModel.getState()) {
				case DownloadService.STATE_NORMAL:
					tv_down.setText("下载");
					break;
				case DownloadService.STATE_LOADING:
					tv_down.setText(T.roundFloat(mModel.getProgress()) + "%");
					break;
				case DownloadService.STATE_STOP:
					tv_down.setText("暂停");
					break;
				case DownloadService.STATE_SUCCESS:
					tv_down.setText("安装");
					break;
				case DownloadService.STATE_FAILED:
					tv_down.setText("重新下载");
					break;
				case 6:
					tv_down.setText("启动");
					break;
			}
		} else {
			tv_down.setText("下载");
		}
	}

	@Override
	public void onDownload(DownloadModel model, Object tag) {
		// The service reports every download, so only callbacks whose URL equals this game's
		// anddown URL are taken. The update is posted with runOnUiThread so views are touched on
		// the main thread whatever thread delivers the callback.
		if (gameDetailInfo != null && model.getUrl().equals(gameDetailInfo.getAnddown())) {
			mModel = model;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					tv_down.setEnabled(true);
					updateDownloadState();
				}
			});
		}
	}
}
