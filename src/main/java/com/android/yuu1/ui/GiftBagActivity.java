/*
 * Shows a gift centre with two tabs that list gifts from the same endpoint, sent with gifttype "1"
 * in the first tab and "2" in the second. In each fragment, a refresh or load-more reply with tag
 * what 0 rebuilds groupData from giftBagBean, and the adapter then calls setViewValue for each
 * bound view. setViewValue picks the action button's label from the item's btn_status, and a tap
 * sends a reservation (what 1, row in arg1), sends a claim (what 2, row kept in btn_postion) or
 * opens ShakeActivity. When a reply succeeds it writes status 7 or 6 back into giftBagBean and
 * re-renders the list. The top-right icon opens the user's own gifts, or the login screen when
 * nobody is logged in.
 */
package com.android.yuu1.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.yuu1.R;
import com.android.yuu1.adapter.QuickAdapter;
import com.android.yuu1.model.GetGiftBean;
import com.android.yuu1.model.GiftBagBean;
import com.android.yuu1.model.User;
import com.android.yuu1.util.DataController;
import com.android.yuu1.util.DialogHelper;
import com.android.yuu1.util.L;
import com.android.yuu1.util.New;
import com.android.yuu1.util.SharedPreferencesHelper;
import com.android.yuu1.util.T;
import com.android.yuu1.util.Tag;
import com.android.yuu1.util.ViewHelper;
import com.android.yuu1.view.pullrefresh.PullToRefreshBase;
import com.lidroid.xutils.http.RequestParams;

import java.util.List;
import java.util.Map;

/**
 * 礼包中心
 */
public class GiftBagActivity extends TabsActivity {

	/**
	 * Sets up the title bar and registers the two tabs in display order; each fragment is created
	 * fresh on every call.
	 */
	@Override
	public void init(Bundle savedInstanceState) {
		setTitle("礼包中心");
		setLeft(R.drawable.slt_ic_back);
		setRight(R.drawable.slt_ic_giftbag);
		addTab("全部礼包", new AllGiftBagFragment());
		addTab("激活码", new CdkeyFragment());
	}

