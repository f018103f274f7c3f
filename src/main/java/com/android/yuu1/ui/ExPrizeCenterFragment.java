/*
 * Shows two prize lists, "new" and "hot", as the two pages of a ViewPager, and keeps the pager and
 * a RadioGroup showing the same page. Each page is a pull-to-refresh ListView. performRequest
 * queues a POST whose "hot" parameter is the page index, and each call site then calls request().
 * onResponse turns a successful reply into row maps for that page's adapter, and
 * allRequestFinished stops the refresh indicator on both lists. The static isRefresh flag lets
 * another screen ask for both lists to be reloaded on the next onResume.
 */
package com.android.yuu1.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.yuu1.R;
import com.android.yuu1.adapter.QuickAdapter;
import com.android.yuu1.model.PrizeListBean;
import com.android.yuu1.model.User;
import com.android.yuu1.util.New;
import com.android.yuu1.util.T;
import com.android.yuu1.util.Tag;
import com.android.yuu1.view.pullrefresh.PullToRefreshBase;
import com.android.yuu1.view.pullrefresh.PullToRefreshListView;
import com.lidroid.xutils.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExPrizeCenterFragment extends AsyncFragment implements ViewPager.OnPageChangeListener,
        RadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener {
    private View mView;
    private List<Map<String, Object>> newGroupData;
    private List<Map<String, Object>> hotGroupData;
    private ListView hotExpriyListView;
    private QuickAdapter newAdapter;
    private QuickAdapter hotAdapter;
    private ListView newExpriyListView;
    private RadioGroup mExPrizeCenterGroup;
    private ViewPager mExPrizeCenterPager;
    /**
     * Static, so one value is shared by every instance; ExPrizeSuccessActivity sets it to true,
     * and onResume reloads and then clears it.
     */
    public static boolean isRefresh = false;
    /**
     * Page order is fixed by the add calls in initViews: index 0 is the new list and index 1 the
     * hot list, matching the request position and the radio buttons.
     */
    private ArrayList<PullToRefreshListView> exPrizeList = new ArrayList<PullToRefreshListView>();;
    private PullToRefreshListView newRefreshListView;
    private PullToRefreshListView hotRefreshListView;
    /**
     * These four beans are assigned only when a reply reports success, so they keep the last good
     * data after a failed refresh.
     */
    private PrizeListBean prizeListBean;
    private PrizeListBean prizeHListBean;
    /**
     * Overwritten by each performRequest call, so it only ever holds the most recently built
     * parameters.
     */
    private RequestParams params;
    private PrizeListBean fristListBean;
    private PrizeListBean fristHListBean;
    private Context mContext;
    private Activity mActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fmt_exprize_center, container, false);
        // Both references come from MainActivity's static mInstance, not from the fragment's own
        // host.
        mContext = MainActivity.mInstance;
        mActivity = MainActivity.mInstance;
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle("兑奖中心");
        setRight(R.drawable.ic_classify);
        // 10 dp is converted to pixels for the right margin of the title-bar icon.
        setRightMargins(0, 0, T.dip2px(10.0F), 0);
        initViews();
        initOtherPagerData();
    }

    private void initOtherPagerData() {
        // Only the hot list is requested here; the new list is requested by its pull-down listener
        // and by onResume.
        performRequest(1);
        request();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads both lists once per set flag: the flag becomes true after an exchange, this call
        // requests positions 0 and 1 and sends them, and then resets the flag so later resumes do
        // not reload.
        if (isRefresh) {
            performRequest(0);
            performRequest(1);
            request();
            isRefresh = false;
        }
    }

    /**
     * Queues the prize list request; 0 loads the new list, 1 the hot list.
     */
    private void performRequest(int destPosition) {
        // A fresh RequestParams per call keeps the "hot" value of one request out of the next.
        params = new RequestParams();
        params.addBodyParameter("op", "goodlist");
        // The position is sent as text, for example 1 becomes "1" for the hot list. The tag is
        // built from the same number, and onResponse switches on tag.what with cases 0 and 1.
        params.addBodyParameter("hot", destPosition + "");
        addRequestPost("http://app.example/index.php?tp=goods", params, Tag.create(destPosition), true);
    }

    /**
     * Builds a list adapter whose exchange button opens the exchange screen for its item.
     */
    private QuickAdapter getAdapter(List<Map<String, Object>> dataList) {
        // Keys and view ids pair up by index: "icon" fills the image and "title", "account" and
        // "leacount" fill the name, gold and remaining-count text views. The maps built in
        // onResponse must use these keys.
        return new QuickAdapter(mContext, dataList, R.layout.item_exprize_info, new String[] {
                "icon", "title", "account", "leacount"
        }, new int[] {
                R.id.iv_expiry_info, R.id.tv_expiry_name, R.id.tv_expiry_gold, R.id.tv_expiry_surplus
        }) {
            public View getView(final int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // The listener is set again on every getView because rows are recycled. It
                // captures position, so a reused row always acts on its current item.
                TextView exchangeBtn = (TextView) view.findViewById(R.id.btn_expiry);
                exchangeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (User.getInstance().isLogin()) {
                            Map<String, Object> data = (Map<String, Object>) getItem(position);
                            // "leacount" is read as a numeric string. For example, "0" shows the
                            // sold-out toast, while "5" opens the exchange screen.
                            Integer surplus = Integer.valueOf((String) data.get("leacount"));
                            if (surplus <= 0) {
                                T.toast("奖品已经兑换完了！");
                            } else {
                                String id = (String) data.get("id");
                                String name = (String) data.get("name");
                                String account = (String) data.get("account");
                                // "id", "name" and "account" are read as strings and "gc_parentid"
                                // as an Integer, then passed on under the extra keys that
                                // PrizeExchangeAcitivity receives.
                                Integer gc_parentid = (Integer) data.get("gc_parentid");
                                Intent intent = new Intent();
                                intent.putExtra("id", id);
                                intent.putExtra("goods_name", name);
                                intent.putExtra("goods_gold", account);
                                intent.putExtra("gc_parentid", gc_parentid);
                                intent.setClass(ExPrizeCenterFragment.this.mContext, PrizeExchangeAcitivity.class);
                                startActivity(intent);
                            }
                        } else {
                            T.toast("登录后才能兑换奖品哦！");
                        }
                    }
                });
                return view;
            };
        };
    }

    @Override
    public void onRightClick(View v) {
        super.onRightClick(v);
        // The right title-bar icon, set in onViewCreated, opens the prize category screen.
        startActivity(new Intent(mContext, PrizeClassifyActivity.class));
    }

    /**
     * @description 初始化视图
     * @retrun void
     */
    private void initViews() {
        // Both data lists are created before the adapters, which keep these same list objects;
        // onResponse later clears and refills them in place.
        newGroupData = New.list();
        hotGroupData = New.list();
        mExPrizeCenterGroup = (RadioGroup) mView.findViewById(R.id.selecter_menu);
        mExPrizeCenterPager = (ViewPager) mView.findViewById(R.id.pager);

        // NewExpriy
        newRefreshListView = new PullToRefreshListView(mContext);
        newRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                performRequest(0);
                request();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

            }
        });
        newExpriyListView = newRefreshListView.getRefreshableView();
        // Turns off overscroll effects on the inner ListView only; the pull-to-refresh wrapper
        // handles the pull gesture.
        newExpriyListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        newAdapter = getAdapter(newGroupData);
        newExpriyListView.setAdapter(newAdapter);
        newExpriyListView.setOnItemClickListener(this);
        newExpriyListView.setBackgroundColor(Color.WHITE);
        newExpriyListView.setSelector(R.color.white);
        // Pull-up loading is disabled, which is why onPullUpToRefresh is left empty.
        newRefreshListView.setPullLoadEnabled(false);
        // Starts a pull-down refresh on the new list as soon as it is built, with a delay of 1000.
        newRefreshListView.doPullRefreshing(true, 1000);

        // HotExpriy
        hotRefreshListView = new PullToRefreshListView(mContext);
        hotRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                performRequest(1);
                request();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

            }
        });
        hotExpriyListView = hotRefreshListView.getRefreshableView();
        hotExpriyListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        hotExpriyListView.setSelector(R.color.white);
        hotAdapter = getAdapter(hotGroupData);
        hotExpriyListView.setAdapter(hotAdapter);
        hotExpriyListView.setOnItemClickListener(this);
        hotExpriyListView.setBackgroundColor(Color.WHITE);
        hotRefreshListView.setPullLoadEnabled(false);

        // Attach
        exPrizeList.add(newRefreshListView);
        exPrizeList.add(hotRefreshListView);

        // The pages are the two views built above rather than views inflated on demand.
        // instantiateItem attaches the list for the position and returns that same view as the
        // page key, which is why isViewFromObject compares by identity.
        mExPrizeCenterPager.setAdapter(new PagerAdapter() {
            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(exPrizeList.get(position));
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(exPrizeList.get(position));
                return exPrizeList.get(position);
            }

            @Override
            public int getCount() {
                return exPrizeList.size();
            }
        });

        mExPrizeCenterPager.setOnPageChangeListener(this);
        // A limit of 2 keeps both pages attached, so a list is not removed and re-added while the
        // user swipes between them.
        mExPrizeCenterPager.setOffscreenPageLimit(2);
        mExPrizeCenterGroup.setOnCheckedChangeListener(this);
    }

    @Override
    public void onResponse(IAsync.ResponseData responseData) {
        super.onResponse(responseData);
        Tag tag = responseData.getTag();
        // The tag value picks the list: 0 fills the new list and 1 fills the hot list. Any other
        // value is ignored.
        switch (tag.what) {
            case 0:
                PrizeListBean tempBean = New.parse(responseData.getContent(), PrizeListBean.class);
                // On a reply without success the old rows stay on screen unchanged.
                if (tempBean.isSuccess()) {
                    prizeListBean = tempBean;
                    fristListBean = tempBean;
                    // The list is cleared before it is refilled, so a refresh replaces the rows
                    // instead of appending to them.
                    newGroupData.clear();
                    for (PrizeListBean.PrizeInfo priInfo : prizeListBean.getInfo()) {
                        Map<String, Object> map = New.map();
                        map.put("id", priInfo.getId());
                        map.put("name", priInfo.getName());
                        map.put("icon", priInfo.getApp_pic());
                        map.put("title", priInfo.getSubtitle());
                        map.put("account", priInfo.getAccount());
                        map.put("leacount", priInfo.getLeacount());
                        map.put("gc_parentid", priInfo.getGc_parentid());
                        newGroupData.add(map);
                    }
                    // The adapter holds a reference to newGroupData, so this call is what shows
                    // the refilled rows.
                    newAdapter.notifyDataSetChanged();
                }
                break;
            case 1:
                PrizeListBean tempHBean = New.parse(responseData.getContent(), PrizeListBean.class);
                if (tempHBean.isSuccess()) {
                    prizeHListBean = tempHBean;
                    fristHListBean = tempHBean;
                    hotGroupData.clear();
                    for (PrizeListBean.PrizeInfo priInfo : prizeHListBean.getInfo()) {
                        Map<String, Object> map = New.map();
                        map.put("id", priInfo.getId());
                        map.put("name", priInfo.getName());
                        map.put("icon", priInfo.getApp_pic());
                        map.put("title", priInfo.getSubtitle());
                        map.put("account", priInfo.getAccount());
                        map.put("leacount", priInfo.getLeacount());
                        map.put("gc_parentid", priInfo.getGc_parentid());
                        hotGroupData.add(map);
                    }
                    hotAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    public void allRequestFinished(Map<Object, IAsync.ResponseData> requestDatas) {
        super.allRequestFinished(requestDatas);

        // After requestFinish，on PullDownRefreshComplete
        newRefreshListView.onPullDownRefreshComplete();
        hotRefreshListView.onPullDownRefreshComplete();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Swiping to a page checks the matching radio button, and onCheckedChanged moves the pager
        // the other way, so the tabs and pages stay in step.
        switch (position) {
            case 0:
                mExPrizeCenterGroup.check(R.id.new_gift);
                break;

            case 1:
                mExPrizeCenterGroup.check(R.id.hot_gift);
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.new_gift:
                mExPrizeCenterPager.setCurrentItem(0);
                break;
            case R.id.hot_gift:
                mExPrizeCenterPager.setCurrentItem(1);
                break;

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long rowId) {
        // A tap anywhere else on a row opens the prize detail screen with that row's id.
        // String.valueOf turns a missing id into the text "null".
        Map<String, Object> datas = (Map<String, Object>) parent
                .getItemAtPosition(position);
        String id = String.valueOf(datas.get("id"));
        Intent intent = new Intent();
        intent.putExtra("id", id);
        intent.setClass(mContext, PrizeDetailActivity.class);
        startActivity(intent);
    }

}
