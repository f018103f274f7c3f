/*
 * Lets a logged-in user post a text comment, with an optional photo, to the topic named by the
 * "id" extra. Tapping the image opens a bottom dialog whose camera and gallery rows start other
 * activities. onActivityResult shrinks the chosen picture into one of two fixed files and records
 * which one in imagePath. On submit, the text is either posted alone (tag 1) or the file is
 * uploaded first (tag 0). In that case onResponse then posts the text with the returned image URL
 * as a tag 1 request, and a tag 1 success sets RESULT_OK and closes the screen.
 */
package com.android.yuu1.ui;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.yuu1.App;
import com.android.yuu1.R;
import com.android.yuu1.model.BaseBean;
import com.android.yuu1.model.UploadBean;
import com.android.yuu1.model.User;
import com.android.yuu1.util.DialogHelper;
import com.android.yuu1.util.New;
import com.android.yuu1.util.PictureUtils;
import com.android.yuu1.util.T;
import com.android.yuu1.util.Tag;
import com.lidroid.xutils.http.RequestParams;
import com.makeramen.RoundedImageView;

import java.io.File;
import java.util.Date;
import java.util.Random;

/**
 * 评论图片上传界面
 * 
 */
public class CommentImageActivity extends AsyncActivity implements
		View.OnClickListener {

	/**
	 * Request codes that onActivityResult matches to tell a camera result from a gallery result;
	 * IMAGE_CAPTURE_CROP is not matched there.
	 */
	public final static int IMAGE_SELECT_PHOTO = 0x00110;
	public final static int IMAGE_CAPTURE = 0x00111;
	public final static int IMAGE_CAPTURE_CROP = 0x00112;

	/**
	 * Both paths are built once when the class is initialised, so every instance in the process
	 * writes to the same two files and each new pick overwrites the previous one.
	 */
	public final static String IMG_PATH = App.getApplicationDirectory()
			+ File.separator + new Date().getTime() + ".jpg";
	public final static String PHOTO_IMG_PATH = App.getApplicationDirectory()
			+ File.separator + new Date().getTime() + "photo.jpg";

	private DialogHelper dh;
	private RoundedImageView img;
	private TextView submit;
	private EditText edt_input;
	/**
	 * The camera is told to write its full-size picture to this URI, which is the file at
	 * IMG_PATH.
	 */
	private Uri imageUri = Uri.fromFile(new File(IMG_PATH));
	/**
	 * Empty means no picture has been chosen; otherwise it holds IMG_PATH or PHOTO_IMG_PATH, and
	 * onClick compares it by equality to decide what to send.
	 */
	private String imagePath = "";
	private String qid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_comment_image);
		setLeft(R.drawable.slt_ic_back);
		setTitle("新话题");
		// Sent as "qid" with every post, both the text-only one and the one after an upload.
		qid = getIntent().getStringExtra("id");
		initViews();
	}

	private void initViews() {
		dh = new DialogHelper(this);
		img = find(R.id.iv_img);
		submit = find(R.id.tv_submit);
		edt_input = find(R.id.edt_input);
		img.setOnClickListener(this);
		submit.setOnClickListener(this);
	}

	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_img:
			// Picking a photo requires login; the camera and gallery rows route back into this
			// same onClick because this activity is passed as their listener.
			if (!User.getInstance().isLogin()) {
				startActivity(new Intent(this, LoginActivity.class));
			} else {
				dh.setCancel(true);
				dh.setGravity(Gravity.BOTTOM);
				dh.setAnimation(R.style.DialogExitAnim);
				dh.setView(R.layout.dialog_upload_avatar);
				dh.setOnClickClose(R.id.tv_cancel);
				dh.setViewValue(R.id.tv_camera, this);
				dh.setViewValue(R.id.tv_local, this);
				dh.show();
			}
			break;
		case R.id.tv_camera:
			// Without external storage the camera is not started; the dialog is dismissed in
			// either case.
			if (T.externalStorageExist()) {
				Intent cameraIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				startActivityForResult(cameraIntent, IMAGE_CAPTURE);
			} else {
				T.toast("不存在sd卡");
			}
			dh.dismiss();
			break;
		case R.id.tv_local:
			Intent localIntent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(localIntent, IMAGE_SELECT_PHOTO);
			dh.dismiss();
			break;
		case R.id.tv_submit:
			// Text is required even when a picture is attached.
			if (TextUtils.isEmpty(edt_input.getText().toString())) {
				T.toast("你什么都没说呢，要不随便讲两句？");
				return;
			}
			// If the recorded file no longer exists, neither branch sends anything and the tap has
			// no effect.
			if (imagePath.equals(IMG_PATH)) {
				File file = new File(IMG_PATH);
				if (file != null && file.exists()) {
					sendRequest(file);
				}
			} else if (imagePath.equals(PHOTO_IMG_PATH)) {
				File file = new File(PHOTO_IMG_PATH);
				if (file != null && file.exists()) {
					sendRequest(file);
				}
			} else {
				// No picture chosen, so the text is posted directly as tag 1 and no progress
				// dialog is shown.
				sendRequest();
			}
			break;
		default:
			break;
		}
	}

	private void sendRequest() {
		String content = edt_input.getText().toString();
		RequestParams params = new RequestParams();
		params.addBodyParameter("op", "setp");
		params.addBodyParameter("uid", User.getInstance().getUid());
		params.addBodyParameter("qid", qid);
		params.addBodyParameter("content", content);
		addRequestPost("http://app.gamehub.example/index.php?tp=quan", params, Tag.create(1)).request();
	}

	/**
	 * Uploads only the picture; the text is sent afterwards from onResponse once the server
	 * returns the image URL.
	 */
	private void sendRequest(File file) {
		RequestParams params = new RequestParams();
		// picks one of two upload servers at random
		String url = new Random().nextBoolean() ? "3" : "5";
		params.addBodyParameter("filedata", file);
		// The chosen digit is sent as a field and also placed in the host name, so the field
		// always matches the server that receives it.
		params.addBodyParameter("url", url);
		params.addBodyParameter("uid", User.getInstance().getUid());
		String sendUrl = "http://i" + url + ".upload.example/app/blv_upload.php";
		addRequestPost(sendUrl, params, Tag.create(0)).request();
		// The progress dialog stays up across both requests and is hidden in onResponse on upload
		// failure or after the tag 1 reply.
		DialogHelper.showPbarDialog(CommentImageActivity.this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The camera has already written to IMG_PATH; the picture is reloaded within a 480 by 800
		// bound and saved over itself, then a 90 by 90 copy fills the preview.
		if (requestCode == IMAGE_CAPTURE && resultCode == RESULT_OK) {
			PictureUtils.saveBitmap(
					PictureUtils.getSmallBitmap(IMG_PATH, 480, 800), IMG_PATH);
			imagePath = IMG_PATH;
			img.setImageBitmap(PictureUtils.getSmallBitmap(IMG_PATH, 90, 90));
		}
		if (requestCode == IMAGE_SELECT_PHOTO && resultCode == RESULT_OK) {
			String path = "";
			// Media store URIs with a path beginning "/external" are resolved to a file path
			// through the DATA column; any other URI's path is used as the file path directly.
			if (data.getData().getPath().startsWith("/external")) {
				String[] proj = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(data.getData(),
						proj, null, null, null);
				cursor.moveToFirst();
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				path = cursor.getString(column_index);
				cursor.close();
			} else {
				path = data.getData().getPath();
			}
			// The gallery original is left untouched; a shrunk copy is written to PHOTO_IMG_PATH,
			// and that copy is what gets uploaded.
			PictureUtils.saveBitmap(
					PictureUtils.getSmallBitmap(path, 480, 800), PHOTO_IMG_PATH);
			imagePath = PHOTO_IMG_PATH;
			img.setImageBitmap(PictureUtils
					.getSmallBitmap(PHOTO_IMG_PATH, 90, 90));
		}

	}

	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		Tag tag = data.getTag();
		switch (tag.what) {
		case 0:
			// Tag 0 is the upload reply; on success the comment is posted with the image URL under
			// tag 1 while the progress dialog stays open.
			UploadBean bean = New.parse(data.getContent(), UploadBean.class);
			if (bean.isSuccess()) {
				String content = edt_input.getText().toString();
				RequestParams params = new RequestParams();
				params.addBodyParameter("op", "setp");
				params.addBodyParameter("uid", User.getInstance().getUid());
				params.addBodyParameter("qid", qid);
				params.addBodyParameter("content", content);
				params.addBodyParameter("img", bean.getUrl());
				addRequestPost("http://app.gamehub.example/index.php?tp=quan", params, Tag.create(1)).request();
			} else {
				DialogHelper.hidePbarDialog();
				T.toast(bean.getMsg());
			}
			break;
		case 1:
			// Tag 1 is the post reply from either path; the server message is shown whatever the
			// outcome, and only success returns RESULT_OK and closes.
			BaseBean mBean = New.parse(data.getContent(), BaseBean.class);
			DialogHelper.hidePbarDialog();
			T.toast(mBean.getMsg());
			if (mBean.isSuccess()) {
				setResult(RESULT_OK, null);
				onBackPressed();
			}
			break;

		default:
			break;
		}
	}
}
