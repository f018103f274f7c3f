/*
 * Shows the prizes of one category, passed in as the "id" extra, in three swipeable tabs. Each tab
 * is a pull-to-refresh list: tab 0 sends no order parameter, tab 1 orders by "account" and tab 2
 * by "leacount". Page index, radio button, request tag and list all use 0, 1 and 2, so
 * performRequest, onPullUpToRefresh and onResponse use that number to pick a tab's bean, row list
 * and adapter. Pull-downs and initOtherPagerData post first-page requests, and pull-ups post
 * load-more requests built from the held bean. onResponse parses each reply, replaces or extends
 * the held bean, rebuilds that tab's row maps and decides whether scroll loading stays on, and
 * allRequestFinished then ends the refresh indicators on all three lists.
 */
package com.android.yuu1.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.yuu1.R;
import com.android.yuu1.adapter.QuickAdapter;
import com.android.yuu1.model.PrizeArticleListBean;
import com.android.yuu1.model.User;
import com.android.yuu1.util.DataController;
import com.android.yuu1.util.New;
import com.android.yuu1.util.T;
import com.android.yuu1.util.Tag;
import com.android.yuu1.view.pullrefresh.PullToRefreshBase;
import com.android.yuu1.view.pullrefresh.PullToRefreshListView;
import com.lidroid.xutils.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PrizeArticleActivity extends AsyncActivity implements ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener, PullToRefreshBase.OnRefreshListener<ListView>, AdapterView.OnItemClickListener {
	private ViewPager pager;
	private RadioGroup radioGroup;
	private String id;
	private String title;
	private PullToRefreshListView allRefreshListView, priceRefreshListView, countRefreshListView;
	private ListView allListView, priceListView, countListView;
	/**
	 * Per tab, the plain bean is what the rows are rebuilt from and what load-more extends. On
	 * each accepted refresh both fields are set to the same reply object. The F bean is only read
	 * for its first item's id, which the next refresh compares against.
	 */
	private PrizeArticleListBean allListBean, priceListBean, countListBean, allFListBean, priceFListBean, countFListBean;
	/**
	 * Pager pages in tab order 0, 1, 2; the index must match the tag what values and the radio
	 * button order.
	 */
	private ArrayList<PullToRefreshListView> mArticleListViews = new ArrayList<PullToRefreshListView>();

	private QuickAdapter allAdapter, priceAdapter, countAdapter;
	/**
	 * Row maps per tab. onResponse clears and refills these same list objects and then notifies
	 * the adapter built over them in initData, so they must not be replaced after the adapters
	 * exist.
	 */
	private List<Map<String, Object>> allGroupData = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> priceGroupData = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> countGroupData = new ArrayList<Map<String, Object>>();

	/**
	 * Assigned a new object for every request, so reassigning it never alters the params object
	 * handed to an earlier addRequestPost call.
	 */
	private RequestParams params;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_vm_article);
		// Category id, sent as gc_id on every list request of all three tabs.
		id = getIntent().getStringExtra("id");
		title = getIntent().getStringExtra("title");
		pager = (ViewPager) findViewById(R.id.pager);
		radioGroup = (RadioGroup) findViewById(R.id.selecter_menu);
		if (TextUtils.isEmpty(title)) {
			title = "奖品详情";
		}
		setTitle(title);
		setLeft(R.drawable.slt_ic_back);
		// initData must run before any request: it creates the list views, data lists and adapters
		// that onResponse uses.
		initData();
		initOtherPagerData();
	}

	/** 刷新其他两个列表数据 */
	private void initOtherPagerData() {
		// Tabs 1 and 2 are requested up front. Tab 0 is not requested here, because initData calls
		// doPullRefreshing on its list instead. request() is called once, after both posts are
		// added.
		performRequest(1);
		performRequest(2);
		request();
	}

	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}

	/**
	 * Builds a first-page request for tab i: 0 adds no order, 1 orders by account, 2 by leacount,
	 * and any other value also sends no order. Both callers follow it with request().
	 */
	private void performRequest(int i) {
		params = new RequestParams();
		params.addBodyParameter("op", "typelist");
		params.addBodyParameter("gc_id", id);
		switch (i) {
		case 1:
			params.addBodyParameter("order", "account");
			break;
		case 2:
			params.addBodyParameter("order", "leacount");
			break;
		}
		// The tag carries i so onResponse can route the reply. Without the REQUEST_LOAD_MORE flag the reply
		// counts as a refresh, not a load-more.
		addRequestPost("http://app.prize-mall.example/index.php?tp=goods", params, Tag.create(i));
	}

	/**
	 * 获取相对应商品列表适配器
	 * 
	 * @param data
	 *            数据源
	 * @return 商品列表适配器
	 */
	private QuickAdapter getAdapter(List<Map<String, Object>> data) {
		// Binds icon, title, account and leacount of each row map to the four views. The id and
		// name entries are not displayed; the click handler below reads id, name and account, and
		// onItemClick reads id.
		return new QuickAdapter(this, data, R.layout.item_exprize_info, new String[] { "icon", "title", "account", "leacount" }, new int[] { R.id.iv_expiry_info,
				R.id.tv_expiry_name, R.id.tv_expiry_gold, R.id.tv_expiry_surplus }) {

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				// The listener is set again on every getView call because views are recycled, so
				// the position it captures is always the row the view currently shows.
				View conView = super.getView(position, convertView, parent);
				TextView btn_expiry = (TextView) conView.findViewById(R.id.btn_expiry);
				btn_expiry.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Exchange is offered only to a logged-in user; otherwise a toast appears
						// and nothing opens. The row's id, name and account are passed as id,
						// goods_name and goods_gold.
						if (User.getInstance().isLogin()) {
							@SuppressWarnings("unchecked")
							Map<String, Object> map = (Map<String, Object>) getItem(position);
							String id = (String) map.get("id");
							String name = (String) map.get("name");
							String gold = (String) map.get("account");
							Intent intent = new Intent();
							intent.putExtra("id", id);
							intent.putExtra("goods_name", name);
							intent.putExtra("goods_gold", gold);
							intent.setClass(PrizeArticleActivity.this, PrizeExchangeAcitivity.class);
							startActivity(intent);
						} else {
							T.toast("登录后才能兑换奖品哦！");
						}
					}
				});
				return conView;
			}
		};
	}

	private void initData() {
		allRefreshListView = new PullToRefreshListView(this);
		allListView = allRefreshListView.getRefreshableView();
		allListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		// A fresh list is assigned before the adapter is built over it; later code only mutates
		// it.
		allGroupData = new ArrayList<Map<String, Object>>();
		allAdapter = getAdapter(allGroupData);
		allListView.setAdapter(allAdapter);
		allListView.setOnItemClickListener(this);
		allRefreshListView.setOnRefreshListener(this);
		// Only this first list is pulled here, with the arguments true and 500; the other two
		// lists get their data from initOtherPagerData.
		allRefreshListView.doPullRefreshing(true, 500);

		priceRefreshListView = new PullToRefreshListView(this);
		priceListView = priceRefreshListView.getRefreshableView();
		priceListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		priceAdapter = getAdapter(priceGroupData);
		priceListView.setAdapter(priceAdapter);
		priceListView.setOnItemClickListener(this);
		priceRefreshListView.setOnRefreshListener(this);

		countRefreshListView = new PullToRefreshListView(this);
		countListView = countRefreshListView.getRefreshableView();
		countListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		countAdapter = getAdapter(countGroupData);
		countListView.setAdapter(countAdapter);
		countListView.setOnItemClickListener(this);
		countRefreshListView.setOnRefreshListener(this);

		mArticleListViews.add(allRefreshListView);
		mArticleListViews.add(priceRefreshListView);
		mArticleListViews.add(countRefreshListView);
		// The pages are the three prebuilt list views. instantiateItem returns the view itself as
		// the page key, and isViewFromObject matches it by identity.
		pager.setAdapter(new PagerAdapter() {
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(mArticleListViews.get(position));
				return mArticleListViews.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView(mArticleListViews.get(position));
			}

			@Override
			public int getCount() {
				return mArticleListViews.size();
			}
		});
		pager.setOnPageChangeListener(this);
		// With three pages, a limit of 3 keeps every page attached, so no list view is removed and
		// re-added while swiping.
		pager.setOffscreenPageLimit(3);
		radioGroup.setOnCheckedChangeListener(this);
	}

	@Override
	public void onResponse(IAsync.ResponseData response) {
		super.onResponse(response);
		// tag.what selects the list. arg1 == REQUEST_LOAD_MORE marks a load-more reply from onPullUpToRefresh.
		Tag tag = response.getTag();
		switch (tag.what) {
		case 0:
			// Refresh example: the first reply finds allListBean null, so it is stored in both
			// beans. A later pull-down whose first item id equals the stored first id shows the
			// toast and breaks out of the switch, so the rows and the scroll-load setting stay
			// untouched.
			PrizeArticleListBean allTmpBean = New.parse(response.getContent(), PrizeArticleListBean.class);
			if (allTmpBean != null) {
				if (allTmpBean.isSuccess()) {
					if (tag.arg1 == REQUEST_LOAD_MORE) {
						// The held bean's info and the new page's info go to
						// DataController.loadMore. Rows are then rebuilt from allListBean, so
						// whatever loadMore leaves in it is what shows.
						DataController.loadMore(allListBean.getInfo(), allTmpBean.getInfo());
					} else {
						// Any exception here, such as get(0) on an empty reply, also breaks out of
						// the switch silently, leaving the rows and the scroll-load state as they
						// were.
						try {
							if (allListBean != null && allFListBean != null) {
								if (allFListBean.getInfo().getInfo().get(0).getId()
										.equals(allTmpBean.getInfo().getInfo().get(0).getId())) {
									T.toast("暂时没有新内容哦!");
									break;
								}
							}
							allListBean = allTmpBean;
							allFListBean = allTmpBean;
						} catch (Exception e) {
							break;
						}
					}
					// Rows are rebuilt from the whole held bean, not only the new reply, so after
					// a load-more the list shows every page held.
					if (allGroupData != null)
						allGroupData.clear();
					for (PrizeArticleListBean.PrizeArticleInfo info : allListBean.getInfo().getInfo()) {
						Map<String, Object> map = New.map();
						map.put("id", info.getId());
						map.put("name", info.getName());
						map.put("icon", info.getApp_pic());
						map.put("title", info.getSubtitle());
						map.put("account", info.getAccount());
						map.put("leacount", info.getLeacount());
						allGroupData.add(map);
					}
					allAdapter.notifyDataSetChanged();
				}
				// This runs even when isSuccess is false: a null or empty item list turns scroll
				// loading off, and otherwise T.isLoadMore decides from the reply's item count and
				// info.
				if (allTmpBean.getInfo() == null || allTmpBean.getInfo().getInfo() == null || allTmpBean.getInfo().getInfo().isEmpty()) {
					allRefreshListView.setScrollLoadEnabled(false);
				} else {
					allRefreshListView.setScrollLoadEnabled(T.isLoadMore(allTmpBean.getInfo().getInfo().size(), allTmpBean.getInfo()));
				}
			}
			break;
		// Cases 1 and 2 repeat case 0 for the price and count tabs, each with its own beans, row
		// list, adapter and view, so a change to one case needs the same change in the others.
		case 1:
			PrizeArticleListBean priceTmpBean = New.parse(response.getContent(), PrizeArticleListBean.class);
			if (priceTmpBean != null) {
				if (priceTmpBean.isSuccess()) {
					if (tag.arg1 == REQUEST_LOAD_MORE) {
						DataController.loadMore(priceListBean.getInfo(), priceTmpBean.getInfo());
					} else {
						try {
							if (priceListBean != null && priceFListBean != null) {
								if (priceFListBean.getInfo().getInfo().get(0).getId()
										.equals(priceTmpBean.getInfo().getInfo().get(0).getId())) {
									T.toast("暂时没有新内容哦!");
									break;
								}
							}
							priceListBean = priceTmpBean;
							priceFListBean = priceTmpBean;
						} catch (Exception e) {
							break;
						}
					}
					if (priceGroupData != null)
						priceGroupData.clear();
					for (PrizeArticleListBean.PrizeArticleInfo info : priceListBean.getInfo().getInfo()) {
						Map<String, Object> map = New.map();
						map.put("id", info.getId());
						map.put("name", info.getName());
						map.put("icon", info.getApp_pic());
						map.put("title", info.getSubtitle());
						map.put("account", info.getAccount());
						map.put("leacount", info.getLeacount());
						priceGroupData.add(map);
					}
					priceAdapter.notifyDataSetChanged();
				}
				if (priceTmpBean.getInfo() == null || priceTmpBean.getInfo().getInfo() == null || priceTmpBean.getInfo().getInfo().isEmpty()) {
					priceRefreshListView.setScrollLoadEnabled(false);
				} else {
					priceRefreshListView.setScrollLoadEnabled(T.isLoadMore(priceTmpBean.getInfo().getInfo().size(), priceTmpBean.getInfo()));
				}
			}
			break;
		case 2:
			PrizeArticleListBean countTmpBean = New.parse(response.getContent(), PrizeArticleListBean.class);
			if (countTmpBean != null) {
				if (countTmpBean.isSuccess()) {
					if (tag.arg1 == REQUEST_LOAD_MORE) {
						DataController.loadMore(countListBean.getInfo(), countTmpBean.getInfo());
					} else {
						try {
							if (countListBean != null && countFListBean != null) {
								if (countFListBean.getInfo().getInfo().get(0).getId()
										.equals(countTmpBean.getInfo().getInfo().get(0).getId())) {
									T.toast("暂时没有新内容哦!");
									break;
								}
							}
							countListBean = countTmpBean;
							countFListBean = countTmpBean;
						} catch (Exception e) {
							break;
						}
					}
					if (countGroupData != null)
						countGroupData.clear();
					for (PrizeArticleListBean.PrizeArticleInfo info : countListBean.getInfo().getInfo()) {
						Map<String, Object> map = New.map();
						map.put("id", info.getId());
						map.put("name", info.getName());
						map.put("icon", info.getApp_pic());
						map.put("title", info.getSubtitle());
						map.put("account", info.getAccount());
						map.put("leacount", info.getLeacount());
						countGroupData.add(map);
					}
					countAdapter.notifyDataSetChanged();
				}
				if (countTmpBean.getInfo() == null || countTmpBean.getInfo().getInfo() == null || countTmpBean.getInfo().getInfo().isEmpty()) {
					countRefreshListView.setScrollLoadEnabled(false);
				} else {
					countRefreshListView.setScrollLoadEnabled(T.isLoadMore(countTmpBean.getInfo().getInfo().size(), countTmpBean.getInfo()));
				}
			}
			break;
		}
	}

	/**
	 * Maps a radio button to its page. onPageSelected maps the other way, and both must keep the
	 * order all, price, count.
	 */
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.article_alls:
			pager.setCurrentItem(0);
			break;
		case R.id.article_price:
			pager.setCurrentItem(1);
			break;
		case R.id.article_count:
			pager.setCurrentItem(2);
			break;
		}
	}

	/**
	 * Required by OnPageChangeListener; tab sync is done only in onPageSelected.
	 */
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageSelected(int position) {
		switch (position) {
		case 0:
			radioGroup.check(R.id.article_alls);
			break;
		case 1:
			radioGroup.check(R.id.article_price);
			break;
		case 2:
			radioGroup.check(R.id.article_count);
			break;
		}
	}

	// 下拉刷新
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// refreshView is matched against the three list views to pick tag 0, 1 or 2, and each pull
		// makes its own request() call.
		if (refreshView.equals(allRefreshListView)) {
			performRequest(0);
			request();
		} else if (refreshView.equals(priceRefreshListView)) {
			performRequest(1);
			request();
		} else if (refreshView.equals(countRefreshListView)) {
			performRequest(2);
			request();
		}
	}

	// 上拉刷新
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Load-more sends the same op, gc_id and order as the tab's refresh, so the next page
		// keeps the same sort. The held bean supplies the paging state, and REQUEST_LOAD_MORE in the tag marks
		// the reply as load-more.
		if (refreshView.equals(allRefreshListView)) {
			// The all tab sends no order, as performRequest(0) does. The login state is passed
			// both to buildLoadMoreUrl and to addRequestPost.
			params = new RequestParams();
			params.addBodyParameter("op", "typelist");
			params.addBodyParameter("gc_id", id);
			// allListBean为你持有的数据bean
			addRequestPost("http://app.prize-mall.example/index.php?tp=goods", DataController.buildLoadMoreUrl(params, allListBean.getInfo(), User.getInstance().isLogin()), Tag.create(0, REQUEST_LOAD_MORE), User.getInstance().isLogin()).request();
		} else if (refreshView.equals(priceRefreshListView)) {
			params = new RequestParams();
			params.addBodyParameter("op", "typelist");
			params.addBodyParameter("gc_id", id);
			params.addBodyParameter("order", "account");
			addRequestPost("http://app.prize-mall.example/index.php?tp=goods", DataController.buildLoadMoreUrl(params, priceListBean.getInfo(), User.getInstance().isLogin()), Tag.create(1, REQUEST_LOAD_MORE), User.getInstance().isLogin()).request();
		} else if (refreshView.equals(countRefreshListView)) {
			params = new RequestParams();
			params.addBodyParameter("op", "typelist");
			params.addBodyParameter("gc_id", id);
			params.addBodyParameter("order", "leacount");
			addRequestPost("http://app.prize-mall.example/index.php?tp=goods", DataController.buildLoadMoreUrl(params, countListBean.getInfo(), User.getInstance().isLogin()), Tag.create(2, REQUEST_LOAD_MORE), User.getInstance().isLogin()).request();
		}
	}

	/**
	 * Ends both the pull-down and pull-up indicators on all three lists rather than reading the
	 * tags in allResponses, so whichever list started the batch gets reset.
	 */
	public void allRequestFinished(Map<Object, IAsync.ResponseData> allResponses) {
		super.allRequestFinished(allResponses);
		allRefreshListView.onPullDownRefreshComplete();
		allRefreshListView.onPullUpRefreshComplete();
		priceRefreshListView.onPullDownRefreshComplete();
		priceRefreshListView.onPullUpRefreshComplete();
		countRefreshListView.onPullDownRefreshComplete();
		countRefreshListView.onPullUpRefreshComplete();
	}

	/**
	 * The parameter id shadows the category id field; the row's id comes from its map.
	 * String.valueOf turns a missing id into the text "null" rather than throwing.
	 */
	public void onItemClick(AdapterView<?> entry, View v, int pos, long id) {
		@SuppressWarnings("unchecked")
		Map<String, Object> clickMap = (Map<String, Object>) entry.getItemAtPosition(pos);
		String clickId = String.valueOf(clickMap.get("id"));
		Intent intent = new Intent();
		intent.putExtra("id", clickId);
		intent.setClass(this, PrizeDetailActivity.class);
		startActivity(intent);
	}
}
