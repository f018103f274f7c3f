/*
 * Loads a banner strip and a paged list of groups from the server and shows them in a
 * pull-to-refresh list. onViewCreated sends the banner request and starts a pull-down refresh; the
 * refresh listener sends the first list request, and pulling up sends a load-more request built
 * from the current mGodBean. onResponse parses each reply and keeps the current or merged result
 * in mGodBean. refreshdata then flattens it into the mData maps that QuickAdapter binds, and
 * setViewValue picks icons and backgrounds from each row's state flag. allRequestFinished stops
 * both refresh indicators, and onResume and onPause start and stop the banner's auto-scroll.
 */
package com.android.yuu1.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.yuu1.App;
import com.android.yuu1.R;
import com.android.yuu1.adapter.BannerAdapter;
import com.android.yuu1.adapter.QuickAdapter;
import com.android.yuu1.model.BannerBean;
import com.android.yuu1.model.GodBean;
import com.android.yuu1.model.User;
import com.android.yuu1.util.DataController;
import com.android.yuu1.util.New;
import com.android.yuu1.util.T;
import com.android.yuu1.util.Tag;
import com.android.yuu1.util.ViewHelper;
import com.android.yuu1.view.AutoScrollViewPager;
import com.android.yuu1.view.pullrefresh.PullToRefreshBase;
import com.android.yuu1.view.pullrefresh.PullToRefreshListView;
import com.lidroid.xutils.http.RequestParams;
import com.makeramen.RoundedImageView;

import java.util.List;
import java.util.Map;

/**
 * Discovery tab: a list of groups under a header row, with an auto-scrolling banner. The banner
 * request is tagged 0 and list requests are tagged 1; load-more requests also set arg1 to REQUEST_LOAD_MORE.
 */
