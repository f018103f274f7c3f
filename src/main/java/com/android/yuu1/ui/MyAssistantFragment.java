/*
 * Shows the signed-in user's account summary and lets them change their avatar. initUserView
 * either blanks the panel for a guest or posts an info request tagged USER_INFO, and the reply in
 * onResponse fills the counters and replaces the stored User bean. Changing the avatar is a chain
 * of steps. The bottom dialog starts the camera or gallery, and onActivityResult sends either
 * image to a crop screen. The cropped bitmap is saved to AVATAR_PATH and uploaded under tag 0, and
 * that reply triggers a second post tagged UPLOAD_AVATAR that records the returned URL in the user
 * profile.
 */
package com.android.yuu1.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.yuu1.App;
import com.android.yuu1.R;
import com.android.yuu1.database.DatabaseHelper;
import com.android.yuu1.model.BaseBean;
import com.android.yuu1.model.DownloadModel;
import com.android.yuu1.model.UploadBean;
import com.android.yuu1.model.User;
import com.android.yuu1.model.UserBean;
import com.android.yuu1.util.DialogHelper;
import com.android.yuu1.util.L;
import com.android.yuu1.util.New;
import com.android.yuu1.util.PictureUtils;
import com.android.yuu1.util.T;
import com.android.yuu1.util.Tag;
import com.android.yuu1.util.ViewHelper;
import com.lidroid.xutils.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Random;