	@Override
	public void onRightClick(View v) {
		// Viewing owned gifts needs a logged-in user; otherwise a hint is shown and the login
		// screen opens instead.
		super.onRightClick(v);
		if (User.getInstance().isLogin()) {
			startActivity(new Intent(this, MyGiftBagActivity.class));		 
		} else {
			T.toast("你还没有登录哦");
			startActivity(new Intent(this, LoginActivity.class));
		}

	}

	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		// The back icon behaves exactly like the system back key.
		onBackPressed();
	}

	/**
	 * giftBagBean holds the loaded gift items and groupData is the adapter's flat copy of them,
	 * rebuilt on every list reply. A row position indexes both, so the two must stay in the same
	 * order.
	 */
	public static class AllGiftBagFragment extends PullListFragment
			implements AdapterView.OnItemClickListener, QuickAdapter.ViewBinder {

		private QuickAdapter adapter;
		private List<Map<String, Object>> groupData;
		private DialogHelper dh;
		private String CdKey;
		/**
		 * Row of the most recent claim request, read by the what 2 reply to mark that row as
		 * claimed.
		 */
		private int btn_postion;
		/**
		 * firstBagBean keeps the last full refresh and is used only to detect whether a new
		 * refresh brought anything new.
		 */
		private GiftBagBean giftBagBean,firstBagBean;

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			setMode(2);
			groupData = New.list();
			// Each key is bound to the view id at the same index, so "btn_type" feeds ll_center.
			// The "id" and "cdkey" values placed in the maps are not shown in the row and are only
			// read by onItemClick.
			adapter = new QuickAdapter(getActivity(), groupData,
					R.layout.item_list_giftbag, new String[] { "icon",
							"name", "remain", "etime", "get", "btn_type","remind" },
							new int[] { R.id.ic_img, R.id.tv_name,
									R.id.tv_residue2, R.id.tv_time, R.id.v_get,
									R.id.ll_center });
			adapter.setViewBinder(this);
			getListView().setFastScrollEnabled(true);
			setAdapter(adapter);
			setOnItemClickListener(this);
			// Pull-down reloads the first page, and pull-up asks for the next one.
			getPullToRefreshList().setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>(){
				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
					// 下拉刷新
					performRequest();
				}
				
				// Uses the same body as performRequest, passed through
				// DataController.buildLoadMoreUrl with the current giftBagBean. The
				// REQUEST_LOAD_MORE marker in arg1 makes onResponse take the load-more branch
				// instead of replacing the list.
				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
					// 上拉加载
	                RequestParams params = new RequestParams();
	                params.addBodyParameter("op", "virlist");
					params.addBodyParameter("uid", User.getInstance().getUid());
					params.addBodyParameter("gifttype", "1");

					addRequestPost("http://app.giftcenter.example/index.php?tp=gift", DataController.buildLoadMoreUrl(params, giftBagBean, User.getInstance().isLogin()), Tag.create(0, REQUEST_LOAD_MORE), User.getInstance().isLogin())
		            .request();
				}
			});
			// Starts the first load through the pull-down path, because performRequest is called
			// only from the refresh listener and onUserChanged.
			getPullToRefreshList().doPullRefreshing(true, 500);
		}

		@Override
		public void onUserChanged(User user) {
			super.onUserChanged(user);
			firstBagBean = null;
			performRequest();
		}

		/**
		 * Requests the first page without the load-more marker, so its reply replaces giftBagBean.
		 */
		private void performRequest() {
			RequestParams params = new RequestParams();
			params.addBodyParameter("op", "virlist");
			params.addBodyParameter("uid", User.getInstance().getUid());
			params.addBodyParameter("gifttype", "1");

			addRequestPost("http://app.giftcenter.example/index.php?tp=gift", params, Tag.create(0)).request();
		}

		@Override
		public void onResponse(IAsync.ResponseData data) {
			super.onResponse(data);
			Tag tag = data.getTag();
			// tag.what tells the three reply kinds apart: 0 list, 1 reservation, 2 claim.
			switch (tag.what) {
			case 0:// 礼包列表
				GiftBagBean tmpBean = New.parse(data.getContent(), GiftBagBean.class);
				// A reply that is not a success leaves the list, the adapter and the scroll-load
				// setting untouched.
				if(tmpBean.isSuccess()){
				if (tag.arg1 == REQUEST_LOAD_MORE) {
					DataController.loadMore(giftBagBean, tmpBean);
				} else {
					// Turns scroll loading back on for a fresh list; the setScrollLoadEnabled call
					// further down then sets its final state.
					getPullToRefreshList().setScrollLoadEnabled(true);
					//加载最新数据和服务器比较，如果相等则提示没有新内容
					if(giftBagBean!=null && firstBagBean!=null){
						// Compares only the first item's id. For example, if the last refresh
						// started with id "12" and the new one also starts with "12", the hint is
						// shown, but the list is still replaced.
						if(firstBagBean.getInfo().get(0).getId().equals(tmpBean.getInfo().get(0).getId())){
							T.toast("暂时没有新内容哦!");
						}
					}
					// Both fields point to the same object until the next full refresh.
					giftBagBean = tmpBean;
					firstBagBean = tmpBean;
				}	
				// The whole list is rebuilt from giftBagBean, so after a load-more only what
				// DataController.loadMore leaves in giftBagBean is displayed.
				groupData.clear();
				for (GiftBagBean.GiftBagInfo info : giftBagBean.getInfo()) {
					Map<String, Object> map = New.map();
					map.put("name", info.getName());
					map.put("icon", info.getIcon());
					map.put("remain", String.valueOf(info.getRemain()));
					map.put("etime", info.getEtime());
					map.put("id", info.getId());
					map.put("btn_type", info.getBtn_status());
					map.put("cdkey", info.getNumber());
					map.put("remind", info.getRemind());
					groupData.add(map);
				}
				adapter.notifyDataSetChanged();
				// Decided from the size of the page just received, not from the size of the merged
				// list.
				getPullToRefreshList().setScrollLoadEnabled(T.isLoadMore(tmpBean.getInfo().size(), tmpBean));
				}
				break;
				
			case 1:// 点击预约
				GetGiftBean getGiftBean = New.parse(data.getContent(),GetGiftBean.class);
				if (getGiftBean.isSuccess()) {
					T.toast("预约成功");
					// tag.arg1 carries the row position recorded when the reservation was tapped.
					// Status 7 makes that row's button read "已预约".
					giftBagBean.getInfo().get(tag.arg1).setBtn_status(7);
					adapter.notifyDataSetChanged();
					// 统计预约礼包次数
					T.addShare("giftbag_sum");
					// 抽点提示新获得礼包
					boolean isshow = SharedPreferencesHelper.getBoolean(
							"myMarket_dot", false);
					// The assistant tab dot is lit once and the flag is cleared, so a second reply
					// does not light it again until something sets the flag again.
					if (isshow) {
						MainActivity.setShowDot(MainActivity.TAB_ASSISTANT, true);
						SharedPreferencesHelper.putBoolean("myMarket_dot",
								false);
					}
			} else {
				// Any reply that is not a success is reported as "already reserved", whatever the
				// server said.
				T.toast("你已经预约该礼包");
			}					
				break;
			case 2://立即领取
				 GetGiftBean giftBag = New.parse(data.getContent(),
						GetGiftBean.class);
				if (giftBag.isSuccess()) {
					// 统计领取礼包次数
					T.addShare("giftbag_sum");
					// 抽点提示新获得礼包
					boolean isshow = SharedPreferencesHelper.getBoolean(
							"myMarket_dot", false);
					if (isshow) {
						MainActivity.setShowDot(MainActivity.TAB_ASSISTANT, true);
						SharedPreferencesHelper.putBoolean("myMarket_dot",
								false);
					}
					// Status 6 is the only state that setState renders disabled, so this row
					// cannot be claimed again.
					giftBagBean.getInfo().get(btn_postion).setBtn_status(6);
					adapter.notifyDataSetChanged();
					// Stored in a field because the copy button's listener reads it later, when it
					// is tapped.
					CdKey = giftBag.getInfo().getNumber();
					dh = new DialogHelper(getActivity());
					dh.setView(R.layout.item_dialog_copykey);
					dh.setCancel(true);
					dh.setViewValue(R.id.tv_cdkey, CdKey);
					dh.setViewValue(R.id.ll_copy, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							T.copyToClipboard(CdKey);
							dh.dismiss();
						}
					});
					dh.show();

				} else {
					// On failure the server's own message is shown, unlike the reservation branch.
					T.toast(giftBag.getMsg());
				}
				break;

			}
		}

		/**
		 * 设置按钮状态
		 */
		private void setState(TextView v, String text, int txtColor, int bg, boolean enable) {
			// Applies label, colour state list, background and enabled flag together. txtColor
			// must name a colour state list resource.
			v.setText(text);
			v.setTextColor(getResources().getColorStateList(txtColor));
			v.setBackgroundResource(bg);
			v.setEnabled(enable);
		}
		
		@Override
		public boolean setViewValue(View parent, View view, Object data,
				final int position) {
			if (position == giftBagBean.getInfo().size()) {
				L.e("数组越界");
			}
			// The position indexes giftBagBean directly; this holds because groupData is built
			// from it in the same order.
			final GiftBagBean.GiftBagInfo info = giftBagBean.getInfo().get(position);
			// For the time view, data is the item's "etime" value, shown with a prefix.
			if (view.getId() == R.id.tv_time) {
				String etime = data.toString();
				TextView tv_time = (TextView) view
						.findViewById(R.id.tv_time);
				tv_time.setText("有效日期：" + etime);
				return true;
			} else if (view.getId() == R.id.ll_center) {
				int type = info.getBtn_status();
				// Statuses 1, 4 and 6 show the remaining count and expiry date, and 2, 3 and 7
				// show the reminder text instead. Any other status leaves both panels as they
				// were.
				if (type == 1 || type == 4 || type == 6) {
					view.findViewById(R.id.llyt_already).setVisibility(
							View.GONE);
					view.findViewById(R.id.ll_get).setVisibility(
							View.VISIBLE);
					TextView tv_residue2 = (TextView) view
							.findViewById(R.id.tv_residue2);
					TextView tv_time = (TextView) view
							.findViewById(R.id.tv_time);
					tv_residue2.setText(String.valueOf(info.getRemain()));
					tv_time.setText("有效日期：" + info.getEtime());
				} else if (type == 3 || type == 2 || type == 7) {
					view.findViewById(R.id.llyt_already).setVisibility(
							View.VISIBLE);
					view.findViewById(R.id.ll_get).setVisibility(
							View.GONE);
					TextView tv_already = (TextView) view
							.findViewById(R.id.tv_already);
					// Concatenating with "" turns the reminder into text, which reads "null" when
					// it is null.
					tv_already.setText(""+info.getRemind());
				}
				return true;
			} else if (view.getId() == R.id.v_get) {
				TextView tv_get = (TextView)view;
				int btn_status = info.getBtn_status();
				// Status 5 and unknown statuses leave the button's previous label. Status 7 stays
				// enabled, but the click switch has no case for it, so a tap does nothing.
				switch(btn_status){
				case 1:
					setState(tv_get, "立即领取",R.color.slt_red_white, R.drawable.slt_red_border_btn,true);
				break;
				
				case 2:
					setState(tv_get, "预约", R.color.slt_red2_white,R.drawable.slt_rect_stroke_blue,true);
				break;
			
				case 3:
					setState(tv_get, "预约", R.color.slt_red2_white,R.drawable.slt_rect_stroke_blue,true);
				break;
				
				case 4:
					setState(tv_get,"摇一摇",R.color.slt_gree_white,R.drawable.slt_rect_stroke_green,true);
				break;
				
				case 6:
					setState(tv_get,"已领取",R.color.slt_gray_white,R.drawable.slt_rect_stroke_gray,false);
				break;
				
				case 7:
					setState(tv_get, "已预约",R.color.slt_gray_white,R.drawable.slt_rect_stroke_gray,true);
				break;
				}
				// A new listener is attached on every bind and replaces the previous one; it
				// captures this bind's info and position.
				view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (User.getInstance().isLogin()) {
							Intent intent = new Intent();
							// The status is read at tap time from the info object captured at bind
							// time.
							int type = info.getBtn_status();
							switch (type) {
							case 1:// 点击领取

								if (User.getInstance().isLogin()) {
									dh = new DialogHelper(getActivity());
									dh.setView(R.layout.item_dialog_getcdkey);
									dh.setCancel(true);
									dh.setViewValue(R.id.tv_gamename,
											info.getName());
									dh.setViewValue(R.id.tv_gold, "需要金币："
											+ info.getConsume());
									dh.setViewValue(R.id.linear1,
											new View.OnClickListener() {
												@Override
												public void onClick(
														View v) {
													
													// The consume value must be a decimal integer
													// string, or parseInt throws. For example, 50 coins
													// minus a cost of "80" is -30, so the user is
													// warned; 100 minus 80 is 20, so the request goes
													// out.
													if (User.getInstance()
															.getAccount() - Integer
															.parseInt(info
																	.getConsume()) < 0) {
														T.toast("金币不足");
													} else {
														final String uid = User.getInstance().getUid();
														RequestParams params = new RequestParams();
														params.addBodyParameter("op", "getgift");
														params.addBodyParameter("uid", uid);
														params.addBodyParameter("giftid", info.getId());
														params.addBodyParameter("gtype", "1");
														params.addBodyParameter("code",T.addKey(uid));
														addRequestPost("http://app.giftcenter.example/index.php?tp=gift",params,
																Tag.create(2)).request();
														// Recorded only after the request is queued; a later
														// claim before the reply arrives replaces it.
														btn_postion = position;
														dh.dismiss();
													}
												}
											});
									dh.setViewValue(R.id.linear,
											new View.OnClickListener() {
												@Override
												public void onClick(
														View v) {
													dh.dismiss();
												}
											});
									dh.show();
								} else {
									com.android.yuu1.util.T
											.toast("您还没有登录");
									// 跳转到登录界面
									startActivity(new Intent(
											getActivity(),
											LoginActivity.class));
								}
								break;
							// Both reservable statuses send the same "attention" request, and the
							// row position travels in the tag's arg1 instead of a field.
							case 2:
							case 3:// 点击预约
								T.Set_JpushTag(getActivity(), info.getName());
								RequestParams params = new RequestParams();
								params.addBodyParameter("op", "attention");
								params.addBodyParameter("giftid", info.getId());
								params.addBodyParameter("uid", User
										.getInstance().getUid());
								params.addBodyParameter("type", "2");
								addRequestPost("http://app.giftcenter.example/index.php?tp=gift", params,
										Tag.create(1, position)).request();
								break;
							// No request is made here; ShakeActivity receives the gift id and
							// name.
							case 4:// 摇一摇
								intent.putExtra("giftid", info.getId());
								intent.putExtra("giftname", info.getName());
								intent.setClass(getActivity(),
										ShakeActivity.class);
								startActivity(intent);
								break;
							}
						} else {
							com.android.yuu1.util.T.toast("你还没有登录哦！");
							// 跳转到登录界面
							startActivity(new Intent(getActivity(),
									LoginActivity.class));
						}
					}

				});
				return true;
			}
			return false;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Reads back the map built in onResponse. "btn_type" is unboxed to int, and every map
			// built there holds it.
			Map<String, Object> map = (Map<String, Object>) parent
					.getItemAtPosition(position);
			String mId = (String) map.get("id");
			int type = (Integer) map.get("btn_type");
			String cdnumber = (String) map.get("cdkey");
			String giftnameString = (String) map.get("name");

			Intent intent = new Intent();
			intent.putExtra("type", type);
			intent.putExtra("id", mId);
			intent.putExtra("giftname", giftnameString);
			intent.putExtra("cdkey", cdnumber);
			intent.setClass(getActivity(), GiftBagDetailActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Works like the first tab with gifttype "2". It has no refresh-snapshot check, and no
	 * statistics or tab dot on reservation or claim.
	 */
	public static class CdkeyFragment extends PullListFragment
			implements AdapterView.OnItemClickListener, QuickAdapter.ViewBinder {

		private DialogHelper dh;
		private QuickAdapter adapter;
		private String CdKey;
		private int btn_postion;
		private List<Map<String, Object>> groupData;
		private GiftBagBean giftBagBean;

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			setMode(2);
			groupData = New.list();
			// Only five key and id pairs are bound here. ll_center is not among the ids, and the
			// empty key is bound to v_get.
			adapter = new QuickAdapter(getActivity(), groupData,
					R.layout.item_list_giftbag, new String[] { "icon",
							"name", "remain", "etime", "" }, new int[] {
							R.id.ic_img, R.id.tv_name, R.id.tv_residue2,
							R.id.tv_time, R.id.v_get });
			adapter.setViewBinder(this);
			getListView().setFastScrollEnabled(true);
			setAdapter(adapter);
			setOnItemClickListener(this);
			getPullToRefreshList().setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>(){
				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
					// 下拉刷新
					performRequest();
				}
				
				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
					// 上拉加载
	                RequestParams params = new RequestParams();
	                params.addBodyParameter("op", "virlist");
					params.addBodyParameter("uid", User.getInstance().getUid());
					params.addBodyParameter("gifttype", "2");

					addRequestPost("http://app.giftcenter.example/index.php?tp=gift", DataController.buildLoadMoreUrl(params, giftBagBean, User.getInstance().isLogin()), Tag.create(0, REQUEST_LOAD_MORE), User.getInstance().isLogin())
		            .request();
				}
			});
			// Starts the first load through the pull-down path, as in the first tab.
			getPullToRefreshList().doPullRefreshing(true, 5);
		}

		@Override
		public void onUserChanged(User user) {
			super.onUserChanged(user);
			// There is no snapshot state to reset, so this only reloads.
			performRequest();
		}

		private void performRequest() {
			RequestParams params = new RequestParams();
			params.addBodyParameter("op", "virlist");
			params.addBodyParameter("uid", User.getInstance().getUid());
			params.addBodyParameter("gifttype", "2");

			addRequestPost("http://app.giftcenter.example/index.php?tp=gift", params, Tag.create(0)).request();

		}

		@Override
		public void onResponse(IAsync.ResponseData data) {
			super.onResponse(data);
			Tag tag = data.getTag();
			switch (tag.what) {
			case 0:// 激活码列表
				GiftBagBean tmpBean = New.parse(data.getContent(), GiftBagBean.class);
				if(tmpBean.isSuccess()){
				// A load-more reply goes to DataController.loadMore; a full reply replaces the
				// list.
				if (tag.arg1 == REQUEST_LOAD_MORE) {
					DataController.loadMore(giftBagBean, tmpBean);
				} else {
					giftBagBean = tmpBean;
				}	
				groupData.clear();
				for (GiftBagBean.GiftBagInfo info : giftBagBean.getInfo()) {
					Map<String, Object> map = New.map();
					map.put("name", info.getName());
					map.put("icon", info.getIcon());
					map.put("remain", String.valueOf(info.getRemain()));
					map.put("etime", info.getEtime());
					map.put("id", info.getId());
					map.put("btn_type", info.getBtn_status());
					map.put("cdkey", info.getNumber());
					groupData.add(map);
				}
				adapter.notifyDataSetChanged();
				// Scroll loading is decided from the received page's size and the bean.
				getPullToRefreshList().setScrollLoadEnabled(T.isLoadMore(tmpBean.getInfo().size(), tmpBean));
				}
				break;
			case 1:// 点击预约
				GetGiftBean getGiftBean = New.parse(data.getContent(),
						GetGiftBean.class);
				if (getGiftBean.isSuccess()) {
					T.toast("预约成功");
					// The row position comes from the tag set when the reservation was tapped.
					giftBagBean.getInfo().get(tag.arg1).setBtn_status(7);
					adapter.notifyDataSetChanged();
				} else {
					// Every reply that is not a success is shown as "already reserved".
					T.toast("你已经预约该礼包");
				}

				break;
			case 2:// 点击领取
				GetGiftBean giftBag = New.parse(data.getContent(),
						GetGiftBean.class);
				if (giftBag.isSuccess()) {
					// Kept in a field for the copy button's listener.
					CdKey = giftBag.getInfo().getNumber();
					// Marks the claimed row disabled through status 6.
					giftBagBean.getInfo().get(btn_postion).setBtn_status(6);
					adapter.notifyDataSetChanged();
					dh = new DialogHelper(getActivity());
					dh.setView(R.layout.item_dialog_copykey);
					dh.setCancel(true);
					dh.setViewValue(R.id.tv_cdkey, CdKey);
					dh.setViewValue(R.id.ll_copy, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							T.copyToClipboard(CdKey);
							dh.dismiss();
						}
					});
					dh.show();
				} else {
					T.toast(giftBag.getMsg());
				}
				break;
			}
		}
		
		private void setState(TextView v, String text, int txtColor, int bg, boolean enable) {
			v.setText(text);
			v.setTextColor(getResources().getColorStateList(txtColor));
			v.setBackgroundResource(bg);
			v.setEnabled(enable);
		}

		@Override
		public boolean setViewValue(View parent, View view, Object data,
				final int position) {
			if (position == giftBagBean.getInfo().size()) {
				L.e("数组越界");
			}
			final GiftBagBean.GiftBagInfo info = giftBagBean.getInfo().get(
					position);

			if (view.getId() == R.id.tv_time) {
				String etime = data.toString();
				TextView tv_time = (TextView) view.findViewById(R.id.tv_time);
				tv_time.setText("有效日期：" + etime);
				return true;
			} else if (view.getId() == R.id.ic_img) {
				// Loads the icon into the view. This branch does not return true, so the method
				// returns false for the icon view too.
				ViewHelper.display(view, info.getIcon());
			} else if (view.getId() == R.id.ll_center) {
				int type = info.getBtn_status();
				if (type == 1 || type == 4 || type == 6) {
					view.findViewById(R.id.llyt_already).setVisibility(
							View.GONE);
					view.findViewById(R.id.ll_get).setVisibility(
							View.VISIBLE);
					TextView tv_residue2 = (TextView) view
							.findViewById(R.id.tv_residue2);
					TextView tv_time = (TextView) view
							.findViewById(R.id.tv_time);
					tv_residue2.setText(String.valueOf(info.getRemain()));
					tv_time.setText("有效日期：" + info.getEtime());
				} else if (type == 3 || type == 2 || type == 7) {
					// Here the reminder text comes from the bound data value, not from info.
					String remind = data.toString();
					view.findViewById(R.id.llyt_already).setVisibility(
							View.VISIBLE);
					view.findViewById(R.id.ll_get).setVisibility(
							View.GONE);
					TextView tv_already = (TextView) view
							.findViewById(R.id.tv_already);
					tv_already.setText(remind);
				}
				return true;
			} else if (view.getId() == R.id.v_get) {
				TextView tv_get = (TextView)view;
				int btn_status = info.getBtn_status();
				switch(btn_status){
				case 1:
					setState(tv_get, "立即领取",R.color.slt_red_white, R.drawable.slt_red_border_btn,true);
				break;
				
				case 2:
					setState(tv_get, "预约", R.color.slt_red2_white,R.drawable.slt_rect_stroke_blue,true);
				break;
			
				case 3:
					setState(tv_get, "预约", R.color.slt_red2_white,R.drawable.slt_rect_stroke_blue,true);
				break;
				
				case 4:
					setState(tv_get,"摇一摇",R.color.slt_gree_white,R.drawable.slt_rect_stroke_green,true);
				break;
				
				case 6:
					setState(tv_get,"已领取",R.color.slt_gray_white,R.drawable.slt_rect_stroke_gray,false);
				break;
				
				case 7:
					setState(tv_get, "已预约",R.color.slt_gray_white,R.drawable.slt_rect_stroke_gray,true);
				break;
				}
				view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (User.getInstance().isLogin()) {
							// 点击时重新取当前数据中的礼包
							final GiftBagBean.GiftBagInfo info = giftBagBean.getInfo().get(position);
							Intent intent = new Intent();
							int type = info.getBtn_status();
							switch (type) {
							case 1:// 点击领取
								if (User.getInstance().isLogin()) {
									dh = new DialogHelper(getActivity());
									dh.setView(R.layout.item_dialog_getcdkey);
									dh.setCancel(true);
									dh.setViewValue(R.id.tv_gamename,
											info.getName());
									dh.setViewValue(R.id.tv_gold, "需要金币："
											+ info.getConsume());
									dh.setViewValue(R.id.linear1,
											new View.OnClickListener() {
												@Override
												public void onClick(
														View v) {
													/**
													 * 领取激活码（金币足够）
													 */
													if (User.getInstance()
															.getAccount() - Integer
															.parseInt(info
																	.getConsume()) < 0) {
														T.toast("金币不足");
													} else {
														final String uid = User
																.getInstance()
																.getUid();
														RequestParams params = new RequestParams();
														params.addBodyParameter(
																"op",
																"getgift");
														params.addBodyParameter(
																"uid", uid);
														params.addBodyParameter(
																"giftid",
																info.getId());
														params.addBodyParameter(
																"gtype", "1");
														params.addBodyParameter(
																"code",
																T.addKey(uid));
														addRequestPost(
																"http://app.giftcenter.example/index.php?tp=gift",
																params,
																Tag.create(2))
																.request();
														// The reply with what 2 reads this to find the row
														// to disable.
														btn_postion = position;
														dh.dismiss();
													}
												}

											});
									dh.setViewValue(R.id.linear,
											new View.OnClickListener() {
												@Override
												public void onClick(
														View v) {
													dh.dismiss();
												}
											});
									dh.show();
								} else {
									com.android.yuu1.util.T
											.toast("您还没有登录");
									// 跳转到登录界面
									startActivity(new Intent(
											getActivity(),
											LoginActivity.class));
								}

								break;
							// Status 2 and status 3 share the reservation request.
							case 2:
							case 3:// 点击预约
								T.Set_JpushTag(getActivity(), info.getName());
								RequestParams params = new RequestParams();
								params.addBodyParameter("op", "attention");
								params.addBodyParameter("giftid", info.getId());
								params.addBodyParameter("uid", User
										.getInstance().getUid());
								params.addBodyParameter("type", "2");
								addRequestPost("http://app.giftcenter.example/index.php?tp=gift", params,
										Tag.create(1, position)).request();
								break;
							// Only opens ShakeActivity with the gift id and name; nothing is sent.
							case 4:// 摇一摇
								intent.putExtra("giftid", info.getId());
								intent.putExtra("giftname", info.getName());
								intent.setClass(getActivity(),
										ShakeActivity.class);
								startActivity(intent);
								break;
							}
						} else {
							com.android.yuu1.util.T.toast("你还没有登录哦！");
							// 跳转到登录界面
							startActivity(new Intent(getActivity(),
									LoginActivity.class));
						}
					}

				});
				return true;
			}
			return false;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Uses the same extras as the first tab, read from the map built in onResponse.
			Map<String, Object> map = (Map<String, Object>) parent
					.getItemAtPosition(position);
			String mId = (String) map.get("id");
			int type = (Integer) map.get("btn_type");
			String cdnumber = (String) map.get("cdkey");
			String giftnameString = (String) map.get("name");

			Intent intent = new Intent();
			intent.putExtra("type", type);
			intent.putExtra("id", mId);
			intent.putExtra("giftname", giftnameString);
			intent.putExtra("cdkey", cdnumber);
			intent.setClass(getActivity(), GiftBagDetailActivity.class);
			startActivity(intent);
		}
	}

}
