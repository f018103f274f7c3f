/*
 * Check-in screen that talks to one sign-in endpoint with three kinds of POST, each marked by a
 * Tag whose what value routes the reply in onResponse. Tag 0 carries history pages from pull-down
 * or pull-up refresh, tag 1 the current status, and tag 2 the result of the check-in button.
 * History entries become maps keyed "checktime" and "credit" in groupData, which the QuickAdapter
 * binds into list rows. A successful check-in updates the stored account and the list locally,
 * then asks for the status again.
 */
package com.android.yuu1.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.yuu1.R;
import com.android.yuu1.adapter.QuickAdapter;
import com.android.yuu1.model.CheckHistoryBean;
import com.android.yuu1.model.CheckInBean;
import com.android.yuu1.model.User;
import com.android.yuu1.util.DataController;
import com.android.yuu1.util.L;
import com.android.yuu1.util.New;
import com.android.yuu1.util.T;
import com.android.yuu1.util.Tag;
import com.android.yuu1.view.pullrefresh.PullToRefreshBase;
import com.android.yuu1.view.pullrefresh.PullToRefreshListView;
import com.lidroid.xutils.http.RequestParams;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 签到的页面
 */
@SuppressLint({ "HandlerLeak", "SimpleDateFormat" })
public class CheckInActivity extends AsyncActivity implements View.OnClickListener,
		QuickAdapter.ViewBinder {

	// Holds every history page loaded so far; load-more replies are merged into it.
	private CheckHistoryBean checkHistoryBean;// 签到历史Data bean
	private CheckInBean checkInBean;// 签到DataBean
	// The last accepted first-page reply; its first checktime tells a real refresh apart from
	// unchanged data.
	private CheckHistoryBean fristHistoryBean;

	private List<Map<String, Object>> groupData;
	private PullToRefreshListView mPullListView;
	private ListView mListView;
	private QuickAdapter adapter;
	private TextView noCheckinBtn, checkinedBtn, currentDateTV, currentDayTV,
			currentWeekTV, currentAccountTV, cotinuCheckinToastTV;
	private ImageView imgView;
	// Read once when the activity is created, so a later change of user does not reach these
	// requests.
	private String uid = User.getInstance().getUid();
	// Shared by all requests and replaced with a fresh instance before each one.
	private RequestParams params;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_check_in);
		setTitle("签到");
		setLeft(R.drawable.slt_ic_back);
		initViews();
		RequestParams curStatusParams = new RequestParams();
		curStatusParams.addBodyParameter("op", "extrastatus");
		curStatusParams.addBodyParameter("uid", uid);
		// Status request (tag 1), sent once on creation; its reply sets the date views and the
		// check-in buttons.
		addRequestPost("http://api.signin-host.example/index.php?tp=signin",curStatusParams,Tag.create(1)).request();
	}

	@Override
	public void allRequestFinished(Map<Object, IAsync.ResponseData> requestData) {
		super.allRequestFinished(requestData);
		// Both refresh indicators are closed after any batch, since this callback does not say
		// which direction started it.
		mPullListView.onPullUpRefreshComplete();
		mPullListView.onPullDownRefreshComplete();
	}

	private void initViews() {
		groupData = New.list();
		// The keys in the String array map by position to the view ids, so each row shows
		// checktime and credit.
		adapter = new QuickAdapter(this, groupData, R.layout.item_chekin_history,
				new String[] { "checktime", "credit" }, new int[] {
						R.id.tv_checkinTime, R.id.tv_ub_credit });
		adapter.setViewBinder(this);
		noCheckinBtn = (TextView) findViewById(R.id.tv_checkin_btn);
		checkinedBtn = (TextView) findViewById(R.id.tv_checkined_btn);
		currentDateTV = (TextView) findViewById(R.id.tv_checkin_date);
		currentDayTV = (TextView) findViewById(R.id.tv_checkin_day);
		currentWeekTV = (TextView) findViewById(R.id.tv_cur_weekday);
		cotinuCheckinToastTV = (TextView) findViewById(R.id.tv_check_in_continu_toast);
		imgView = (ImageView) findViewById(R.id.iv_toast_img);
		currentAccountTV = (TextView) findViewById(R.id.tv_account_ub);
		mPullListView = (PullToRefreshListView) findViewById(R.id.lv_check_in_history);
		mPullListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						params = new RequestParams();
						params.addBodyParameter("op", "signindata");
						params.addBodyParameter("uid", uid);
						// Pull-down fetches the first page under tag 0 with no load-more marker,
						// so onResponse treats it as a replacement.
						addRequestPost("http://api.signin-host.example/index.php?tp=signin", params, Tag.create(0), true).request();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						params = new RequestParams();
						params.addBodyParameter("op", "signindata");
						params.addBodyParameter("uid", uid);
						// Pull-up builds its params through DataController.buildLoadMoreUrl from
						// the history loaded so far. REQUEST_LOAD_MORE in the tag makes onResponse
						// merge the reply instead of replacing the list.
						addRequestPost("http://api.signin-host.example/index.php?tp=signin", DataController.buildLoadMoreUrl(params, checkHistoryBean, User
								.getInstance().isLogin()), Tag.create(0,
								REQUEST_LOAD_MORE), User
								.getInstance().isLogin()).request();
					}
				});
		mListView = mPullListView.getRefreshableView();
		mListView.setAdapter(adapter);
        // The first history load goes through the same pull-down path as a manual refresh.
        mPullListView.doPullRefreshing(true, 500);

		noCheckinBtn.setOnClickListener(this);
		checkinedBtn.setOnClickListener(this);
		// Appending "" turns the numeric account into text; TextView.setText(int) would look it up
		// as a resource id.
		currentAccountTV.setText(User.getInstance().getAccount() + "");
	}

	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		Tag tag = data.getTag();
		switch (tag.what) {
		case 0:
			CheckHistoryBean tmpBean = New.parse(data.getContent(),
					CheckHistoryBean.class);
			L.e(data.getContent());
			if (tmpBean.isSuccess()) {
				if (tag.arg1 == REQUEST_LOAD_MORE) {// load more
					DataController.loadMore(checkHistoryBean, tmpBean);
				} else {
					// Compares the first entry's checktime with the last accepted first page. If
					// they match, the list is left as it is and the early break also skips the
					// scroll-load update below.
					if (checkHistoryBean == null || fristHistoryBean == null
							|| !fristHistoryBean.getInfo().get(0).getChecktime().equals(tmpBean.getInfo().get(0).getChecktime())) {// 首次加载或有新内容
						checkHistoryBean = tmpBean;
						fristHistoryBean = tmpBean;
					} else {
						T.toast("暂时没有新内容哦!");
						break;
					}
				}
				// After any accepted reply, the rows are rebuilt from the merged checkHistoryBean,
				// not only from the new page.
				groupData.clear();
				for (CheckHistoryBean.CheckHistoryInfo info : checkHistoryBean.getInfo()) {
					Map<String, Object> map = New.map();
					// checktime is parsed as a long, so a non-numeric value throws
					// NumberFormatException here.
					String checkinDate = T.millisecondToTime(Long.valueOf(info.getChecktime()),
							"yyyy-M-dd HH:mm:ss");// 展示签到的源数据

					map.put("checktime", checkinDate);
					map.put("credit", info.getCredit());
					groupData.add(map);
				}
				adapter.notifyDataSetChanged();
			}
			// 判断是否能加载更多
			if (tmpBean.getInfo() != null && !tmpBean.getInfo().isEmpty()) {
				mPullListView.setScrollLoadEnabled(T.isLoadMore(tmpBean
						.getInfo().size(), tmpBean));
			} else {
				mPullListView.setScrollLoadEnabled(false);
			}
			break;

		case 1:
			checkInBean = New.parse(data.getContent(),
					CheckInBean.class);
			if (checkInBean.isSuccess()) {
				CheckInBean.CheckinInfo checkinInfo = checkInBean.getInfo();
				// A status of "disabled" means check-in is not available now, so the done button
				// replaces the check-in button.
				if (checkinInfo.getSignin().equals("disabled")) {
					noCheckinBtn.setVisibility(View.GONE);
					checkinedBtn.setVisibility(View.VISIBLE);
				}
				Calendar c = Calendar.getInstance();
				c.setTime(new Date(T.secondToTime(checkinInfo.getTime())));
				int curYear = c.get(Calendar.YEAR);
				// Calendar.MONTH counts from 0, so January comes out as 0 + 1 = 1.
				int curMonth = (c.get(Calendar.MONTH) + 1);
				int curDay = c.get(Calendar.DAY_OF_MONTH);
				currentDateTV.setText(curYear + "年" + curMonth + "月" + curDay + "日");
				currentDayTV.setText(curDay + "");
				String week = "星期";
				// Exactly one DAY_OF_WEEK test matches and appends the weekday character to the
				// prefix.
				if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
					week = week + "日";
				}
				if (c.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
					week = week + "一";
				}
				if (c.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
					week = week + "二";
				}
				if (c.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
					week = week + "三";
				}
				if (c.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
					week = week + "四";
				}
				if (c.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
					week = week + "五";
				}
				if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
					week = week + "六";
				}
				currentWeekTV.setText(week);
				imgView.setVisibility(View.VISIBLE);
				cotinuCheckinToastTV.setText("本月再连续签到"
						+ checkinInfo.getLea_signinday() + "次可额外获得"
						+ checkinInfo.getCredit() + "金币哦");
			}
			break;
		case 2:
			checkInBean = New.parse(data.getContent(),
					CheckInBean.class);
			if (checkInBean.isSuccess()) {
                T.toast("恭喜！您已成功签到，获得奖励" + checkInBean.getAddscore() + "U币");
				// New balance is the awarded score plus the current account, e.g. "5" and 100 give
				// 105. It is written into User.mBean before User.putUserBean is called.
				int score = Integer.valueOf(checkInBean.getAddscore())
						+ User.getInstance().getAccount();
				currentAccountTV.setText(score + "");
				User.mBean.getInfo().setAccount(score);
				User.putUserBean();
				// 局部更新
				Map<String, Object> map = New.map();
				String checkinDate = T.millisecondToTime(
						System.currentTimeMillis(),
						"yyyy-M-dd HH:mm:ss");// 展示签到的源数据
				map.put("checktime", checkinDate);
				map.put("credit", checkInBean.getAddscore());
				// The new entry goes at the top with the device's current time instead of
				// reloading the history.
				groupData.add(0, map);
				adapter.notifyDataSetInvalidated();

					noCheckinBtn.setVisibility(View.GONE);
					checkinedBtn.setVisibility(View.VISIBLE);

				params = new RequestParams();
				params.addBodyParameter("op", "extrastatus");
				params.addBodyParameter("uid", uid);
				// The status is requested again (tag 1) so the streak message shows values from
				// after the check-in.
				addRequestPost("http://api.signin-host.example/index.php?tp=signin",params,Tag.create(1)).request();
			} else {
                // On failure, the server's msg goes to T.toast and the buttons stay as they were.
                T.toast(checkInBean.getMsg());
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		// The left bar button works as back.
		onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_checkin_btn:
			// 发送签到请求
			params = new RequestParams();
			params.addBodyParameter("op", "checkin");
			params.addBodyParameter("uid", uid);
			// Only the not-yet-checked-in button sends anything; checkinedBtn has a listener but
			// no case, so its clicks do nothing.
			addRequestPost("http://api.signin-host.example/index.php?tp=signin", params,Tag.create(2)).request();
			break;

		default:
			break;
		}
	}

	@Override
	public boolean setViewValue(View parent, View view, Object data, int position) {
		// No custom binding is done here; false is returned for every view.
		return false;
	}
}