public class MyAssistantFragment extends AsyncFragment implements
		View.OnClickListener {
	/**
	 * The cropped avatar is written here before upload. The upload sends this file, and a
	 * successful UPLOAD_AVATAR reply shows the picture from it.
	 */
	public static final String AVATAR_PATH = App.getApplicationDirectory()
			+ File.separator + "avatar.png";
	/**
	 * Camera output target, reached through imageUri; the crop screen reads the photo back from
	 * here.
	 */
	public static final String AVATAR_TEMP_PATH = App.getApplicationDirectory()
			+ File.separator + "avatar_temp.png";
	/**
	 * Same value as Activity.RESULT_OK, compared against resultCode in onActivityResult.
	 */
	public static final int RESULT_OK = -1;
	/**
	 * Request codes 4, 5 and 8 come back through onActivityResult. UPLOAD_AVATAR and USER_INFO are
	 * tag values matched in onResponse instead, beside the literal 0 tag used for the file upload.
	 */
	public static final int IMAGE_SELECT_PHOTO = 4;
	public static final int IMAGE_CAPTURE = 5;
	public static final int IMAGE_CAPTURE_CROP = 8;
	public static final int UPLOAD_AVATAR = 9;
	public static final int USER_INFO = 1;
	/**
	 * Set when the avatar dialog opens. The first onResume after that skips initUserView and
	 * clears the flag; later resumes reload as usual.
	 */
	private boolean hasResume = false;
	private TextView tv_mygame, tv_mygift, tv_mygoods, tv_myhd, tv_mymsg,
			tv_signin;
	private TextView dot_sc, dot_ac, dot_gf, dot_gm;
	public UserBean userbean;
	private TextView tv_avast_oval;
	private DialogHelper dh;
	private TextView tv_name, tv_address, tv_goods_pwd, tv_gold, tv_login;
	private LinearLayout ll_not_login;
	private RelativeLayout rl_avatar, rl_login, rl_account_game,
			rl_account_gift, rl_account_expiry, rl_account_event,
			rl_account_daily_register, rl_account_message_center,
			rl_account_receipt_info, rl_account_exchange_pwd;
	private ImageButton ib_account_detail;
	private ImageView riv_avatar;
	private Context mContext;
	private Activity mActivity;
	private RequestParams params;
	/**
	 * Filled only on the logged-in path of initUserView and reused for the headpic post. The
	 * avatar dialog only opens for logged-in users.
	 */
	private String uid;
	private View mView;
	/**
	 * File URI of AVATAR_TEMP_PATH, handed to the camera as EXTRA_OUTPUT and then to cropImage.
	 */
	private Uri imageUri = Uri.fromFile(new File(AVATAR_TEMP_PATH));

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.act_my_assistant, container, false);
		// Both fields point at the static MainActivity instance rather than getActivity(); every
		// Intent and the dialog are built from them.
		mContext = MainActivity.mInstance;
		mActivity = MainActivity.mInstance;
		return mView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setRight(R.drawable.slt_ic_settings);
		setTitle("我的助手");
		initViews();
	}

	/**
	 * For a logged-in user this only sends the request and shows a progress bar; the USER_INFO
	 * branch of onResponse fills the panel later. For a guest it resets every counter and label,
	 * since an earlier login may have filled them.
	 */
	public void initUserView() {
		if (User.getInstance().isLogin()) {
			uid = User.getInstance().getUid();
			params = new RequestParams();
			params.addBodyParameter("op", "info");
			params.addBodyParameter("uid", uid);
			// Tag USER_INFO routes the reply to the matching branch of onResponse.
			addRequestPost("http://app.gamehub.example/index.php?tp=userinfo", params,
					Tag.create(USER_INFO), true).request();
			tv_login.setVisibility(View.GONE);
			showPbar();
		} else {
			ll_not_login.setVisibility(View.VISIBLE);
			rl_login.setVisibility(View.GONE);
			tv_login.setVisibility(View.VISIBLE);
			// Switches to the guest ring. initViews and a successful USER_INFO reply set the
			// logged-in ring.
			tv_avast_oval
					.setBackgroundResource(R.drawable.shape_oval_avatar_not_login);
			riv_avatar.setImageResource(R.drawable.pic_default_avatar);
			tv_mygame.setText("0");
			tv_mygift.setText("0");
			tv_mygoods.setText("0");
			tv_myhd.setText("0");
			tv_mymsg.setVisibility(View.INVISIBLE);
			tv_address.setText("");
			tv_goods_pwd.setText("");
			tv_signin.setText("");
		}
	}

	@Override
	public void onRightClick(View v) {
		super.onRightClick(v);
		startActivity(new Intent(mContext, SettingsActivity.class));
	}

	private void initViews() {
		rl_avatar = (RelativeLayout) mView.findViewById(R.id.rl_avatar);
		ll_not_login = (LinearLayout) mView.findViewById(R.id.ll_not_login);
		tv_name = (TextView) mView.findViewById(R.id.tv_name);
		tv_gold = (TextView) mView.findViewById(R.id.tv_gold);
		tv_mygame = (TextView) mView.findViewById(R.id.tv_mygame);
		tv_mygift = (TextView) mView.findViewById(R.id.tv_mygift);
		tv_mygoods = (TextView) mView.findViewById(R.id.tv_mygoods);
		tv_myhd = (TextView) mView.findViewById(R.id.tv_myhd);
		tv_mymsg = (TextView) mView.findViewById(R.id.tv_mymsg);
		rl_login = (RelativeLayout) mView.findViewById(R.id.rl_login);

		rl_account_game = (RelativeLayout) mView
				.findViewById(R.id.rl_account_game);
		rl_account_gift = (RelativeLayout) mView
				.findViewById(R.id.rl_account_gift);
		rl_account_expiry = (RelativeLayout) mView
				.findViewById(R.id.rl_account_expiry);
		rl_account_event = (RelativeLayout) mView
				.findViewById(R.id.rl_account_event);
		rl_account_daily_register = (RelativeLayout) mView
				.findViewById(R.id.rl_account_daily_register);
		rl_account_message_center = (RelativeLayout) mView
				.findViewById(R.id.rl_account_message_center);
		rl_account_receipt_info = (RelativeLayout) mView
				.findViewById(R.id.rl_account_receipt_info);
		rl_account_exchange_pwd = (RelativeLayout) mView
				.findViewById(R.id.rl_account_exchange_pwd);

		tv_signin = (TextView) mView.findViewById(R.id.tv_signin);
		tv_mymsg = (TextView) mView.findViewById(R.id.tv_mymsg);
		tv_address = (TextView) mView.findViewById(R.id.tv_address);
		tv_goods_pwd = (TextView) mView.findViewById(R.id.tv_goods_pwd);
		ib_account_detail = (ImageButton) mView
				.findViewById(R.id.ib_account_detail);
		// Starts with the logged-in ring; initUserView replaces it for guests once the first
		// resume runs.
		tv_avast_oval = find(R.id.tv_avast_oval);
		tv_avast_oval.setBackgroundResource(R.drawable.shape_oval_avatar_login);
		riv_avatar = find(R.id.riv_avatar);
		tv_login = find(R.id.tv_login);

		// Every row shares this fragment's onClick, which dispatches on the view id.
		rl_avatar.setOnClickListener(this);
		rl_login.setOnClickListener(this);
		tv_login.setOnClickListener(this);
		rl_account_game.setOnClickListener(this);
		rl_account_gift.setOnClickListener(this);
		rl_account_expiry.setOnClickListener(this);
		rl_account_event.setOnClickListener(this);
		rl_account_daily_register.setOnClickListener(this);
		rl_account_message_center.setOnClickListener(this);
		rl_account_receipt_info.setOnClickListener(this);
		rl_account_exchange_pwd.setOnClickListener(this);
		ib_account_detail.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Skips one reload after the avatar dialog opened, so returning from the picker does not
		// resend the info request while the avatar chain is running.
		if (hasResume) {
			hasResume = false;
		} else {
			initUserView();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// A fragment toggled by hide and show does not pass through onResume, so a fragment that
		// becomes visible again refreshes here.
		if (!hidden) {
			initUserView();
		}
	}

	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		Tag tag = data.getTag();
		switch (tag.what) {
		// Second upload step: the server accepted the headpic URL carried in tag.obj. The URL goes
		// into the cached user bean, User.putUserBean persists it, and the local copy at
		// AVATAR_PATH is shown.
		case UPLOAD_AVATAR:
			BaseBean bean = New.parse(data.getContent(), BaseBean.class);
			if (bean.isSuccess()) {
				T.toast("上传头像成功!");
				User.mBean.getInfo().setAvatar(String.valueOf(tag.obj));
				User.putUserBean();
				riv_avatar.setImageBitmap(PictureUtils
						.getSmallBitmap(AVATAR_PATH));
			} else {
				T.toast(bean.getMsg());
			}
			break;
		case USER_INFO:
			UserBean userbean = New.parse(data.getContent(), UserBean.class);
			// Hidden before the success check, so a failed reply also removes the progress bar.
			hidePbar();
			if (userbean.isSuccess()) {
				UserBean.UserInfo info = userbean.getInfo();
				ll_not_login.setVisibility(View.GONE);
				rl_login.setVisibility(View.VISIBLE);
				tv_avast_oval.setBackgroundResource(R.drawable.shape_oval_avatar_login);
				tv_login.setVisibility(View.GONE);
				tv_name.setText(info.getNickname());
				tv_gold.setText(info.getAccount() + "");
				// The game count is the number of locally stored DownloadModel rows, not a value
				// from the server.
				tv_mygame.setText(DatabaseHelper.findAll(DownloadModel.class).size() + "");
				tv_mygift.setText(info.getMygift());
				tv_mygoods.setText(info.getMygoods());
				tv_myhd.setText(info.getMyhd());
				tv_mymsg.setText(info.getMymsg());
				// The message badge shows only when the count string is not "0"; for example "3"
				// shows it and "0" hides it.
				if (!info.getMymsg().equals("0")) {
					tv_mymsg.setVisibility(View.VISIBLE);
				} else {
					tv_mymsg.setVisibility(View.INVISIBLE);
				}
				// The address, exchange password and sign-in labels are only ever set here, never
				// cleared; the guest branch of initUserView blanks them.
				if (!TextUtils.isEmpty(info.getAddress())) {
					tv_address.setText("已设置");
				}
				if (!TextUtils.isEmpty(info.getGoods_pwd())) {
					tv_goods_pwd.setText("已设置");
				}
				if (info.getSignin().equals("disabled")) {
					tv_signin.setText("已签到");
				}
				// Carries the auto-login choice over from the current bean before User.init
				// replaces that bean with the fresh reply.
				userbean.setAutoLogin(User.mBean.isAutoLogin());
				User.init(userbean);
				if (!TextUtils.isEmpty(userbean.getInfo().getAvatar())) {
					ViewHelper.display(riv_avatar, userbean.getInfo()
							.getAvatar());
				} else {
					riv_avatar
							.setImageResource(R.drawable.pic_default_avatar);
				}
			}
			break;
		case 0:
			// First upload step: the file host replies with the stored image URL. That URL is
			// posted as headpic for uid and attached to the UPLOAD_AVATAR tag, so the next branch
			// can save it.
			L.e("data.getContent()" + data.getContent());
			UploadBean uploadbean = New.parse(data.getContent(),
					UploadBean.class);
			if (uploadbean.isSuccess()) {
				params = new RequestParams();
				params.addBodyParameter("op", "headpic");
				params.addBodyParameter("uid", uid);
				params.addBodyParameter("url", uploadbean.getUrl());
				addRequestPost("http://app.gamehub.example/index.php?tp=userinfo",
						params, Tag.create(UPLOAD_AVATAR, uploadbean.getUrl()),
						false).request();
			} else {
				T.toast(uploadbean.getMsg());
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_avatar:
			// Guests are sent to login instead of the picker, which ensures uid has been set
			// before any headpic post.
			if (!User.getInstance().isLogin()) {
				startActivity(new Intent(mContext, LoginActivity.class));
			} else {
				if (mActivity.isFinishing())
					return;
				dh = new DialogHelper(mContext);
				dh.setCancel(true);
				dh.setGravity(Gravity.BOTTOM);
				dh.setAnimation(R.style.DialogExitAnim);
				dh.setView(R.layout.dialog_upload_avatar);
				dh.setOnClickClose(R.id.tv_cancel);
				dh.setViewValue(R.id.tv_camera, this);
				dh.setViewValue(R.id.tv_local, this);
				dh.show();
				// Makes the next onResume skip its reload.
				hasResume = true;
			}
			break;
		case R.id.rl_login:
			startActivity(new Intent(mContext, AccountDetailActivity.class));
			break;
		case R.id.ib_account_detail:
			startActivity(new Intent(mContext, AccountDetailActivity.class));
			break;
		case R.id.tv_login:
			startActivity(new Intent(mContext, LoginActivity.class));
			break;
		case R.id.rl_account_game:
			if (User.getInstance().isLogin()) {
				startActivity(new Intent(mContext, MyGameActivity.class));
			} else {
				startActivity(new Intent(mContext, LoginActivity.class));
			}
			break;
		case R.id.rl_account_gift:
			if (User.getInstance().isLogin()) {
				startActivity(new Intent(mContext, MyGiftBagActivity.class));
			} else {
				startActivity(new Intent(mContext, LoginActivity.class));
			}
			break;
		case R.id.rl_account_expiry:
			if (User.getInstance().isLogin()) {
				startActivity(new Intent(mContext, MyExpiryActivity.class));
			} else {
				startActivity(new Intent(mContext, LoginActivity.class));
			}
			break;
		case R.id.rl_account_event:
			if (User.getInstance().isLogin()) {
				startActivity(new Intent(mContext, MyEventsActivity.class));
			} else {
				startActivity(new Intent(mContext, LoginActivity.class));
			}
			break;
		case R.id.rl_account_daily_register:
			if (User.getInstance().isLogin()) {
				startActivity(new Intent(mContext, CheckInActivity.class));
			} else {
				startActivity(new Intent(mContext, LoginActivity.class));
			}
			break;
		case R.id.rl_account_message_center:
			if (User.getInstance().isLogin()) {
				startActivity(new Intent(mContext, MyMessageActivity.class));
			} else {
				startActivity(new Intent(mContext, LoginActivity.class));
			}
			break;
		case R.id.rl_account_receipt_info:
			if (User.getInstance().isLogin()) {
				startActivity(new Intent(mContext, ReceiptInfoActivity.class));
			} else {
				T.toast("登录后才能填写收货信息哦");
				startActivity(new Intent(mContext, LoginActivity.class));
			}
			break;
		// If an exchange password is already saved, opens the success screen with isExPwd true
		// instead of the setup screen.
		case R.id.rl_account_exchange_pwd:
			if (User.getInstance().isLogin()) {
				if (TextUtils.isEmpty(User.getInstance().getGoods_pwd())) {
					startActivity(new Intent(mContext, ExchangePwdActivity.class));
				} else {
					Intent intent = new Intent();
					intent.setClass(mContext, ExPwdSuccessActivity.class);
					intent.putExtra("isExPwd", true);
					startActivity(intent);
				}
			} else {
				T.toast("登录后才能填写兑换密码哦");
				startActivity(new Intent(mContext, LoginActivity.class));
			}
			break;
		case R.id.tv_camera:
			// The camera writes to imageUri in the app directory, so this branch requires external
			// storage; the gallery branch has no such check.
			if (T.externalStorageExist()) {
				Intent intent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				startActivityForResult(intent, IMAGE_CAPTURE);
			} else {
				T.toast("不存在sd卡");
			}
			// dh is non-null here because tv_camera and tv_local exist only in the dialog built by
			// the rl_avatar branch.
			dh.dismiss();
			break;
		case R.id.tv_local:
			Intent intent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, IMAGE_SELECT_PHOTO);
			dh.dismiss();
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The three checks use distinct request codes, so at most one runs per result. Both image
		// sources end in cropImage with IMAGE_CAPTURE_CROP, whose result returns to the third
		// check.
		if (requestCode == IMAGE_CAPTURE && resultCode == RESULT_OK) {
			int width = getResources().getDimensionPixelOffset(
					R.dimen.avatar_width);
			int height = getResources().getDimensionPixelOffset(
					R.dimen.avatar_height);
			// EXTRA_OUTPUT made the camera write to imageUri, so the photo is read from there
			// rather than from data.
			cropImage(imageUri, width, height, IMAGE_CAPTURE_CROP);
		}
		if (requestCode == IMAGE_SELECT_PHOTO && resultCode == RESULT_OK) {
			String path;
			// Media-store URIs have to be resolved to a file path first
			if (data.getData().getPath().startsWith("/external")) {
				String[] proj = { MediaStore.Images.Media.DATA };
				Cursor cursor = mContext.getContentResolver().query(
						data.getData(), proj, null, null, null);
				cursor.moveToFirst();
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				path = cursor.getString(column_index);
				cursor.close();
			} else {
				path = data.getData().getPath();
			}
			int width = getResources().getDimensionPixelOffset(
					R.dimen.avatar_width);
			int height = getResources().getDimensionPixelOffset(
					R.dimen.avatar_height);
			// The resolved path is wrapped as a file URI for the crop screen.
			Uri uri = Uri.fromFile(new File(path));
			cropImage(uri, width, height, IMAGE_CAPTURE_CROP);
		}
		if (requestCode == IMAGE_CAPTURE_CROP && resultCode == RESULT_OK) {
			Bundle extras = data.getExtras();
			if (extras != null) {
				// The bitmap arrives inline because cropImage sets return-data.
				Bitmap bitmap = extras.getParcelable("data");
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 75, stream);
				// Integer division by 1024 means only encodings of 103,424 bytes or more are
				// refused. For example, 102,400 bytes gives 100 and passes, while 103,424 gives
				// 101 and is rejected.
				if (stream.size() / 1024 > 100) {
					T.toast("图片过大!");
				} else {
					riv_avatar.setImageBitmap(bitmap);
					// Saved before upload because the request sends the file at AVATAR_PATH, not
					// the bitmap itself.
					PictureUtils.saveBitmap(bitmap, AVATAR_PATH);
					// Pick one of the two upload servers at random
					String url;
					if (new Random().nextBoolean()) {
						url = "3";
					} else {
						url = "5";
					}
					RequestParams params = new RequestParams();
					// The same random choice is sent as the url parameter and also selects the
					// upload host name below.
					params.addBodyParameter("filedata", new File(AVATAR_PATH));
					params.addBodyParameter("url", url);
					params.addBodyParameter("uid", User.getInstance().getUid());
					String upload_url = "http://i" + url
							+ ".upload-host.example/app/blv_upload.php";
					// Tag 0 routes the host's reply to the first upload step in onResponse.
					addRequestPost(upload_url, params, Tag.create(0), false).request();
				}
			}
		}
	}

	/**
	 * Asks the activity handling com.android.camera.action.CROP for a 1:1 cut, scaled to outputX
	 * by outputY as PNG. The result is returned inline in the extras and arrives in
	 * onActivityResult under requestCode.
	 */
	public void cropImage(Uri uri, int outputX, int outputY, int requestCode) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("outputFormat", "PNG");
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, requestCode);
	}
}
