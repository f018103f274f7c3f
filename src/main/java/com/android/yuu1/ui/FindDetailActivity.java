/*
 * Shows one circle: a header with its icon, name, owner name, member count and join button, above
 * a pull-to-refresh list of posts that loads page by page. All server calls are POSTs to one
 * endpoint, chosen by the "op" body parameter and tagged with Tag.create(what), and onResponse
 * dispatches on tag.what: 0 checks membership, 1 joins, 2 loads a list page, 3 likes a post, 4
 * records the collect, and 5 fetches the circle when no GodInfo extra was passed. initHeadView and
 * then initViews run either in onCreate or after the case-5 response, so info is set before any
 * list request reads info.getId(). Pages accumulate in mGodDetailBean and are flattened into mData
 * maps, which QuickAdapter binds through setViewValue. The isGod flag adds omega=1 to list
 * requests and selects which like map the rows read.
 */
package com.android.yuu1.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.yuu1.App;
import com.android.yuu1.R;
import com.android.yuu1.adapter.QuickAdapter;
import com.android.yuu1.model.BaseBean;
import com.android.yuu1.model.GodBean;
import com.android.yuu1.model.GodDetailBean;
import com.android.yuu1.model.GodDetailBean.GodDetailInfo;
import com.android.yuu1.model.User;
import com.android.yuu1.ui.IAsync.ResponseData;
import com.android.yuu1.util.DataController;
import com.android.yuu1.util.DialogHelper;
import com.android.yuu1.util.New;
import com.android.yuu1.util.OnClickListenerWithTag;
import com.android.yuu1.util.Request;
import com.android.yuu1.util.SharedPreferencesHelper;
import com.android.yuu1.util.T;
import com.android.yuu1.util.Tag;
import com.android.yuu1.util.ViewHelper;
import com.android.yuu1.view.pullrefresh.PullToRefreshBase;
import com.android.yuu1.view.pullrefresh.PullToRefreshBase.OnRefreshListener;
import com.android.yuu1.view.pullrefresh.PullToRefreshListView;
import com.lidroid.xutils.http.RequestParams;

