/*
 * Shows one gift pack, identified by the "id" intent extra, and lets a logged-in user claim it,
 * reserve it, shake for it or share it. onCreate labels the button from the intent's type and
 * posts a detail request tagged 0. onResponse fills the views, replaces type with the server's
 * button status, and allRequestFinished enables the button only once details parsed. A tap then
 * posts a claim (tag 1) or a reservation (tag 2), or opens ShakeActivity, depending on type, while
 * title and claimed-state updates go through a Handler.
 */
package com.android.yuu1.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.android.yuu1.R;
import com.android.yuu1.model.BaseBean;
import com.android.yuu1.model.GetGiftBean;
import com.android.yuu1.model.GiftBagBean;
import com.android.yuu1.model.User;
import com.android.yuu1.util.DialogHelper;
import com.android.yuu1.util.New;
import com.android.yuu1.util.T;
import com.android.yuu1.util.Tag;
import com.android.yuu1.util.ViewHelper;
import com.lidroid.xutils.http.RequestParams;
import com.makeramen.RoundedImageView;

import java.util.Map;

/**
 * 礼包详情界面
 * 
 */
public class GiftBagDetailActivity extends AsyncActivity implements
		View.OnClickListener {
	private TextView tv_get, tv_code, tv_name, tv_content, tv_time, tv_count,
			tv_price,tv_howget;
	private RoundedImageView iv_icon;
	private LinearLayout ll_unclaimed,ll_claimed, lv_get;
	private Handler handler;
	/**
	 * Button state code: 1 claim, 2 and 3 reserve, 4 shake, 6 already claimed, 7 already reserved;
	 * it starts from the intent, defaulting to 1, and is replaced by the server's btn_status.
	 */
	private int type;
	private GiftBagBean.GiftBagInfo giftBaginfo;
	private DialogHelper dh;
	/**
	 * CdKey and etime come from a claim response; idString is the gift id sent in every request.
	 */
	private String idString, CdKey, etime, giftnameString;
	private String nameString;
	/**
	 * Code already held for this gift; a non-null value switches the screen to the claimed layout.
	 */
	private String cdkeyString = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ShareSDK.initSDK(this);
		this.setContentView(R.layout.act_giftdetail);
		idString = getIntent().getStringExtra("id");
		cdkeyString = getIntent().getStringExtra("cdkey");
		type = getIntent().getIntExtra("type", 1);// 状态
		giftnameString = getIntent().getStringExtra("giftname");
		setLeft(R.drawable.slt_ic_back);
		setRight(R.drawable.slt_ic_white_share);
		lv_get = (LinearLayout) findViewById(R.id.lv_get);
		ll_claimed = (LinearLayout) findViewById(R.id.ll_claimed);
		ll_unclaimed = (LinearLayout) findViewById(R.id.ll_unclaimed);
		tv_get = (TextView) findViewById(R.id.tv_get);
		tv_code = (TextView) findViewById(R.id.tv_code);
		tv_name = (TextView) findViewById(R.id.tv_name);
		iv_icon = (RoundedImageView) findViewById(R.id.iv_icon);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_content = (TextView) findViewById(R.id.tv_content);
		tv_howget = (TextView) findViewById(R.id.tv_lqfs);
		lv_get.setOnClickListener(this);
		// The label comes from the intent type first, so it shows before the detail response
		// arrives.
		SetButton(type);
		GiftBagHandler();
		// Stays disabled until allRequestFinished confirms details, because onClick reads
		// giftBaginfo fields such as getConsume.
		lv_get.setEnabled(false);

		{// 初始化信息
			RequestParams params = new RequestParams();
			params.addBodyParameter("op", "detail");
			params.addBodyParameter("uid", User.getInstance().getUid());
			params.addBodyParameter("giftid", idString);
			addRequestPost("http://app.example/index.php?tp=gift", params, Tag.create(0)).request();
			showPbar();
		}
	}

	@Override
	public void allRequestFinished(Map<Object, IAsync.ResponseData> requestData) {
		super.allRequestFinished(requestData);
		// If the detail request failed or did not parse, giftBaginfo stays null and the button
		// stays disabled, which keeps onClick away from a null giftBaginfo.
		lv_get.setEnabled(giftBaginfo != null);
	}

	/**
	 * 礼包详情处理
	 */
	private void GiftBagHandler() {
		// The Handler is created on the main thread in onCreate, so its messages update views
		// there after the current callback returns.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// what 1 sets the title to the game name from the detail response.
				case 1:
					GiftBagDetailActivity.this.setTitle(nameString);
					break;
				// what 2 switches to the claimed layout with the newly received CdKey, and tapping
				// the code copies it.
				case 2:
					T.toast("领取成功，点击上方激活码直接复制到剪贴板哦！");
					tv_get.setText("已领取");
					lv_get.setBackgroundColor(getResources().getColor(
							R.color.btn_gray));
					ll_unclaimed.setVisibility(View.GONE);
					ll_claimed.setVisibility(View.VISIBLE);
					tv_code.setText("激活码：" + CdKey);
					tv_code.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							T.copyToClipboard(CdKey);
						}
					});
					break;
				}
			}
		};
	}

	/**
	 * Only known codes set text; 6 and 7 also grey the button, other values such as 5 leave it
	 * unchanged, and no branch restores the colour.
	 */
	private void SetButton(int type) {
		switch (type) {
		case 1:
			tv_get.setText("立即领取");
			break;
		case 2:
			tv_get.setText("预约");
			break;
		case 3:
			tv_get.setText("预约");
			break;
		case 4:
			tv_get.setText("摇一摇");
			break;
		case 6:
			tv_get.setText("已领取");
			lv_get.setBackgroundColor(getResources().getColor(R.color.btn_gray));
			break;
		case 7:
			tv_get.setText("已预约");
			lv_get.setBackgroundColor(getResources().getColor(R.color.btn_gray));
			break;
		}
	}

	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		Tag tag = data.getTag();
		GetGiftBean getGiftBean;
		switch (tag.what) {
		case 0:
			// A response that is not successful leaves giftBaginfo null, which skips the view
			// filling below and keeps the button disabled.
			giftBaginfo = New.parse(data.getContent(), BaseBean.class).isSuccess()
					? New.parseInfo(data.getContent(), GiftBagBean.GiftBagInfo.class) : null;
			hidePbar();
			if (giftBaginfo != null) {
				// 获取游戏名和status
				nameString = giftBaginfo.getGamename();
				// The server's status overrides the intent type, so later clicks follow the server
				// state.
				type = giftBaginfo.getBtn_status();
				cdkeyString = giftBaginfo.getNumber();
				SetButton(type);
				if (nameString != null) {
					Message message = handler.obtainMessage();
					message.what = 1;
					handler.sendMessage(message);
				}
				ViewHelper.setViewValue(iv_icon, giftBaginfo.getIcon());
				tv_name.setText(giftBaginfo.getGiftname());
				// A code that has already been issued shows the claimed layout; otherwise the
				// remaining count, U币 price and expiry are shown.
				if (cdkeyString != null) {
					ll_unclaimed.setVisibility(View.GONE);
					ll_claimed.setVisibility(View.VISIBLE);
					tv_code.setText("激活码：" + cdkeyString);
					tv_code.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							T.copyToClipboard(cdkeyString);
						}
					});
				} else {
					ll_unclaimed.setVisibility(View.VISIBLE);
					ll_claimed.setVisibility(View.GONE);
					tv_count = (TextView) findViewById(R.id.tv_count);
					tv_price = (TextView) findViewById(R.id.tv_price);
					tv_count.setText("剩余：" + giftBaginfo.getRemain());
					tv_price.setText("需要U币：" + giftBaginfo.getConsume());
					tv_time.setText("有效日期：" + giftBaginfo.getEtime());
				}
				tv_content.setText(giftBaginfo.getContent());
				tv_howget.setText(giftBaginfo.getHowget());
			}
			break;
		case 1:
			getGiftBean = New.parse(data.getContent(), GetGiftBean.class);
			// 领取成功
			if (getGiftBean.isSuccess()) {
				T.addShare("giftbag_sum");
				CdKey = getGiftBean.getInfo().getNumber();
				etime = getGiftBean.getInfo().getEtime();
				// 重置按钮
				if (!CdKey.equals("")) {
					Message message = handler.obtainMessage();
					message.what = 2;
					handler.sendMessage(message);
				} else {
					T.toast(getGiftBean.getMsg());
				}
			} else {
				// On failure the message comes from the info object rather than the top-level one.
				T.toast(getGiftBean.getInfo().getMsg());
			}
			break;
		case 2:
			getGiftBean = New.parse(data.getContent(), GetGiftBean.class);
			// 预约成功
			if (getGiftBean.isSuccess()) {
				T.addShare("giftbag_sum");
				T.toast("预约成功");
				tv_get.setText("已预约");
				lv_get.setBackgroundColor(getResources().getColor(
						R.color.btn_gray));
			} else {
				T.toast("您已经预约该礼包");
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 领取点击
		case R.id.lv_get:
			Intent intent = new Intent();
			if (User.getInstance().isLogin()) {
				switch (type) {
				case 1:
					int get_score = User.getInstance().getAccount();
					// Example: a balance of 100 and consume "30" give 70, so the claim is sent;
					// consume "150" gives -50 and shows U币不足. A non-numeric consume makes parseInt
					// throw NumberFormatException.
					int use_score = Integer.parseInt(giftBaginfo.getConsume());
					int sum_score = get_score - use_score;
					if (sum_score >= 0) {
						// 领取
						String uid = User.getInstance().getUid();
						RequestParams params4 = new RequestParams();
						params4.addBodyParameter("op", "getgift");
						params4.addBodyParameter("uid", uid);
						params4.addBodyParameter("giftid", idString);
						params4.addBodyParameter("gtype", "1");
						params4.addBodyParameter("code", T.addKey(uid));
						addRequestPost("http://app.example/index.php?tp=gift", params4, Tag.create(1))
								.request();
					} else {
						T.toast("U币不足");
					}
					break;
				case 2:
				case 3:
					// 设置JPush的Tag
					T.Set_JpushTag(this, giftBaginfo.getGiftname());
					RequestParams params2 = new RequestParams();
					params2.addBodyParameter("op", "attention");
					params2.addBodyParameter("giftid", idString);
					params2.addBodyParameter("uid", User.getInstance()
							.getUid());
					params2.addBodyParameter("type", "2");
					addRequestPost("http://app.example/index.php?tp=gift", params2, Tag.create(2))
							.request();
					break;
				case 4:
					// The shake screen receives the gift id and the name from the intent extra,
					// not from the detail response.
					intent.putExtra("giftid", idString);
					intent.putExtra("giftname", giftnameString);
					intent.setClass(this, ShakeActivity.class);
					startActivity(intent);
					break;
				case 6:
					T.toast("你已经领取了该礼包哦！");
					break;
				case 7:
					T.toast("你已经预约了该礼包，礼包更新了会第一时间悄悄的通知你的哦！");
					break;
				}
			} else {
				// When no one is logged in, the login screen opens whatever the type is, and
				// nothing is requested.
				T.toast("你还没有登录哦！");
				startActivity(new Intent(this, LoginActivity.class));
			}
			break;
		case R.id.tv_weibo:
			Platform.ShareParams sp = new Platform.ShareParams();
			sp.setTitle(getString(R.string.share_title));
			sp.setText(getString(R.string.share_gift01) + giftnameString
					+ getString(R.string.share_gift02)
					+ getString(R.string.share_from_weibo_url));
			sp.setSiteUrl(getString(R.string.share_from_weibo_url));
			sp.setSite(getString(R.string.app_name));
			sp.setImageUrl(giftBaginfo == null ? null : giftBaginfo.getIcon());
			Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
			weibo.share(sp);
			// dh is set by showShare, whose dialog these buttons belong to, so it is dismissed
			// after sharing.
			dh.dismiss();
			break;
		case R.id.tv_weixin:
			Platform.ShareParams sp1 = new Platform.ShareParams();
			sp1.setTitle(getString(R.string.share_title));
			sp1.setText(getString(R.string.share_gift01) + giftnameString
					+ getString(R.string.share_gift02)
					+ getString(R.string.share_from_weixin_url));
			sp1.setSite(getString(R.string.app_name));
			sp1.setUrl(getString(R.string.share_from_weixin_url));
			sp1.setImageUrl(giftBaginfo == null ? null : giftBaginfo.getIcon());
			sp1.setShareType(Platform.SHARE_WEBPAGE);
			Platform weixin = ShareSDK.getPlatform(WechatMoments.NAME);
			weixin.share(sp1);
			dh.dismiss();
			break;
		}
	}

	/* 按钮监听 */
	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}

	@Override
	public void onRightClick(View v) {
		super.onRightClick(v);
		showShare(false, null);
	}

	/**
	 * Builds a bottom dialog whose weibo and weixin items call back into onClick, with tv_cancel
	 * closing it; each call replaces dh with a new DialogHelper.
	 */
	private void showShare(boolean silent, String platform) {
		dh = new DialogHelper(this);
		dh.setCancel(true);
		dh.setGravity(Gravity.BOTTOM);
		dh.setAnimation(R.style.DialogExitAnim);
		dh.setView(R.layout.dialog_share);
		dh.setOnClickClose(R.id.tv_cancel);
		dh.setViewValue(R.id.tv_weibo, this);
		dh.setViewValue(R.id.tv_weixin, this);
		dh.show();
	}
}
