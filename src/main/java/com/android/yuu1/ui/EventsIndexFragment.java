/*
 * Runs the activity-task tab. On view creation it asks the server for one banner, then builds
 * either the logged-in pager or the logged-out list, and onResume rebuilds that choice when
 * App.isUserReplace is set. Requests go through addRequestPost with a Tag, and onResponse
 * dispatches on that tag: list replies become row maps in groupData, and banner replies fill the
 * header image. allRequestFinished stops the pull indicators. The pager and the RadioGroup mirror
 * each other through onPageSelected and onCheckedChanged, and tapping a row opens
 * EventsDetailsActivity with the row's id and actorder.
 */
package com.android.yuu1.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.yuu1.App;
import com.android.yuu1.R;
import com.android.yuu1.adapter.NewImActivityAdapter;
import com.android.yuu1.adapter.QuickAdapter;
import com.android.yuu1.model.BannerBean;
import com.android.yuu1.model.EventsBean;
import com.android.yuu1.model.User;
import com.android.yuu1.util.DataController;
import com.android.yuu1.util.New;
import com.android.yuu1.util.T;
import com.android.yuu1.util.Tag;
import com.android.yuu1.util.ViewHelper;
import com.android.yuu1.view.pullrefresh.PullToRefreshBase;
import com.android.yuu1.view.pullrefresh.PullToRefreshListView;
import com.lidroid.xutils.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shows one of two layouts by login state: logged in, a two-page pager of joined and not-joined
 * activities; logged out, a pull-to-refresh list of all activities. Tag.what 0 marks an
 * activity-list response and 1 a banner response; arg1 REQUEST_LOAD_MORE marks a load-more page.
 */
public class EventsIndexFragment extends AsyncFragment implements ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener, QuickAdapter.ViewBinder, AdapterView.OnItemClickListener{
	/**
	 * Assigned only in the logged-in branch of user_login, like mPager; menu01 and menu02 stand
	 * for pager pages 0 and 1.
	 */
	private RadioGroup menuGroup;
	private ViewPager mPager;
	/**
	 * Holds the accumulated list response. A fresh load replaces it, load-more merges into it, and
	 * it serves as the cursor for the next load-more request. It is null until the first
	 * successful list response.
	 */
	private EventsBean imActivityBean;
	
	/**
	 * Row maps backing the list adapter, rebuilt in full from imActivityBean on every successful
	 * list response.
	 */
	private List<Map<String, Object>> groupData;
	private ListView listview;
	private QuickAdapter adapter;
	/**
	 * Reassigned with a fresh RequestParams before each request rather than reused.
	 */
	private RequestParams params;
	private LinearLayout ll_loginLayout;
	private LinearLayout ll_list;
	
	private Context mContext;
	private Activity mActivity;
	private View mView;
	
	/**
	 * Child pages for the logged-in pager, cleared and refilled on each logged-in user_login call
	 * so repeated calls do not stack pages.
	 */
	private ArrayList<BaseFragment> fragments = new ArrayList<BaseFragment>();
	
