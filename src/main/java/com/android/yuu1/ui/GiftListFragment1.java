/*
 * Shows a pull-to-refresh list of gift bags loaded by POST from a URL and parameter map read
 * through getValue, and lets a logged-in user claim, reserve or shake for a gift from the button
 * on its row. Every server reply comes back through onResponse, which switches on the tag's what:
 * 0 for list pages, 1 for reservations and 2 for claims. After each list reply the rows in mData
 * are rebuilt from giftBagBean, so row i always mirrors giftBagBean.getInfo().get(i), and
 * setViewValue and the button handlers index it directly. After a claim or reservation succeeds,
 * the new state is written into giftBagBean and the rows are redrawn.
 */
package com.android.yuu1.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.yuu1.R;
import com.android.yuu1.adapter.QuickAdapter;
import com.android.yuu1.model.GetGiftBean;
import com.android.yuu1.model.GiftBagBean;
import com.android.yuu1.model.GiftBagBean.GiftBagInfo;
import com.android.yuu1.model.User;
import com.android.yuu1.util.DataController;
import com.android.yuu1.util.DialogHelper;
import com.android.yuu1.util.L;
import com.android.yuu1.util.New;
import com.android.yuu1.util.Request;
import com.android.yuu1.util.Tag;
import com.android.yuu1.view.pullrefresh.PullToRefreshBase;
import com.lidroid.xutils.http.RequestParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GiftListFragment1 extends PullListFragment implements AdapterView.OnItemClickListener, QuickAdapter.ViewBinder {
	// 是否显示礼包按钮状态
	public static final String KEY_MARGIN = "margin";
	public static final String KEY_SHOW_STATE = "state";
	private boolean mShowState = true;
	private boolean marginLayout = false;
	//解决刷新问题
	private GiftBagBean firstBagBean;
	/**
	 * Row index of the gift being claimed. It is set when the claim request is queued and read
	 * back in the tag 2 reply, because that tag carries no position.
	 */
	private int btn_postion;
	
	/**
	 * Holds the code from the last successful claim, so the dialog's copy listener can read it.
	 */
	private String CdKey;
	private QuickAdapter mAdapter;
	private String url;
	private HashMap<String, String> map;
	private RequestParams params;
	private RequestParams newParams;
	private List<Map<String, Object>> mData;
	/**
	 * Current list content, including appended pages. Rows, bindings and click handlers all index
	 * into it by position.
	 */
	private GiftBagBean giftBagBean;
	private LinearLayout null_layout;
	private TextView null_text;
	/**
	 * Dialog for the claim confirmation or the code copy. It is replaced each time one opens, and
	 * its own buttons dismiss it through this field.
	 */
	private DialogHelper dh;
	

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		url = getValue("url");
		map = getValue("params");
		params=com.android.yuu1.util.T.mapToParams(map);
		// newParams and params refer to the same object, so the page value that performRequest
		// adds is also present in params when the load-more URL is built from it.
		newParams=params;

		marginLayout = getValue(KEY_MARGIN, false);
		mShowState = getValue(KEY_SHOW_STATE, true);
		mData = New.list();
		
		null_layout = find(R.id.null_layout);
		null_text = find(R.id.null_text);
		null_text.setText("暂无礼包数据");
		
		// marginLayout only swaps the row layout; the bound keys and view ids stay the same.
		int layoutId = R.layout.item_list_giftbag;
		if (marginLayout) {
			layoutId = R.layout.item_list_giftbag_margin;
		}

		// Each key is paired with the view id at the same index, e.g. "btn_type" goes to v_get and
		// "remind" goes to ll_center. setViewValue intercepts tv_time, ll_center and v_get.
		mAdapter =
				new QuickAdapter(getActivity(), mData, layoutId, new String[] { "icon", "name", "remain", "etime",
						"btn_type","remind" }, new int[] { R.id.ic_img, R.id.tv_name, R.id.tv_residue2, R.id.tv_time, R.id.v_get,
						R.id.ll_center });

		// 产生刷新
		setMode(2);

		getPullToRefreshList().setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				performRequest();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The load-more request is tagged what 0 with arg1 REQUEST_LOAD_MORE, so
				// onResponse merges the reply instead of replacing the list. DataController builds
				// its parameters from params, the current giftBagBean and the login state.
				addRequestPost(
						url,
						DataController.buildLoadMoreUrl(params, giftBagBean, User.getInstance().isLogin()),
						Tag.create(0, REQUEST_LOAD_MORE),User.getInstance().isLogin()).request();
			}
		});

		mAdapter.setViewBinder(this);
		setAdapter(mAdapter);
		setOnItemClickListener(this);
		// Initial page-1 load, made once the adapter and listeners are in place.
		performRequest();
	}

	private void performRequest() {
		// Always asks for page 1; paging further goes through the pull-up load-more request.
		newParams.addBodyParameter("page", "1");
		addRequestPost(url, newParams, Tag.create(0)).request();
	}
	
	@Override
	public void onUserChanged(User user) {
		super.onUserChanged(user);
		// Reloads only while the activity is attached and not finishing. The new uid is written
		// into the map, params is rebuilt from it, and firstBagBean is cleared so the next page-1
		// reply counts as new content.
		if(getActivity()!=null && !getActivity().isFinishing()){
			map.put("uid", user.getUid());
			firstBagBean = null;
			newParams = params = com.android.yuu1.util.T.mapToParams(map);
			performRequest();
		}
	}

	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		final Tag tag = data.getTag();
		switch (tag.what) {
		case 0:
			// List replies: a load-more page is merged into giftBagBean by DataController, while a
			// page-1 reply replaces giftBagBean.
			GiftBagBean tmpBean = New.parse(data.getContent(), GiftBagBean.class);
			if (tmpBean.isSuccess()) {
				if (tag.arg1 == REQUEST_LOAD_MORE) {
					DataController.loadMore(giftBagBean, tmpBean);
				} else {
					// Example: the stored first bag starts with id "12" and the refreshed reply
					// also starts with "12". The no-new-content message is shown, but giftBagBean
					// is still replaced. A different id, or no stored bean, also resets
					// firstBagBean.
					if(giftBagBean==null||firstBagBean==null||!firstBagBean.getInfo().get(0).getId().equals(tmpBean.getInfo().get(0).getId())){
						giftBagBean = tmpBean;
						firstBagBean=tmpBean;
					}else{
						com.android.yuu1.util.T.toast("暂时没有新内容哦!");
						giftBagBean = tmpBean;
					}
					
				}
				// Rows are always rebuilt from the whole giftBagBean, which keeps row order equal
				// to getInfo() order for lookups by position.
				mData.clear();
				handleData(giftBagBean);
				// Whether pull-up loading stays enabled is decided from the size of the page just
				// returned, not from the merged total.
				getPullToRefreshList().setScrollLoadEnabled(com.android.yuu1.util.T.isLoadMore(tmpBean.getInfo().size(), tmpBean));
			}
			// This runs even when the reply was not successful, so an empty list after a failed
			// load still shows the empty placeholder.
			if(mData.isEmpty()){
				null_layout.setVisibility(View.VISIBLE);
				mAdapter.notifyDataSetChanged();
			}else{
				null_layout.setVisibility(View.GONE);
			}

			break;
		case 1:
			GetGiftBean getGiftBean = New.parse(data.getContent(), GetGiftBean.class);
			if (getGiftBean.isSuccess()) {
				com.android.yuu1.util.T.toast("预约成功");
				// tag.arg1 holds the row position captured when the reservation was sent. Status 7
				// makes the button render as already reserved.
				giftBagBean.getInfo().get(tag.arg1).setBtn_status(7);
				mAdapter.notifyDataSetChanged();
			}else{
				com.android.yuu1.util.T.toast("你已经预约该礼包");
			}
			break;
		case 2:
			GetGiftBean giftBag = New.parse(data.getContent(), GetGiftBean.class);
			if (giftBag.isSuccess()) {
				// Marks the claimed row with status 6 and lowers its remaining count by one (e.g.
				// 5 becomes 4) before the code dialog opens.
				giftBagBean.getInfo().get(btn_postion).setBtn_status(6);
				giftBagBean.getInfo().get(btn_postion).setRemain(giftBagBean.getInfo().get(btn_postion).getRemain()-1);
				mAdapter.notifyDataSetChanged();
				CdKey = giftBag.getInfo().getNumber();
				dh = new DialogHelper(getActivity());
				dh.setView(R.layout.item_dialog_copykey);
				dh.setCancel(true);
				dh.setViewValue(R.id.tv_cdkey, CdKey);
				dh.setViewValue(R.id.ll_copy, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						com.android.yuu1.util.T.copyToClipboard(CdKey);
						dh.dismiss();
					}
				});
				dh.show();
			}else{
				com.android.yuu1.util.T.toast(giftBag.getMsg());
			}

			break;

		default:
			break;
		}
	}

	/**
	 * Turns each GiftBagInfo into a row map keyed by the names the adapter binds, plus id and
	 * cdkey for onItemClick. A bean that is not successful adds no rows.
	 */
	private void handleData(GiftBagBean bean) {
		if (bean.isSuccess()) {
			for (GiftBagInfo info : bean.getInfo()) {
				Map<String, Object> map = New.map();
				map.put("name", info.getName());
				map.put("icon", info.getIcon());
				map.put("remain", info.getRemain());
				map.put("etime", info.getEtime());
				map.put("id", info.getId());
				map.put("btn_type", info.getBtn_status());
				map.put("cdkey", info.getNumber());
				map.put("remind", info.getRemind());
				map.put("cdkey", info.getNumber());
				mData.add(map);
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Reads back the row map built in handleData and passes its id, status, name and code to
		// GiftBagDetailActivity as extras.
		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) parent.getItemAtPosition(position);
		String mId = (String) map.get("id");
		int type = (Integer) map.get("btn_type");
		String mname = (String) map.get("name");
		String cdnumber = (String) map.get("cdkey");
		Intent intent = new Intent();
		intent.putExtra("id", mId);
		intent.putExtra("type", type);
		intent.putExtra("giftname", mname);
		intent.putExtra("cdkey", cdnumber);//copy cdkey
		intent.setClass(getActivity(), GiftBagDetailActivity.class);
		startActivity(intent);
	}

	/**
	 * Applies one button look: the label, a color state list from txtColor, the background
	 * drawable and whether the button is enabled.
	 */
	private void setState(TextView v, String text, int txtColor, int bg, boolean enable) {
		v.setText(text);
		v.setTextColor(getResources().getColorStateList(txtColor));
		v.setBackgroundResource(bg);
		v.setEnabled(enable);
	}

	@Override
	public boolean setViewValue(final View parent, final View view, Object data, final int position) {
		if(position==giftBagBean.getInfo().size()){
			L.e("数组越界");
		}
		// Looks up the gift by row position in giftBagBean, relying on handleData having built the
		// rows in the same order.
		final GiftBagBean.GiftBagInfo info = giftBagBean.getInfo().get(position);
		if (view.getId() == R.id.tv_time) {
			String etime = data.toString();
			TextView tv_time = ((TextView) view.findViewById(R.id.tv_time));
			tv_time.setText("有效日期：" + etime);
			return true;
		}
		else if (view.getId() == R.id.ll_center) {
			// Statuses 2, 3 and 7 show the already block with the remind text. Statuses 1, 4 and 6
			// show the get block with the remaining count and expiry taken from info. Any other
			// status touches neither block.
			int type=info.getBtn_status();
			if (type==3||type==2||type==7)
			{
				String remind=data.toString();
				view.findViewById(R.id.llyt_already).setVisibility(View.VISIBLE);
				view.findViewById(R.id.ll_get).setVisibility(View.GONE);
				TextView tv_already=((TextView) view.findViewById(R.id.tv_already));
				tv_already.setText(remind);
			}else if (type==1||type==4||type==6){
				view.findViewById(R.id.llyt_already).setVisibility(View.GONE);
				view.findViewById(R.id.ll_get).setVisibility(View.VISIBLE);
				TextView tv_residue2=((TextView) view.findViewById(R.id.tv_residue2));
				TextView tv_time=((TextView) view.findViewById(R.id.tv_time));
				tv_residue2.setText(String.valueOf(info.getRemain()));
				tv_time.setText("有效日期：" + info.getEtime());
			}
			
			return true;
		} else if (view.getId() == R.id.v_get) {
			// When the state button is turned off, the view is hidden and no click listener is
			// attached.
			if (!mShowState) {
				view.setVisibility(View.GONE);
				return true;
			}
			view.setVisibility(View.VISIBLE);
			// 判断ID
			if (view.getId() == R.id.v_get) {
				TextView tv_get = (TextView) view;
				int btn_status = info.getBtn_status();
				// Statuses 2 and 3 look the same. Status 6 is the only disabled look; status 7
				// stays enabled, but the click switch has no case for it.
				switch (btn_status) {
				case 1:
					// 立即领取
					setState(tv_get, "立即领取", R.color.slt_red_white, R.drawable.slt_red_border_btn, true);
					break;
				case 2:
					// 预约
					setState(tv_get, "预约", R.color.slt_red2_white, R.drawable.slt_rect_stroke_blue, true);
					break;
				case 3:
					// 预约
					setState(tv_get, "预约", R.color.slt_red2_white, R.drawable.slt_rect_stroke_blue, true);
					break;
				case 4:
					setState(tv_get, "摇一摇", R.color.slt_gree_white, R.drawable.slt_rect_stroke_green, true);
					break;
				case 6:
					// 已领取
					setState(tv_get, "已领取", R.color.slt_gray_white, R.drawable.slt_rect_stroke_gray, false);
					break;
				case 7:
					//已预约
					setState(tv_get, "已预约", R.color.slt_gray_white, R.drawable.slt_rect_stroke_gray, true);
					break;
				default:
					break;
				}
			}
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(User.getInstance().isLogin()){
					// The gift is looked up again at click time, so a status changed by a reply
					// since binding is used.
					final GiftBagBean.GiftBagInfo info = giftBagBean.getInfo().get(position);
					Intent intent = new Intent();
					int type=info.getBtn_status();
					
					switch (type) {
					// Statuses 0 and 1 open a confirmation dialog that shows the gift name and its
					// gold cost.
					case 0:
					case 1:
						// 立即领取
						if(User.getInstance().isLogin()){
							dh = new DialogHelper(getActivity());
							dh.setView(R.layout.item_dialog_getcdkey);
							dh.setCancel(true);
							dh.setViewValue(R.id.tv_gamename, info.getName());
							dh.setViewValue(R.id.tv_gold, "需要金币："+info.getConsume());
							dh.setViewValue(R.id.linear1, new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									// Claims only if the balance covers the cost. With 100 gold
									// and a consume of "30", the difference is 70, which is
									// non-negative, so the claim is posted. A consume of "150"
									// gives -50, and the claim is refused.
									if(User.getInstance().getAccount()-Integer.parseInt(info.getConsume())>=0){
										String uid = User.getInstance().getUid();
										RequestParams params = new RequestParams();
										params.addBodyParameter("op", "getgift");
										params.addBodyParameter("uid", uid);
										params.addBodyParameter("giftid", info.getId());
										params.addBodyParameter("gtype", "1");
										params.addBodyParameter("code", com.android.yuu1.util.T.addKey(uid));
										L.e("uid>"+uid);
										L.e("giftid>"+info.getId());
										addRequestPost("http://app.giftcenter.example/index.php?tp=gift", params, Tag.create(2)).request();
										// The position is stored for the tag 2 reply, which
										// updates this row.
										btn_postion=position;
										dh.dismiss();
									}else{
										com.android.yuu1.util.T.toast("金币不足");
									}
								}
							});
							dh.setViewValue(R.id.linear, new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									dh.dismiss();
								}
							});
							dh.show();
						}else{
							com.android.yuu1.util.T.toast("您还没有登录");
							startActivity(new Intent(getActivity(),LoginActivity.class));
						}
						break;
					// Statuses 2 and 3 send the same reservation request, tagged with the row
					// position for the reply.
					case 2:
						// 预约
						com.android.yuu1.util.T.Set_JpushTag(getActivity(),info.getName());
						addRequest(
								attentionUrl(User.getInstance().getUid(), info.getId(), "2"),
								Tag.create(1, position)).request();
						break;
					case 3:
						// 预约
						com.android.yuu1.util.T.Set_JpushTag(getActivity(),info.getName());
						addRequest(
								attentionUrl(User.getInstance().getUid(), info.getId(), "2"),
								Tag.create(1, position)).request();
						break;
					// Status 4 opens ShakeActivity with the gift id and name.
					case 4:
						intent.putExtra("giftid", info.getId());
						intent.putExtra("giftname", info.getName());
						intent.setClass(getActivity(), ShakeActivity.class);
						startActivity(intent);
						break;
					default:
						break;
					}
					}else{
						com.android.yuu1.util.T.toast("你还没有登录哦！");
					}
				}
			});
				
			return true;
		}
		return false;
	}

	private static String getCdkey(String giftid, String uid, String code, String gifttype) {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("tp", "andv4/gift3");
		params.addQueryStringParameter("op", "getgift");
		params.addQueryStringParameter("giftid", giftid);
		params.addQueryStringParameter("uid", uid);
		params.addQueryStringParameter("code", code);
		params.addQueryStringParameter("gtype", gifttype);
		return Request.getUrlWithQueryString("http://app.giftcenter.example/index.php?", params);
	}

	/**
	 * Builds the GET URL for a reservation from the uid, gift id and type; the callers here always
	 * pass type "2".
	 */
	private static String attentionUrl(String uid, String giftid, String type) {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("tp", "andv4/attention");
		params.addQueryStringParameter("op", "attention");
		params.addQueryStringParameter("uid", uid);
		params.addQueryStringParameter("giftid", giftid);
		params.addQueryStringParameter("type", type);
		return Request.getUrlWithQueryString("http://app.giftcenter.example/index.php?", params);
	}

}