public class FindFragment extends AsyncFragment implements QuickAdapter.ViewBinder {
	private Context mContext;
	private Activity mActivity;
	private View mView;
	private PullToRefreshListView mPullListView;
	private ListView mListView;
	private List<View> views;
	private List<Map<String, Object>> mData;
	private QuickAdapter mAdapter;
	private BannerAdapter mBannerAdapter;
	private AutoScrollViewPager mViewPager;
	private GodBean mGodBean;
	private BannerBean mBannerBean;
	private int pageIndex = 1;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.act_find, container, false);
		// Both the context and the activity come from the static MainActivity.mInstance, not from
		// the fragment's own host.
		mContext = MainActivity.mInstance;
		mActivity = MainActivity.mInstance;
		return mView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setTitle("发现");
		initViews();//初始化控件
		
		RequestParams params = new RequestParams();
		params.addBodyParameter("op","get");
		params.addBodyParameter("pos","7");
		// The banner request is sent at once with position parameter 7, as given, and is handled
		// in the tag 0 branch of onResponse.
		addRequestPost("http://app.gamecenter.example/index.php?tp=banner", params, Tag.create(0)).request();
		// Starting a pull-down refresh sends the first list load through onPullDownToRefresh, the
		// same path a manual refresh takes.
		mPullListView.doPullRefreshing(true, 500);
	}
	private void initViews() {
		mViewPager = find(R.id.view_pager);
		mPullListView = find(R.id.ptr_list);
		mViewPager = find(R.id.view_pager);

		mListView = mPullListView.getRefreshableView();
		mListView.setDivider(null);
		// Removing the divider drawable while keeping a 10dp divider height leaves a plain gap
		// between rows.
		mListView.setDividerHeight(T.dip2px(10));
		mListView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mListView.setVerticalScrollBarEnabled(false);
		mListView.setSelector(R.drawable.transparent);
		mData = New.list();
		mAdapter = new QuickAdapter(mContext, mData, R.layout.item_findactivity_list,
				new String[]{"icon", "name", "username", "count", "state"},
				new int[]{R.id.iv_icon, R.id.tv_name, R.id.tv_username, R.id.tv_count, R.id.iv_state});
		// The header is added before setAdapter, so it takes list position 0 and every data row is
		// shifted down by one.
		mListView.addHeaderView(App.getView(R.layout.item_findactivity_header));
		mListView.setAdapter(mAdapter);
		// Load-more starts enabled; each successful list reply then turns it on or off through
		// T.isLoadMore.
		mPullListView.setScrollLoadEnabled(true);
		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				performRequest();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				RequestParams params = new RequestParams();
				params.addBodyParameter("op","qinfo");
				// Load-more requests set arg1 to REQUEST_LOAD_MORE. onResponse checks it to append to mGodBean
				// instead of replacing it.
				addRequestPost("http://app.gamecenter.example/index.php?tp=quan", DataController.buildLoadMoreUrl(params,mGodBean,User.getInstance().isLogin()),
						Tag.create(1,REQUEST_LOAD_MORE),User.getInstance().isLogin()).request();
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is the header, so it is ignored. Tapping the first group gives
				// position 1, which opens mGodBean.getInfo().get(0).
				if(position>0) {
					Intent intent = new Intent(mContext, FindDetailActivity.class);
					// This index matches the tapped row because refreshdata builds mData in the
					// same order as mGodBean.getInfo().
					intent.putExtra("GodInfo", mGodBean.getInfo().get(position-1));
					startActivity(intent);
				}
				
			}
		});
		// Once this binder is registered, setViewValue is called for each bound view in a row.
		mAdapter.setViewBinder(this);
	}
	private void performRequest() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("op","qinfo");
		addRequestPost("http://app.gamecenter.example/index.php?tp=quan", params, Tag.create(1)).request();
	}
	/**
	 * Rebuilds all of mData from mGodBean on every call. After a load-more, the list therefore
	 * shows whatever DataController.loadMore merged into mGodBean, not just the new page.
	 */
	private void refreshdata() {
		mData.clear();
		for(GodBean.GodInfo info:mGodBean.getInfo()) {
			Map<String, Object> map = New.map();
			map.put("icon", info.getIcon());
			// The group name is wrapped in brackets. The count text reads "more than N members in
			// total", where N is getMcount().
			map.put("name", "【"+info.getQname()+"】");
			map.put("username", info.getGodname());
			map.put("count", "成员总数超过"+info.getMcount()+"人");
			// "id" is stored in each row but is not in the adapter's key array, so it is never
			// bound to a view.
			map.put("id", info.getId());
			map.put("state", info.getFlag());
			mData.add(map);
		}
		mAdapter.notifyDataSetChanged();
	}
	/**
	 * Wraps pageIndex at the ends. With 3 banners, index 0 becomes 3 and index 4 becomes 1; the
	 * pager then jumps there without animation.
	 */
	private void setCurrentItem() {
		if (pageIndex == 0) {
			pageIndex = mBannerBean.getInfo().size();
		} else if (pageIndex == mBannerBean.getInfo().size() + 1) {
			pageIndex = 1;
		}
		mViewPager.setCurrentItem(pageIndex, false);
	}
	@Override
	public void allRequestFinished(Map<Object, IAsync.ResponseData> requestData) {
		super.allRequestFinished(requestData);
		// Both indicators are completed whichever kind of refresh ran, so the active one always
		// stops.
		mPullListView.onPullUpRefreshComplete();
		mPullListView.onPullDownRefreshComplete();
	}
	@Override
	public void onResume() {
		super.onResume();
		// Auto-scroll resumes only after a banner reply has parsed successfully; before that,
		// mBannerBean is null.
		if(mBannerBean!=null&&mBannerBean.isSuccess()) {
			mViewPager.startAutoScroll();
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		mViewPager.stopAutoScroll();
	}
	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		Tag tag = data.getTag();
		switch (tag.what) {
		case 0://Banner广告接口
			mBannerBean = New.parse(data.getContent(), BannerBean.class);
			// If the banner reply fails, the pager gets no adapter and auto-scroll is never
			// started.
			if(mBannerBean.isSuccess()) {
				setView(mBannerBean);
				mViewPager.setInterval(5000);
				mViewPager.startAutoScroll();
				mViewPager.setBorderAnimation(false);
			}
			break;
		case 1://列表
			GodBean tmpBean = New.parse(data.getContent(), GodBean.class);
			// If the list reply fails, mGodBean and the visible list are left as they were.
			if(tmpBean.isSuccess()) {
				// REQUEST_LOAD_MORE marks a load-more request
				if(tag.arg1 == REQUEST_LOAD_MORE) {
					DataController.loadMore(mGodBean, tmpBean);
				} else {
					mGodBean = tmpBean;
				}
				refreshdata();
				// Whether more pages can load is judged from the size of the page just received,
				// not from the merged total.
				mPullListView.setScrollLoadEnabled(T.isLoadMore(tmpBean.getInfo().size(), tmpBean));
			}
			break;
		}
	}
	/**
	 * Builds one ImageView per banner entry. Each view captures its own entry in fpInfo for its
	 * click. A new BannerAdapter replaces any earlier pages.
	 */
	private void setView(BannerBean bean) {
		views = New.list();
		for (int i = 0; i < bean.getInfo().size(); i++) {
			ImageView iv = new ImageView(mContext);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			ViewHelper.display(iv, bean.getInfo().get(i).getBimg());
			final BannerBean.FocusPictureInfo fpInfo = bean.getInfo().get(i);
			iv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = DataController.getClassByLinkTo(getActivity(), fpInfo.getLinkto(), fpInfo.getLid(),fpInfo.getBname());
					// When no intent is returned for the entry's link, the click does nothing.
					if(intent!= null)
						startActivity(intent);
				}
			});
			views.add(iv);
		}
		mBannerAdapter = new BannerAdapter(views);
		mViewPager.setAdapter(mBannerAdapter);
	}
	@Override
	public boolean setViewValue(View parent, View view, Object data,
			int position) {
		if(view.getId()==R.id.iv_icon) {
			RoundedImageView iv_icon = (RoundedImageView) view;
			ViewHelper.display(iv_icon, mData.get(position).get("icon")+"");
		} else if(view.getId()==R.id.iv_state) {
			ImageView iv_state = (ImageView) view;
			// The state is stored as an Object, so it is turned into a string and parsed. Values 1
			// to 3 pick a badge drawable; any other value sets none.
			switch (Integer.valueOf(mData.get(position).get("state")+"")) {
			case 1:
				iv_state.setBackgroundResource(R.drawable.ic_find_item_1);
				break;
			case 2:
				iv_state.setBackgroundResource(R.drawable.ic_find_item_2);
				break;
			case 3:
				iv_state.setBackgroundResource(R.drawable.ic_find_item_3);
				break;
			}
		} else if(view.getId()==R.id.tv_username) {
			TextView tv_username = (TextView) view;
			// The same state value picks the username background, so the badge and the label share
			// a colour scheme.
			switch (Integer.valueOf(mData.get(position).get("state")+"")) {
			case 1:
				tv_username.setBackgroundResource(R.drawable.shape_find_orange_bg);
				break;
			case 2:
				tv_username.setBackgroundResource(R.drawable.shape_find_blue_bg);
				break;
			case 3:
				tv_username.setBackgroundResource(R.drawable.shape_find_green_bg);
				break;
			}
		}
		return false;
	}
}