	/**
	 * Re-entry guard for onPageSelected while it checks a radio button.
	 */
	private boolean mBroadcasting = false;
	private ImageView iv_img;
	/**
	 * Assigned only in the logged-out branch; allRequestFinished checks it for null because a
	 * logged-in session never assigns it.
	 */
	private PullToRefreshListView mPullListView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.act_events, container, false);
		// Context and activity both come from MainActivity.mInstance, not from the fragment's own
		// host.
		mContext = MainActivity.mInstance;
		mActivity = MainActivity.mInstance;
		return mView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setTitle("活动任务");
		setRight(R.drawable.slt_ic_events);
		
		ll_loginLayout = (LinearLayout)view.findViewById(R.id.ll_menu);
		ll_list = (LinearLayout)view.findViewById(R.id.ll_list);
		iv_img = find(R.id.iv_img);
	    
		//获取广告图
		params = new RequestParams();
		params.addBodyParameter("op", "get");
		params.addBodyParameter("pos", "6");
		// Tag 1 routes the reply to the banner case of onResponse; the banner is requested
		// whatever the login state.
		addRequestPost("http://api.example/index.php?tp=banner", params, Tag.create(1)).request();
		
		user_login();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The flag is cleared once consumed, so a user switch rebuilds the layout once, on the
		// next resume.
		if (App.isUserReplace) {
			user_login();
			App.isUserReplace = false;
		}
	}
	@SuppressWarnings("deprecation")
	protected void user_login() {
		if (User.getInstance().isLogin()) {
			ll_loginLayout.setVisibility(View.VISIBLE);
			ll_list.setVisibility(View.GONE);
			
			menuGroup = (RadioGroup) mView.findViewById(R.id.menuGroup);
			mPager = (ViewPager) mView.findViewById(R.id.pager);
			
			if (fragments != null) {
				fragments.clear();
				
				// Index 0 is the not-joined page and index 1 the joined page, matching menu01 and
				// menu02 in onCheckedChanged.
				fragments.add(new EventsNotAttendFragment());
				fragments.add(new EventsAttendFragment());
			}
			// A local pager adapter, distinct from the list adapter field used by the logged-out
			// branch.
			NewImActivityAdapter adapter = new NewImActivityAdapter(getChildFragmentManager(), fragments);
			// A limit of 3 exceeds the two pages, so both pages stay created while the user
			// swipes.
			mPager.setOffscreenPageLimit(3);
			mPager.setAdapter(adapter);
			mPager.setOnPageChangeListener(this);
			menuGroup.setOnCheckedChangeListener(this);
		}else{
			ll_loginLayout.setVisibility(View.GONE);
			ll_list.setVisibility(View.VISIBLE);
			
			mPullListView = (PullToRefreshListView) mView.findViewById(R.id.ptr_list);
			mPullListView.setPullRefreshEnabled(true);
			mPullListView.setScrollLoadEnabled(true);
			listview = mPullListView.getRefreshableView();
			listview.setDivider(null);
			listview.setDividerHeight(T.dip2px(10));
			
			groupData = New.list();
			// Five keys bind to five views; the fifth targets tv_text04, which setViewValue always
			// hides in this list.
			adapter = new QuickAdapter(mContext,groupData, R.layout.item_newactivity,
					new String[] {"icon","aname","shortname","total",""},
					new int[] {R.id.iv_img,R.id.tv_text01,R.id.tv_text02,R.id.tv_text03,R.id.tv_text04});
			
			mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

		        @Override
		        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		            // Pull-down sends a fresh first-page request, and its response replaces
		            // imActivityBean.
		            performRequest();
		        }

		        @Override
		        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		            // Load-more needs an earlier successful response to continue from; otherwise
		            // no request is sent.
		            if (imActivityBean != null && imActivityBean.isSuccess()) {
		            	params = new RequestParams();
		            	params.addBodyParameter("op", "actlist");
		    			// Passes false where EventsNotAttendFragment passes the login state; this
		    			// branch only runs when logged out. arg1 REQUEST_LOAD_MORE makes onResponse append
		    			// instead of replace.
		    			addRequestPost("http://api.example/index.php?tp=actinfo", DataController.buildLoadMoreUrl(params, imActivityBean, false), Tag.create(0, REQUEST_LOAD_MORE), true).request();
		            }
		        }
		    });
		    
			adapter.setViewBinder(this);
	    	listview.setAdapter(adapter);
	    	listview.setOnItemClickListener(this);
			// Loads the first page as soon as the list is wired up.
			performRequest();
		}
	}
	
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
    	@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) parent.getItemAtPosition(position);
		// onResponse stores actorder and id in each row map only for this lookup; the adapter keys
		// do not display them.
		String actorder = (String) map.get("actorder");
		String actid = (String) map.get("id");

		Intent intent = new Intent();
		intent.putExtra("id", actid);
		intent.putExtra("actorder", actorder);
		intent.setClass(mContext,EventsDetailsActivity.class);
		startActivity(intent);
    }
    
    @Override
	public void allRequestFinished(Map<Object, IAsync.ResponseData> requestData) {
		super.allRequestFinished(requestData);
		// Both refresh indicators are stopped, since either kind of request may have been in
		// flight.
		if (mPullListView != null) {
            mPullListView.onPullDownRefreshComplete();
            mPullListView.onPullUpRefreshComplete();
        }
		hidePbar();
	}
	
	private void performRequest() {
		params = new RequestParams();
		params.addBodyParameter("op", "actlist");
		addRequestPost("http://api.example/index.php?tp=actinfo", params, Tag.create(0)).request();
	}
	
	@Override
	public void onRightClick(View v) {
		super.onRightClick(v);
		if (User.getInstance().isLogin()) {
			startActivity(new Intent(mContext, MyEventsActivity.class));
		} else {
			T.toast("您还没有登录哦");
			startActivity(new Intent(mContext, LoginActivity.class));
		}
	}

	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		Tag tag = data.getTag();
		switch (tag.what) {
		case 0:
			final EventsBean tmpBean = New.parse(data.getContent(), EventsBean.class);
			if (tmpBean.isSuccess()) {
				if (tag.arg1 == REQUEST_LOAD_MORE) {
					// Merges the new page into the existing bean. groupData is then rebuilt from
					// the merged bean, so the list shows every page loaded so far.
					DataController.loadMore(imActivityBean, tmpBean);
				} else {
					this.imActivityBean = tmpBean;
				}
				groupData.clear();
				for (EventsBean.EventsInfo info : imActivityBean.getInfo()) {
					Map<String, Object> map = New.map();
					map.put("aname", info.getAname());
					map.put("icon", info.getApic());
					map.put("shortname", info.getShortname());
					map.put("total", info.getTotal());
					map.put("actorder", info.getActorder());
					map.put("id", info.getId());
					map.put("state", info.getState());
					groupData.add(map);
				}
				adapter.notifyDataSetChanged();
				// Scroll loading stays on only when T.isLoadMore accepts the newest page's size,
				// not the merged total.
				mPullListView.setScrollLoadEnabled(T.isLoadMore(tmpBean.getInfo().size(), tmpBean));
			}else{
				// A failed list response turns off further scroll loading.
				mPullListView.setScrollLoadEnabled(false);
			}
			break;
		case 1:
			BannerBean bannerBean = New.parse(data.getContent(), BannerBean.class);
			if (bannerBean.isSuccess()) {
				// Only the first banner is shown, and the click listener captures its link fields.
				final BannerBean.FocusPictureInfo info = bannerBean.getInfo().get(0);
				ViewHelper.display(iv_img, info.getBimg());
				iv_img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = DataController.getClassByLinkTo(getActivity(), info.getLinkto(), info.getLid(), info.getBname());
						// getClassByLinkTo may return null, in which case the tap does nothing.
						if (intent != null) {
							startActivity(intent);
						}
					}
				});
			}
			break;
		}
	}
	
	@Override
	public boolean setViewValue(View parent, View view, Object data, int position) {
		// Returns true for the three handled views and false for any other. Example: a total of 12
		// is shown as "12人已参加" (12 people have joined).
		if(view.getId() == R.id.tv_text03){
			String total = String.valueOf(data);
			TextView tv_text03 = (TextView)view.findViewById(R.id.tv_text03);
			tv_text03.setText(total + "人已参加");
		}else if(view.getId() == R.id.tv_text04){
			TextView tv_text04 = (TextView)view.findViewById(R.id.tv_text04);
			tv_text04.setVisibility(View.GONE);
		}else if(view.getId() == R.id.iv_img){
			ImageView iv_img = (ImageView)view.findViewById(R.id.iv_img);
			ViewHelper.display(iv_img, String.valueOf(data));
		}else{
			return false;
		}
		return true;
	}

	public void onPageScrollStateChanged(int state) {}
	
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
	
	public void onPageSelected(int position) {
		// Checking a radio button fires onCheckedChanged, which calls setCurrentItem. The flag
		// stops any onPageSelected raised during that call from checking a button again.
		if (!mBroadcasting) {
			mBroadcasting = true;
			switch (position) {
			case 0:
				menuGroup.check(R.id.menu01);
				break;
			case 1:
				menuGroup.check(R.id.menu02);
				break;
			}
			mBroadcasting = false;
		} 
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.menu01:
			mPager.setCurrentItem(0);
			break;
		case R.id.menu02:
			mPager.setCurrentItem(1);
			break;
		}
	}
}
