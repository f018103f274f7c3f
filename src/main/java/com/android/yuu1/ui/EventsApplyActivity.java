/*
 * Builds and submits an event signup screen, chosen by the first event entry's agtype: types 2, 3
 * and 4 show a form of text and choice fields (plus up to three image slots when isimg is set),
 * and type 5 shows a single-choice vote list. An image slot opens a bottom dialog through
 * createDialog, which records the slot in mark and the target file paths; the camera or gallery
 * result comes back in onActivityResult, is shrunk and shown, then uploaded by sendRequest with
 * mark as the request tag. onResponse stores each returned URL under its slot and lowers the
 * pending-upload counter. Submit is refused while uploads are pending; it posts with tag 1, and
 * that response closes the screen.
 */
package com.android.yuu1.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.yuu1.App;
import com.android.yuu1.R;
import com.android.yuu1.adapter.AbstractSpinerAdapter.IOnItemSelectListener;
import com.android.yuu1.adapter.EventsVoteAdapter;
import com.android.yuu1.model.BaseBean;
import com.android.yuu1.model.EventApplyBean;
import com.android.yuu1.model.EventApplyBean.EventApplyInfo;
import com.android.yuu1.model.EventsBean;
import com.android.yuu1.model.UploadBean;
import com.android.yuu1.model.User;
import com.android.yuu1.util.DialogHelper;
import com.android.yuu1.util.L;
import com.android.yuu1.util.New;
import com.android.yuu1.util.PictureUtils;
import com.android.yuu1.util.T;
import com.android.yuu1.view.MyListView;
import com.android.yuu1.view.SpinerPopWindow;
import com.lidroid.xutils.http.RequestParams;
import com.makeramen.RoundedImageView;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class EventsApplyActivity extends AsyncActivity implements IOnItemSelectListener,OnClickListener {
	private EventApplyBean applyBean;
	private LinearLayout ll_common;
	private LinearLayout ll_common_list;
	private LinearLayout ll_common_imgs;
	private MyListView mListView;
	private TextView submit_btn;
	private EventsVoteAdapter mAdapter;
	private EventsBean eventsBean ;
	/**
	 * Read once when the activity object is constructed, so a later change of user is not seen by
	 * this screen.
	 */
	private String uid = User.getInstance().getUid();
	private String actid ;
	/**
	 * Every form input in layout order; submit walks this list to build the content string, using
	 * each field's tag as its label.
	 */
	private List<EditText> editTexts;
	/**
	 * These two always describe the choice field whose popup was opened last; onItemClick writes
	 * the picked value into them.
	 */
	private EditText mSpEditText;
	private List<String> values;
	private SpinerPopWindow mSpinerPopWindow;
    private RoundedImageView iv_upload_1,iv_upload_2,iv_upload_3;
    /**
     * Set by createDialog for the slot being filled; static, so every instance of this screen
     * shares them.
     */
    public static String IMG_PATH,PHOTO_IMG_PATH;
    public static final int IMAGE_SELECT_PHOTO = 0X110;//调用系统相册
    public static final int IMAGE_CAPTURE = 0X111;//拍照
    public static final int IMAGE_CAPTURE_CROP = 0X112;
    /**
     * Computed once when the class loads: the app directory plus a millisecond timestamp, with
     * createDialog appending the file name directly after the timestamp.
     */
    public static final String PATH = App.getApplicationDirectory() + File.separator + new Date().getTime();
    /**
     * Keyed by the slot's view id as a string, so re-uploading the same slot replaces its URL;
     * holds at most three entries.
     */
    private Map<String,String> imgUrls = New.map();
    /**
     * Uploads started but not yet answered; submit refuses while this is above zero.
     */
    private int uploading = 0;
    private int actType;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_events_apply);
		setTitle("活动报名");
		setLeft(R.drawable.slt_ic_back);
		applyBean = (EventApplyBean) getIntent().getSerializableExtra("EventApplyBean");
		eventsBean = (EventsBean)getIntent().getSerializableExtra("EventsBean");
		actid = getIntent().getStringExtra("actid");
		initViews();
		// Only the first info entry decides the layout; values other than 2 to 5 show neither the
		// form nor the vote list.
		actType = eventsBean.getInfo().get(0).getAgtype();
		if(actType==2||actType==3||actType==4){
			ll_common.setVisibility(View.VISIBLE);
			if(eventsBean.getInfo().get(0).getIsimg()){
			  ll_common_imgs.setVisibility(View.VISIBLE);
			}
			// Created only for the form types, which matches the submit branch that reads it.
			editTexts = New.list();
			setCommonLayout(applyBean.getInfo());
		}else if(actType==5){
			setVoteLayout();
		}
	}
	
	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}
	
	private void initViews(){
		ll_common = find(R.id.layout_common_apply);
		ll_common_list = find(R.id.layout_common_apply_list);
		ll_common_imgs = find(R.id.layout_common_apply_img);
		mListView = find(R.id.lv_vote);
		submit_btn = find(R.id.submit_btn);
		submit_btn.setOnClickListener(this);
		iv_upload_1 = find(R.id.iv_upload_1);
		iv_upload_1.setOnClickListener(this);
		iv_upload_2 = find(R.id.iv_upload_2);
		iv_upload_2.setOnClickListener(this);
		iv_upload_3 = find(R.id.iv_upload_3);
		iv_upload_3.setOnClickListener(this);
	}
	
	private void setVoteLayout(){
		// Each tap stores the chosen tpinfo id and position in the adapter and redraws, so only
		// one row is checked; submit sends the adapter's checkId.
		mAdapter = new EventsVoteAdapter(this,eventsBean.getTpinfo());
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				RadioButton button = (RadioButton)view.findViewById(R.id.rb_vote);
				mAdapter.checkId = eventsBean.getTpinfo().get(position).getId();
				mAdapter.checkPos = position;
				mAdapter.notifyDataSetChanged();
			}
		});
		
	  }
	
	@SuppressLint("InflateParams")
	private void setCommonLayout(List<EventApplyInfo> list){
		View view = null;
		for(EventApplyInfo info : list){
			EditText editText = null;
			if(info.getZdlx()==1){
				view = App.getView(R.layout.item_apply_dialog_single);
				TextView textView = (TextView) view.findViewById(R.id.dialog_tv);
				editText = (EditText) view.findViewById(R.id.dialog_et);
				textView.setText(info.getZdmc());
				editText.setTag(info.getZdmc());
				editTexts.add(editText);
			}else if(info.getZdlx()==2){
				view = App.getView(R.layout.item_apply_dialog_multi);
				TextView textView = (TextView) view.findViewById(R.id.dialog_tv);
				mSpEditText = (EditText) view.findViewById(R.id.dialog_et);
				mSpEditText.setText(info.getValues().get(0));
				textView.setText(info.getZdmc());
				editTexts.add(mSpEditText);
				values = info.getValues();
				mSpEditText.setTag(info.getZdmc());
				// Several choice fields share mSpEditText and values, so the listener rebinds both
				// to the tapped field before showing the popup at the field's width.
				mSpEditText.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mSpEditText = (EditText) v;
						values = info.getValues();
						mSpinerPopWindow = new SpinerPopWindow(EventsApplyActivity.this);
					    mSpinerPopWindow.refreshData(values, 0);
					    mSpinerPopWindow.setItemListener(EventsApplyActivity.this);
						mSpinerPopWindow.setWidth(mSpEditText.getWidth());
				        mSpinerPopWindow.showAsDropDown(mSpEditText);
					}
				});
			}
			ll_common_list.addView(view);
		}
	}

	@Override
	public void onItemClick(int pos) {
		if (pos >= 0 && pos < values.size()){
			mSpEditText.setText(values.get(pos));
		}
	}
	
	private RequestParams params;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_upload_1:
			createDialog(R.id.iv_upload_1);
			break;
		case R.id.iv_upload_2:
			createDialog(R.id.iv_upload_2);
			break;
		case R.id.iv_upload_3:
			createDialog(R.id.iv_upload_3);
			break;
		case R.id.tv_camera:
			if (T.externalStorageExist()) {
				final Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
				// The camera writes the full-size photo to IMG_PATH, which onActivityResult then
				// shrinks in place.
				intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(IMG_PATH)));
				startActivityForResult(intent, IMAGE_CAPTURE);
			} else {
				T.toast("不存在sd卡");
			}
			// Both dialog buttons close the dialog whether or not an activity was started.
			dh.dismiss();
			break;
		case R.id.tv_local:
			final Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, IMAGE_SELECT_PHOTO);
			dh.dismiss();
			break;
		case R.id.submit_btn:
			// Builds "label:value" pairs joined by commas, e.g. fields Name=Ann and Phone=123 give
			// "Name:Ann,Phone:123"; the first empty field stops the loop and blocks submission.
			if(actType==2||actType==3||actType==4){//普通报名表
				StringBuffer edt_sb = new StringBuffer();
				boolean allFilled = true;
				for(int i = 0; i < editTexts.size(); i++){
					if(TextUtils.isEmpty(editTexts.get(i).getText().toString())){
						T.toast("信息未填写完整，请检查后重试！");
						allFilled = false;
						break;
					}
					edt_sb.append(editTexts.get(i).getTag()+":"+editTexts.get(i).getText().toString());
					if(i<editTexts.size()-1){
						edt_sb.append(",");
					}
				}
				if(allFilled){
					// Each URL is followed by a comma and the last one is cut off, e.g. a and b
					// give "a,b," then "a,b"; with no uploads the urls parameter is left out.
					StringBuffer url_sb = new StringBuffer();
					for(String url : imgUrls.values()){
						url_sb.append(url+",");
					}
					if(uploading>0){
						T.toast("图片正在上传，亲再等等！");
					}else{
						params = new RequestParams();
						if(!TextUtils.isEmpty(url_sb)){
							String urls = url_sb.substring(0, url_sb.length()-1);
							params.addBodyParameter("urls", urls);
						}
						params.addBodyParameter("op", "subact");
						params.addBodyParameter("actid", actid);
						params.addBodyParameter("uid", uid);
						params.addBodyParameter("code", T.addKey(uid));
						params.addBodyParameter("content", edt_sb.toString());
						// Tag 1 routes the reply to the submission branch of onResponse.
						addRequestPost("http://app.example/index.php?tp=actinfo", params, 1).request();
						DialogHelper.showPbarDialog(EventsApplyActivity.this);
					}
					
				}
			}else if(actType==5){//投票活动
				// Voting requires a row to have been tapped, because checkId is only set by the
				// list's click listener.
				if(!TextUtils.isEmpty(mAdapter.checkId)){
					params = new RequestParams();
					params.addBodyParameter("op", "vote");
					params.addBodyParameter("actid", actid);
					params.addBodyParameter("uid", uid);
					params.addBodyParameter("code", T.addKey(uid));
					params.addBodyParameter("tpid", mAdapter.checkId);
					addRequestPost("http://app.example/index.php?tp=actinfo", params, 1).request();
					DialogHelper.showPbarDialog(EventsApplyActivity.this);
				}else{
					T.toast("您还没选择任何一项信息");
				}
			}
			break;
		default:
			break;
		}
	}
	
	private DialogHelper dh ;
	/**
	 * Remembers which slot the dialog was opened for; onActivityResult picks the image view by it
	 * and sendRequest uses it as the upload tag.
	 */
	private int mark ;

	/**
	 * For slot id X, IMG_PATH becomes PATH+"events"+X+".jpg" for the camera and PHOTO_IMG_PATH
	 * becomes PATH+"events_phone"+X+".jpg" for the shrunk gallery copy.
	 */
	public void createDialog(int mark) {
		PHOTO_IMG_PATH = PATH + "events_phone"+mark+".jpg";
        IMG_PATH = PATH + "events"+mark+".jpg";
		this.mark = mark;
		dh = new DialogHelper(this, R.style.transparentDialog);
		dh.setCancel(true);
		dh.setGravity(Gravity.BOTTOM);
		dh.setAnimation(R.style.DialogExitAnim);
		dh.setView(R.layout.dialog_upload_avatar);
		dh.setOnClickClose(R.id.tv_cancel);
		dh.setViewValue(R.id.tv_camera, this);
		dh.setViewValue(R.id.tv_local, this);
		dh.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		RoundedImageView iv_img = null;
		switch (mark) {
		case R.id.iv_upload_1:
			iv_img = iv_upload_1;
			break;
		case R.id.iv_upload_2:
			iv_img = iv_upload_2;
			break;
		case R.id.iv_upload_3:
			iv_img = iv_upload_3;
			break;

		default:
			break;
		}
		File file = null;
		if (requestCode == IMAGE_CAPTURE && resultCode == RESULT_OK) {
			//对图片进行大小压缩
			PictureUtils.saveBitmap(PictureUtils.getSmallBitmap(IMG_PATH, 480, 800), IMG_PATH);
			//加载并显示图片
			iv_img.setImageBitmap(PictureUtils.getSmallBitmap(IMG_PATH, 90, 90));
		      file = new File(IMG_PATH);
		}
		if (requestCode == IMAGE_SELECT_PHOTO && resultCode == RESULT_OK) {
			String path;
			if (data.getData().getPath().startsWith("/external")) {
				String[] proj = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(data.getData(), proj, null, null, null);
				cursor.moveToFirst();
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				path = cursor.getString(column_index);
				cursor.close();
			} else {
				path = data.getData().getPath();
			}
			PictureUtils.saveBitmap(PictureUtils.getSmallBitmap(path, 480, 800), PHOTO_IMG_PATH);
			file = new File(path);
			iv_img.setImageBitmap(PictureUtils.getSmallBitmap(PHOTO_IMG_PATH, 90, 90));
		}
		// The counter goes up only when an upload was actually started, keeping it paired with the
		// decrement in onResponse.
		if (file!=null&&file.exists()) {
			sendRequest(file);
			uploading ++  ;
		}
	}
	
	@Override
	public void onResponse(IAsync.ResponseData data) {
		int tag = data.getTag();
		switch (tag) {
		case 1:
			BaseBean baseBean = New.parse(data.getContent(), BaseBean.class);
			DialogHelper.hidePbarDialog();
			if(baseBean.isSuccess()){
				T.addShare("events_sum");
				setResult(EventsDetailsActivity.EVENTS_RESULT_CODE);
				App.isUserReplace = true;
			}
			T.toast(baseBean.getMsg());
			onBackPressed();
			break;
		case R.id.iv_upload_1:
		case R.id.iv_upload_2:
		case R.id.iv_upload_3:
			UploadBean bean = New.parse(data.getContent(), UploadBean.class);
			if(bean.isSuccess()){
				imgUrls.put(tag+"", bean.getUrl());
				T.toast("上传图片成功");
			}else{
				T.toast("上传图片失败");
			}
			L.e("imgUrls"+imgUrls.toString());
			uploading -- ;
			if(uploading<0){
				uploading = 0;
			}
			break;
		default:
			break;
		}
		// The base class sees the response only after this class has handled it.
		super.onResponse(data);
	}
	
	/**
	 * 提交本地图片
	 * 
	 * @param file
	 */
	@SuppressLint("DefaultLocale")
	private void sendRequest(File file) {
		RequestParams params = new RequestParams();
		String server;
		Random r = new Random();
		if (r.nextBoolean())
			server = "3";
		else
			server = "5";
		params.addBodyParameter("filedata", file);
		params.addBodyParameter("url", server);
		params.addBodyParameter("uid", User.getInstance().getUid());
		String url = "http://i" + server + ".upload.example/app/blv_upload.php";
		addRequestPost(url, params, mark, false).request();
	}
	
}