import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class FindDetailActivity extends AsyncActivity implements QuickAdapter.ViewBinder,OnClickListener {
	private PullToRefreshListView mPullListView;
	private QuickAdapter mAdapter;
	private GodDetailBean mGodDetailBean;
	private List<Map<String, Object>> mData;
	private TextView bottom_tv;
	private ListView mListView;
	/**
	 * Set only by the tag 0 and tag 1 responses, so it stays false while logged out, and posting
	 * from bottom_tv is refused until a check or join succeeds.
	 */
	private boolean isJoin=false;
	/**
	 * Shared by the reply and comment screens; onActivityResult matches on it to reload the list.
	 */
	private int requestCode = 291;
	/**
	 * Row positions already liked in all-posts mode (isSelected) and in owner-only mode
	 * (gisSelected); a non-null entry disables that row's like view.
	 */
	public Map<Integer, Boolean> isSelected = New.map();
	public Map<Integer, Boolean> gisSelected = New.map();
	private boolean isGod=false;
	private String qid;
	private ImageView icon;
	private TextView name;
	private TextView username;
	private TextView sum;
	private TextView join;
	private GodBean.GodInfo info;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_find_detail);
		setTitle("大神圈");
		setLeft(R.drawable.slt_ic_back);
		setRight("只看大神");
		setRight(R.drawable.shape_finddetail_btn);
		setRightTextColor(getResources().getColor(R.color.theme_red));
		qid=getIntent().getStringExtra("qid");
		 info=(GodBean.GodInfo) getIntent().getExtras().get("GodInfo");
		 // With no GodInfo extra, the circle is fetched by qid as tag 5, and the header and list
		 // are built in the case-5 branch instead.
		 if(info==null){
			 RequestParams params = new RequestParams();
				params.addBodyParameter("op", "oneinfo");
				params.addBodyParameter("qid", qid);
				addRequestPost("http://api.example/index.php?tp=quan", params, Tag.create(5)).request();
		 }
		 else{
			 initHeadView(info);
			 initViews();
		 }

	}

	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}

	@Override
	public void onRightClick(View v) {
		super.onRightClick(v);

		// The right label always names the mode the next tap switches to, not the current one.
		isGod=!isGod;
		if(!isGod){
			setRight("只看大神");
		}
		else{
			setRight("查看全部");
		}
		// Without a GodInfo extra the list comes with the circle info; its first load follows isGod.
		if (mPullListView != null) {
			mPullListView.doPullRefreshing(true, 0);
		}
	}

	@Override
	public void onUserChanged(User user) {
		super.onUserChanged(user);
		// Rerunning the header setup repeats the membership check with the new user's uid.
		initHeadView(info);

	}
	private void initHeadView(GodBean.GodInfo info) {
		// The guide dialog appears only while the flag is true; removing the key makes later reads
		// return the default false, so it shows once.
		boolean isFirst=SharedPreferencesHelper.getBoolean("isFirst_FindDetail", false);
		if(isFirst){
			new DialogHelper(FindDetailActivity.this,R.layout.dlg_explore_guide,true);
			SharedPreferencesHelper.remove("isFirst_FindDetail");
		}
		icon = find(R.id.iv_icon);
		name= find(R.id.tv_name);
		username= find(R.id.tv_username);
		sum= find(R.id.tv_count);
		join= find(R.id.tv_join);
		ViewHelper.display(icon, info.getIcon());

		User user=User.getInstance();

		// The membership check (tag 0) needs a uid, so it runs only when logged in; otherwise the
		// join button is simply shown.
		if(user.isLogin())
		{RequestParams params = new RequestParams();
			params.addBodyParameter("op", "checkquan");
			params.addBodyParameter("qid", info.getId());
			params.addBodyParameter("uid", user.getUid());
			addRequestPost("http://api.example/index.php?tp=quan", params, Tag.create(0)).request();
		}
		else
		{
			join.setVisibility(View.VISIBLE);
		}

		name.setText(info.getQname());
		username.setText(info.getGodname());
		sum.setText(info.getMcount()+"名成员");
		icon.setOnClickListener(this);
		join.setOnClickListener(this);



	}

	private void initViews() {
		mPullListView = find(R.id.ptr_list);
		// Scroll loading starts enabled; after each page, case 2 resets it from T.isLoadMore.
		mPullListView.setScrollLoadEnabled(true);
		mPullListView.setPullRefreshEnabled(true);
		bottom_tv= find(R.id.bottom_tv);
		mListView = mPullListView.getRefreshableView();
		mListView.setDivider(null);
		mListView.setDividerHeight(T.dip2px(5));
		mListView.setPadding(0, T.dip2px(10), 0, 0);

		mListView.setFadingEdgeLength(0);
		mListView.setFastScrollEnabled(true);
		mListView.setSelector(R.drawable.transparent);

		mData = New.list();
		// Keys and view ids pair by index, so the first six keys fill the six text and image
		// views; the four empty keys pair with views that have no map value, and setViewValue
		// handles v_reply, v_like and iv_72g.
		mAdapter = new QuickAdapter(this, mData, R.layout.item_findetail,
				new String[] {  "icon","username", "content", "time", "like_sum", "comment_sum","","","","" },
				new int[] { R.id.iv_img, R.id.tv_name, R.id.tv_content, R.id.tv_date, R.id.tv_like,
						R.id.tv_reply ,R.id.v_reply,R.id.v_like,R.id.iv_72g,R.id.bottom_layout});
		mListView.setAdapter(mAdapter);
		// A pull down reloads the first page through performRequest; a pull up asks for the next
		// page.
		mPullListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				performRequest();

			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {


				// arg1 REQUEST_LOAD_MORE marks a load-more request
				Tag tag = Tag.create(2, REQUEST_LOAD_MORE);
				// Same op and omega choice as performRequest, but DataController.buildLoadMoreUrl
				// adds paging data taken from the pages held in mGodDetailBean.
				if(isGod){
					RequestParams params = new RequestParams();
					params.addBodyParameter("op", "con");
					params.addBodyParameter("qid", info.getId());
					params.addBodyParameter("omega", "1");
					addRequestPost("http://api.example/index.php?tp=quan",
							DataController.buildLoadMoreUrl(params,mGodDetailBean, User.getInstance().isLogin()), tag,
							User.getInstance().isLogin()).request();
				}
				else{
					RequestParams params = new RequestParams();
					params.addBodyParameter("op", "con");
					params.addBodyParameter("qid", info.getId());
					addRequestPost("http://api.example/index.php?tp=quan",
							DataController.buildLoadMoreUrl(params,mGodDetailBean, User.getInstance().isLogin()), tag,
							User.getInstance().isLogin()).request();
				}

			}
		});

		bottom_tv.setOnClickListener(this);
		mAdapter.setViewBinder(this);

		// Triggers onPullDownToRefresh after 500 ms, which issues the first page request.
		mPullListView.doPullRefreshing(true, 500);
	}

	private void performRequest() {
		// No arg1 is set here, so case 2 treats the response as a fresh first page and replaces
		// mGodDetailBean.
		Tag tag = Tag.create(2);
		if(isGod){
			RequestParams params = new RequestParams();
			params.addBodyParameter("op", "con");
			params.addBodyParameter("qid", info.getId());
			params.addBodyParameter("omega", "1");
			addRequestPost("http://api.example/index.php?tp=quan", params, tag).request();
		}
		else{
			RequestParams params = new RequestParams();
			params.addBodyParameter("op", "con");
			params.addBodyParameter("qid", info.getId());
			addRequestPost("http://api.example/index.php?tp=quan", params, tag).request();
		}


	}

	private void refreshdata() {
		// Rows are rebuilt from mGodDetailBean each time, so mData position i always matches
		// getInfo().get(i); case 3 and setViewValue both rely on that index match.
		mData.clear();

		for (GodDetailInfo info : mGodDetailBean.getInfo()) {
			Map<String, Object> map = New.map();
			New.map();
			map.put("icon", info.getImg());
			map.put("username", info.getUsername());
			map.put("content", info.getContent());
			map.put("time", info.getPubdate());
			map.put("like_sum", info.getZan());
			map.put("comment_sum", info.getPls());
			map.put("omega", info.getOmega());
			map.put("href", info.getHref());
			map.put("flag", info.getFlag());
			// The whole post object is kept so setViewValue and the click handlers can read fields
			// that have no key of their own.
			map.put("info",info);
			mData.add(map);
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void allRequestFinished(Map<Object, ResponseData> requestData) {
		// Runs after each batch of requests, success or failure, so both indicators are closed
		// whichever one was active.
		super.allRequestFinished(requestData);
		if (mPullListView != null) {

			mPullListView.onPullUpRefreshComplete();
			mPullListView.onPullDownRefreshComplete();
		}
	}

	@Override
	public void onResponse(ResponseData data) {
		super.onResponse(data);
		Tag tag = data.getTag();

		switch (tag.what) {
			case 0://是否加入圈子



				// A successful check returns "1" in msg when the user is a member, which hides the
				// join button; any other msg shows it.
				BaseBean isJoinBean = New.parse(data.getContent(), BaseBean.class);
				if(isJoinBean.isSuccess()){
						if(isJoinBean.getMsg().equals("1")){
							isJoin=true;
							join.setVisibility(View.INVISIBLE);

					}
					else{
						isJoin=false;
						join.setVisibility(View.VISIBLE);
					}

				}
				else
				{
					T.toast(isJoinBean.getMsg());
				}




				break;
			case 1://加入圈子
				BaseBean joinBean = New.parse(data.getContent(), BaseBean.class);
				// On success, the button is hidden and a collect request with ctype 1 follows as
				// tag 4; the toast shows joinBean's msg either way.
				if(joinBean.isSuccess()){
					isJoin=true;
					join.setVisibility(View.INVISIBLE);
					RequestParams params = new RequestParams();
					params.addBodyParameter("op", "collect");
					params.addBodyParameter("uid", User.getInstance().getUid());
					params.addBodyParameter("cname",info.getQname());
					params.addBodyParameter("ctype", "1");

					addRequestPost("http://api.example/index.php?tp=quan", params, Tag.create(4)).request();


				}

				T.toast(joinBean.getMsg());

				break;
			case 2://刷新

				GodDetailBean tmpBean = New.parse(data.getContent(), GodDetailBean.class);
				if (tmpBean.isSuccess()) {
					// arg1 REQUEST_LOAD_MORE marks a load-more page, which is appended to mGodDetailBean; any
					// other refresh replaces it wholesale, so paging restarts from the new bean.
					if (tag.arg1 == REQUEST_LOAD_MORE) {
						DataController.loadMore(mGodDetailBean, tmpBean);
					} else {
						mGodDetailBean = tmpBean;
					}
					refreshdata();
					// T.isLoadMore gets the size of the page just received, not the merged total,
					// to decide whether further pages exist.
					mPullListView.setScrollLoadEnabled(T.isLoadMore(tmpBean.getInfo().size(), tmpBean));
				}

				break;
			case 3:
				BaseBean zanBean = New.parse(data.getContent(), BaseBean.class);
				// arg1 holds the row index set through Tag.create(3, position) in setViewValue; on
				// success the like count rises by one locally and the rows are rebuilt without
				// reloading the list.
				int position = tag.arg1;
				if(zanBean.isSuccess()){
					GodDetailBean.GodDetailInfo mGodDetailInfo = mGodDetailBean.getInfo().get(position);
					mGodDetailInfo.setZan(mGodDetailInfo.getZan()+1);
					refreshdata();
				}
				else {
					T.toast(zanBean.getMsg());
				}
				break;
			case 4:
				BaseBean jgBean = New.parse(data.getContent(), BaseBean.class);
				if(jgBean.isSuccess()){
					// Once the collect succeeds, the circle name is passed to T.Set_JpushTag.
					T.Set_JpushTag(this, info.getQname());

				}
				break;
			case 5:
				GodBean mGodBean = New.parse(data.getContent(), GodBean.class);
				if(mGodBean.isSuccess()){
					// The first entry of the returned list is taken as the circle; header and list
					// are then built in the same order as in onCreate.
					info=mGodBean.getInfo().get(0);
					initHeadView(info);
					initViews();
				}
				else{
					T.toast(mGodBean.getMsg());
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Builds a GET URL whose query string carries tp, op, uid, cname and ctype, joined onto the
	 * base through Request.getUrlWithQueryString.
	 */
	private static String BulidUrl(String uid,String name,String ctype)
	{
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("tp", "andv4/jgts");
		params.addQueryStringParameter("op", "collect");
		params.addQueryStringParameter("uid", uid);
		params.addQueryStringParameter("cname", name);
		params.addQueryStringParameter("ctype", ctype);

		return Request.getUrlWithQueryString("http://api.example/index.php?",params);
	}

	@Override
	public boolean setViewValue(View parent, View view, Object data, int position) {
		// The post is read from the "info" entry that refreshdata stored, not from the data
		// argument, so each view can use any field of the post.
		final GodDetailBean.GodDetailInfo mGodDetailInfo = (GodDetailBean.GodDetailInfo)mData.get(position).get("info");
		boolean isOwnerPost;

		// An omega value of "1" marks a post by the circle owner; it changes the name, content,
		// badge and reply bindings below.
		if(mGodDetailInfo.getOmega().equals("1")){
			isOwnerPost = true;
		}
		else{
			isOwnerPost = false;
		}

		// Becomes true only for the view ids handled in the switch; any other id returns false.
		boolean result = false;
		switch (view.getId()) {
			case R.id.iv_img:
				final ImageView iv_icon= (ImageView) view;
				final String uri = mGodDetailInfo.getImg();
				// An empty image URL hides the view; otherwise a tap opens ImageViewActivity with
				// a one-element "images" array.
				if (!TextUtils.isEmpty(uri)) {
					ViewHelper.display(iv_icon, uri);
					iv_icon.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent intent=new Intent(FindDetailActivity.this,ImageViewActivity.class);
							String[]str={uri
							};
							intent.putExtra("images",str);

							startActivity(intent);

						}
					});
					iv_icon.setVisibility(View.VISIBLE);
				}
				else{
					iv_icon.setVisibility(View.GONE);
				}

				result = true;
				break;
			case R.id.tv_name:
				final TextView name= (TextView) view;
			// Owner posts show the circle's godname from info in orange instead of the post's
			// username.
			if(isOwnerPost){
				name.setTextColor(getResources().getColor(R.color.orange));
				name.setText(info.getGodname());
			}
			else{
				name.setTextColor(getResources().getColor(R.color.subject_text_color));
				name.setText(mGodDetailInfo.getUsername());
			}
				result=true;
				break;
			case R.id.tv_content:
				final TextView tv_content= (TextView) view;
				 if(isOwnerPost){
					 tv_content.setBackgroundColor(getResources().getColor(R.color.background));
					 // The listener is cleared first because a reused row view may still carry the
					 // other branch's listener; a link is attached only when href is non-empty,
					 // and nothing starts if getClassByLinkTo returns null.
					 tv_content.setOnClickListener(null);
					 if(!TextUtils.isEmpty(mGodDetailInfo.getHref())){
						 tv_content.setOnClickListener(new OnClickListener() {
							 @Override
							 public void onClick(View view) {
								 Intent i= DataController.getClassByLinkTo(FindDetailActivity.this, mGodDetailInfo.getHref(), mGodDetailInfo.getFlag());
								 if(i!=null){
									 startActivity(i);
								 }

							 }
						 });
					 }


				 }
				else{
					 // Non-owner posts open their full text in a dialog that closes on tap; its
					 // layout is the window attributes with height WRAP_CONTENT, width
					 // MATCH_PARENT and dim 0.7, applied through T.setDialogParameter.
					 tv_content.setOnClickListener(new OnClickListener() {
						 @Override
						 public void onClick(View view) {
							 DialogHelper  dh=new DialogHelper(FindDetailActivity.this,R.style.Mydialog);
							 View dialogView = App.getView(R.layout.act_textview);
							 dh.setView(dialogView);
							 dh.setOnClickClose(R.id.tv_content);
							 dh.setCancel(true);
							 dh.setViewValue(R.id.tv_content, mGodDetailInfo.getContent());
							 dh.show();
							 getWindowManager().getDefaultDisplay();
							 final WindowManager.LayoutParams p = getWindow().getAttributes();
							 p.height = WindowManager.LayoutParams.WRAP_CONTENT;
							 p.width = WindowManager.LayoutParams.MATCH_PARENT;
							 p.dimAmount = 0.7f;
							 T.setDialogParameter(dh, FindDetailActivity.this, p);

						 }
					 });
					 // Zero is fully transparent, undoing the owner-post background on reused
					 // rows.
					 tv_content.setBackgroundColor(0);
				 }
				tv_content.setText(mGodDetailInfo.getContent());
				result = true;
				break;
			case R.id.iv_72g:
				if(isOwnerPost){
					view.setVisibility(View.VISIBLE);
				}
				else{
					view.setVisibility(View.INVISIBLE);
				}
				result = true;
				break;
			case R.id.v_reply:
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(FindDetailActivity.this,ReplyFindCommentsActivity.class);
						// The circle id is copied onto the post before it is passed, and the
						// result-based start lets a successful reply reload the list.
						mGodDetailInfo.setQid(info.getId());
						intent.putExtra("info",mGodDetailInfo);

						startActivityForResult(intent,requestCode);
					}
				});
				// Owner posts hide the reply view, but it keeps its listener.
				if(isOwnerPost){
					view.setVisibility(View.INVISIBLE);
				}
				else{
					view.setVisibility(View.VISIBLE);
				}
				result = true;
				break;
			case R.id.v_like:
				// Each mode has its own map, so a like recorded in one mode does not disable that
				// row in the other.
				if(isGod){
					view.setEnabled(gisSelected.get(position)==null);
				}
				else{
					view.setEnabled(isSelected.get(position)== null);
				}
				view.setOnClickListener(new OnClickListenerWithTag(
						Tag.create(3,position)) {

					@Override
					public void onClick(View view) {

						User user = User.getInstance();
						if (user.isLogin()) {
							RequestParams params = new RequestParams();
							params.addBodyParameter("op", "zan");
							params.addBodyParameter("uid", user.getUid());
							params.addBodyParameter("tid", mGodDetailInfo.getId());
							addRequestPost("http://api.example/index.php?tp=quan", params, getTag()).request();
							// The position is marked and the view disabled before the response
							// arrives, so a second tap cannot send a duplicate like.
							if(isGod){
								gisSelected.put(position,true);
							}
							else{
								isSelected.put(position,true);
							}

							view.setEnabled(false);
						} else {
							startActivity(new Intent(FindDetailActivity.this, LoginActivity.class));
						}


				}
				});


				result = true;
				break;
		}
		return result;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.bottom_tv:
				User user = User.getInstance();
				if (user.isLogin()) {
					// Posting needs both a login and membership; the comment screen gets the
					// circle id and shares requestCode so a result reloads the list.
					if(isJoin){
						Intent i = new Intent(FindDetailActivity.this, CommentImageActivity.class);
						i.putExtra("id", info.getId());
						startActivityForResult(i, requestCode);
					}
					else{
						T.toast("您还没加入该圈子！");
					}
				} else {
					startActivity(new Intent(FindDetailActivity.this, LoginActivity.class));
				}

				break;

			case R.id.iv_icon:
				// The header icon opens the game detail screen for the circle's gid.
				Intent i = new Intent(FindDetailActivity.this, GameDetailActivity1.class);
				i.putExtra("id", info.getGid());
				startActivity(i);


				break;
			case R.id.tv_join:
				User user1 = User.getInstance();
				if (user1.isLogin()) {
					// Join request, tag 1; logged-out users go to LoginActivity instead.
					RequestParams params = new RequestParams();
					params.addBodyParameter("op", "addquan");
					params.addBodyParameter("qid", info.getId());
					params.addBodyParameter("uid", User.getInstance().getUid());
					params.addBodyParameter("gid",info.getGid());

					addRequestPost("http://api.example/index.php?tp=quan", params,Tag.create(1)).request();}
				else {
					startActivity(new Intent(FindDetailActivity.this, LoginActivity.class));
				}

				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any RESULT_OK from either child screen resets to all-posts mode and reloads the first
		// page with no delay.
		if(this.requestCode==requestCode){
			if(resultCode==RESULT_OK){
				isGod=false;
				setRight("只看大神");
				mPullListView.doPullRefreshing(true, 0);

			}
		}

	}

}
