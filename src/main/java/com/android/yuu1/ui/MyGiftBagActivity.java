/*
 * Shows the signed-in user's gift bags on a tabbed screen, where init registers one list fragment
 * per tab. Each fragment follows the same cycle: onViewCreated wires a QuickAdapter to a list of
 * maps, hooks pull-down and pull-up listeners and starts the first load. The request posts an "op"
 * value and the current uid, and onResponse parses the reply into a GiftBagBean that is either
 * replaced or merged, then rebuilds every map and toggles the empty-state layout. The stored bean
 * is shared by onResponse, the pull-up request builder and the row click handlers, so it always
 * holds the latest merged data. The fragments differ only in the "op" value, the row layout, the
 * keys copied per item and the extra view binding.
 */
package com.android.yuu1.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.yuu1.R;
import com.android.yuu1.adapter.QuickAdapter;
import com.android.yuu1.model.GiftBagBean;
import com.android.yuu1.model.User;
import com.android.yuu1.util.DataController;
import com.android.yuu1.util.New;
import com.android.yuu1.util.T;
import com.android.yuu1.util.Tag;
import com.android.yuu1.view.pullrefresh.PullToRefreshBase;
import com.lidroid.xutils.http.RequestParams;

import java.util.List;
import java.util.Map;

/**
 * 我的礼包
 */
public class MyGiftBagActivity extends TabsActivity {

    /**
     * Tab order follows the addTab calls, so the received list is the first tab and the reserved
     * list the second; the back icon set here is the one handled by onLeftClick.
     */
    @Override
    public void init(Bundle savedInstanceState) {
        setTitle("我的礼包");
        setLeft(R.drawable.slt_ic_back);
        addTab("已领取", new AllGiftBagFragment());
        addTab("已预约", new PrivilegeGiftBagFragment());
    }

    /**
     * Lists gifts the user has already received, requested with op "myvir_gift"; it binds itself
     * as the adapter's ViewBinder to format the expiry time and attach a copy handler to each row.
     */
    public static class AllGiftBagFragment extends PullListFragment implements
            QuickAdapter.ViewBinder {

        /**
         * Holds every item loaded so far: replaced by a first-page reply, merged into by a
         * load-more reply. The copy handler indexes into it by row position, so its item order
         * must match groupData.
         */
        private GiftBagBean giftBagBean;// json对象解析类
        private QuickAdapter adapter;// 同一重复适配器
        /**
         * Backing list handed to the adapter; it is cleared and refilled in place and never
         * reassigned, so the adapter keeps seeing the same list.
         */
        private List<Map<String, Object>> groupData;// 组数据
        private RequestParams params;// 请求参数
        private LinearLayout null_layout;// 默认显示
        private TextView null_text;// 默认显示
        private MyGiftBagActivity mActivity;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // The cast throws ClassCastException if this fragment is attached to any activity
            // other than MyGiftBagActivity.
            mActivity = (MyGiftBagActivity) activity;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // attachToRoot is false because the fragment's view is added to the container by the
            // fragment system, not here.
            return inflater.inflate(R.layout.fmt_pull_list, container, false);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            null_layout = find(R.id.null_layout);
            null_text = find(R.id.null_text);
            null_text.setText("暂时没有已领取礼包数据！");
            // 设置下拉listView模式
            setMode(5);

            // 为List设置适配器
            groupData = New.list();
            // 适配器 上下文 数据来源 自定义每一条数据的布局文件 数据包含的键值 显示数据的控件ID
            adapter = new QuickAdapter(getActivity(), groupData,
                    R.layout.item_mygiftbag_already, new String[] { "icon",
                            "name", "etime", "number", "copy" }, new int[] {
                            R.id.ic_img, R.id.tv_name, R.id.tv_time,
                            R.id.tv_cdkey, R.id.tv_text04 });
            // 设置特殊视图显示的适配器视图接口
            adapter.setViewBinder(this);
            // The adapter is set before the listener and the initial refresh below, so the first
            // reply already has a list to fill.
            setAdapter(adapter);

            getPullToRefreshList().setOnRefreshListener(
                    new PullToRefreshBase.OnRefreshListener<ListView>() {
                        @Override
                        public void onPullDownToRefresh(
                                PullToRefreshBase<ListView> refreshView) {
                            performRequest();
                        }

                        @Override
                        public void onPullUpToRefresh(
                                PullToRefreshBase<ListView> refreshView) {
                            // Load-more builds fresh params with the same op and uid, then lets
                            // DataController.buildLoadMoreUrl add paging from the current
                            // giftBagBean; the REQUEST_LOAD_MORE tag makes onResponse merge rather
                            // than replace.
                            params = new RequestParams();
                            params.addBodyParameter("op", "myvir_gift");
                            params.addBodyParameter("uid", User.getInstance()
                                    .getUid());
                            addRequestPost(
                                    "http://app.giftcenter.example/index.php?tp=gift",
                                    DataController.buildLoadMoreUrl(params,
                                            giftBagBean, false),
                                    Tag.create(0, REQUEST_LOAD_MORE)

                            ).request();
                        }
                    });
            // Called last, after the adapter and refresh listener exist, so whatever this call
            // sets off finds them in place.
            getPullToRefreshList().doPullRefreshing(true, 500);
        }

        /**
         * A user change reloads the first page, because the uid is read from User.getInstance()
         * each time a request is built.
         */
        @Override
        public void onUserChanged(User user) {
            super.onUserChanged(user);
            performRequest();
        }

        /**
         * New params every time, so nothing from an earlier load-more request carries over; the
         * tag's what value 0 routes the reply to case 0 in onResponse.
         */
        private void performRequest() {
            params = new RequestParams();
            params.addBodyParameter("op", "myvir_gift");
            params.addBodyParameter("uid", User.getInstance().getUid());
            addRequestPost("http://app.giftcenter.example/index.php?tp=gift", params,
                    Tag.create(0)).request();
        }

        /**
         * First-page and load-more replies both arrive with what 0; only arg1 tells them apart.
         */
        @SuppressWarnings("unchecked")
        @Override
        public void onResponse(IAsync.ResponseData data) {
            super.onResponse(data);
            Tag tag = data.getTag();
            switch (tag.what) {
            case 0:

                GiftBagBean tmpBean = New.parse(data.getContent(),
                        GiftBagBean.class);
                // On an unsuccessful reply the bean and list are left as they were, yet the
                // empty-state check below still runs.
                if (tmpBean.isSuccess()) {
                    if (tag.arg1 == REQUEST_LOAD_MORE) {
                        DataController.loadMore(giftBagBean, tmpBean);
                    } else {
                        giftBagBean = tmpBean;
                    }
                    // The list is rebuilt from the whole bean rather than appended to: for example
                    // 10 loaded items plus a 10-item page give 20 maps, in bean order, so row
                    // position equals the index used by the copy handler.
                    groupData.clear();
                    Map<String, Object> map;
                    for (GiftBagBean.GiftBagInfo info : giftBagBean.getInfo()) {
                        map = New.map();
                        map.put("name", info.getName());
                        map.put("icon", info.getIcon());
                        map.put("etime", info.getEtime());
                        map.put("number", info.getNumber());
                        map.put("consume", info.getConsume());
                        groupData.add(map);
                    }
                    adapter.notifyDataSetChanged();
                    // Further loading depends on the size of the page just received (tmpBean), not
                    // on the merged total; T.isLoadMore makes the decision.
                    getPullToRefreshList().setScrollLoadEnabled(
                            T.isLoadMore(tmpBean.getInfo().size(), tmpBean));
                }
                // Runs whether or not the reply succeeded, so a failed first load with no earlier
                // data still shows the empty message.
                if (groupData.isEmpty()) {
                    null_layout.setVisibility(View.VISIBLE);
                } else {
                    null_layout.setVisibility(View.GONE);
                }
                break;
            default:
                break;
            }
        }

        /**
         * Returns true when it has filled the view itself and false for any other view, leaving
         * that binding to the adapter.
         */
        @Override
        public boolean setViewValue(View parent, View view, Object data,
                final int position) {
            boolean handled = true;
            if (view.getId() == R.id.tv_time) {
                String daoqiTime = data.toString();
                // Looks up the same id on the view itself, which yields the view; e.g. an etime of
                // "X" shows as "有效日期：X".
                TextView time = (TextView) view.findViewById(R.id.tv_time);
                time.setText("有效日期：" + daoqiTime);
            } else if (view.getId() == R.id.tv_text04) {
                // The item is read from giftBagBean when the click happens, not when the row is
                // bound, so a reload in between is seen; a null number copies nothing.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GiftBagBean.GiftBagInfo info = giftBagBean.getInfo().get(position);
                        final String cdkey = info.getNumber();
                        if (cdkey != null)
                            T.copyToClipboard(cdkey);
                    }
                });
            } else {
                handled = false;
            }
            return handled;
        }
    }

    /**
     * 已预约页面
     */
    public static class PrivilegeGiftBagFragment extends PullListFragment {

        /**
         * Holds all reserved items loaded so far; replaced on a first-page reply, merged on
         * load-more.
         */
        private GiftBagBean giftBagBean;// json对象解析类

        private RequestParams params;// 请求参数
        private QuickAdapter adapter;// 同一重复适配器
        private List<Map<String, Object>> groupData;// 组数据
        private LinearLayout null_layout;// 默认显示
        private TextView null_text;// 默认显示

        @SuppressWarnings("unchecked")
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            null_layout = find(R.id.null_layout);
            null_text = find(R.id.null_text);
            // Same layout lookups as the received tab, with its own empty message.
            null_text.setText("暂时没有已预约礼包数据！");

            setMode(5);

            groupData = New.list();
            // No ViewBinder is set here, so every listed key is bound by the adapter itself.
            adapter = new QuickAdapter(getActivity(), groupData,
                    R.layout.item_list_already_giftbag, new String[] { "name",
                            "icon", "attenCount", "", "consume" },
                    new int[] { R.id.tv_name, R.id.ic_img, R.id.tv_residue2,
                            R.id.v_get, R.id.tv_score2 });
            setAdapter(adapter);

            getPullToRefreshList().setOnRefreshListener(
                    new PullToRefreshBase.OnRefreshListener<ListView>() {
                        @Override
                        public void onPullDownToRefresh(
                                PullToRefreshBase<ListView> refreshView) {
                            performRequest();
                        }

                        @Override
                        public void onPullUpToRefresh(
                                PullToRefreshBase<ListView> refreshView) {
                            // Load-more for the reserved list uses op "attened" and the merged
                            // bean for paging, tagged so the reply is merged.
                            params = new RequestParams();
                            params.addBodyParameter("op", "attened");
                            params.addBodyParameter("uid", User.getInstance()
                                    .getUid());
                            addRequestPost(
                                    "http://app.giftcenter.example/index.php?tp=gift",
                                    DataController.buildLoadMoreUrl(params,
                                            giftBagBean, false),
                                    Tag.create(0, REQUEST_LOAD_MORE)

                            ).request();
                        }
                    });
            // Called only after the adapter and listener are set, as in the received tab.
            getPullToRefreshList().doPullRefreshing(true, 500);
        }

        @Override
        public void onUserChanged(User user) {
            // Reloads the first page because the request's uid is taken from the current user.
            super.onUserChanged(user);
            performRequest();
        }

        private void performRequest() {
            params = new RequestParams();
            // 模块标识
            params.addBodyParameter("op", "attened");
            // 用户在线标识
            params.addBodyParameter("uid", User.getInstance().getUid());
            // The plain what-0 tag makes onResponse replace the bean with this reply.
            addRequestPost("http://app.giftcenter.example/index.php?tp=gift", params,
                    Tag.create(0)).request();
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onResponse(IAsync.ResponseData data) {
            super.onResponse(data);
            Tag tag = data.getTag();
            switch (tag.what) {
            case 0:
                GiftBagBean tmpBean = New.parse(data.getContent(),
                        GiftBagBean.class);
                // Same replace-or-merge rule as the received tab; failures leave the current list
                // untouched.
                if (tmpBean.isSuccess()) {
                    if (tag.arg1 == REQUEST_LOAD_MORE) {
                        DataController.loadMore(giftBagBean, tmpBean);
                    } else {
                        giftBagBean = tmpBean;
                    }
                    // Rebuilds all rows from the merged bean so list positions stay aligned with
                    // the bean's item order.
                    groupData.clear();
                    Map<String, Object> map;
                    for (GiftBagBean.GiftBagInfo info : giftBagBean.getInfo()) {
                        map = New.map();
                        map.put("name", info.getName());
                        map.put("icon", info.getIcon());
                        map.put("attenCount", info.getAttenCount());
                        map.put("consume", info.getConsume());
                        map.put("giftid", info.getGiftid());
                        groupData.add(map);
                    }
                    adapter.notifyDataSetChanged();
                    // Load-more stays enabled only while T.isLoadMore accepts the size of the
                    // latest page.
                    getPullToRefreshList().setScrollLoadEnabled(
                            T.isLoadMore(tmpBean.getInfo().size(), tmpBean));
                }
                // Shown after every what-0 reply, successful or not, whenever no rows exist.
                if (groupData.isEmpty()) {
                    null_layout.setVisibility(View.VISIBLE);
                } else {
                    null_layout.setVisibility(View.GONE);
                }
                break;
            default:
                break;
            }
        }

    }

    /**
     * The left title icon set in init acts as back, closing this screen through onBackPressed
     * after the superclass handler runs.
     */
    @Override
    public void onLeftClick(View v) {
        super.onLeftClick(v);
        onBackPressed();
    }

    /**
     * Lists exchanged gifts, requested with op "exchanged"; its ViewBinder hides the v_get view in
     * each row and formats the expiry time.
     */
    public static class CdkeyFragment extends PullListFragment implements
            QuickAdapter.ViewBinder {

        private GiftBagBean giftBagBean;// json对象解析类
        private QuickAdapter adapter;// 同一重复适配器
        private List<Map<String, Object>> groupData;// 组数据
        private RequestParams params;// 请求参数
        private LinearLayout null_layout;// 默认显示
        private TextView null_text;// 默认显示

        @SuppressWarnings("unchecked")
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            null_layout = find(R.id.null_layout);
            null_text = find(R.id.null_text);
            null_text.setText("暂时没有已预约礼包数据！");
            // 设置下拉listView模式
            setMode(5);
            
                    // 为List设置适配器
            groupData = New.list();
            // 适配器 上下文 数据来源 自定义每一条数据的布局文件 数据包含的键值 显示数据的控件ID
            adapter = new QuickAdapter(getActivity(), groupData,
                    R.layout.item_list_giftbag, new String[] { "icon", "name",
                            "remain", "etime", "", "consume" }, new int[] {
                            R.id.ic_img, R.id.tv_name, R.id.tv_residue2,
                            R.id.tv_time, R.id.v_get, R.id.tv_score2 });
            // 设置特殊视图显示的适配器视图接口
            adapter.setViewBinder(this);
            setAdapter(adapter);
            
            
            
            getPullToRefreshList().setOnRefreshListener(
                    new PullToRefreshBase.OnRefreshListener<ListView>() {
                        @Override
                        public void onPullDownToRefresh(
                                PullToRefreshBase<ListView> refreshView) {
                            performRequest();
                        }

                        @Override
                        public void onPullUpToRefresh(
                                PullToRefreshBase<ListView> refreshView) {
                            // Builds load-more params with op "exchanged" and lets
                            // buildLoadMoreUrl add paging from the merged bean.
                            params = new RequestParams();
                            params.addBodyParameter("op", "exchanged");
                            params.addBodyParameter("uid", User.getInstance()
                                    .getUid());
                            addRequestPost(
                                    "http://app.giftcenter.example/index.php?tp=gift",
                                    DataController.buildLoadMoreUrl(params,
                                            giftBagBean, false),
                                    Tag.create(0, REQUEST_LOAD_MORE)

                            ).request();

                        }
                    });

            // Placed after the adapter and listener setup, like the other tabs.
            getPullToRefreshList().doPullRefreshing(true, 500);
        }

        private void performRequest() {
            // Fresh params per first-page load so no paging value from a load-more request
            // remains.
            params = new RequestParams();
            params.addBodyParameter("op", "exchanged");
            params.addBodyParameter("uid", User.getInstance().getUid());

            addRequestPost("http://app.giftcenter.example/index.php?tp=gift", params,
                    Tag.create(0)).request();
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onResponse(IAsync.ResponseData data) {
            super.onResponse(data);
            Tag tag = data.getTag();
            switch (tag.what) {
            case 0:
                GiftBagBean tmpBean = New.parse(data.getContent(),
                        GiftBagBean.class);
                // Only a successful reply changes the bean; the empty-state check runs either way.
                if (tmpBean.isSuccess()) {
                    if (tag.arg1 == REQUEST_LOAD_MORE) {
                        DataController.loadMore(giftBagBean, tmpBean);
                    } else {
                        giftBagBean = tmpBean;
                    }
                    // Refills from the full merged bean, keeping positions in bean order.
                    groupData.clear();
                    Map<String, Object> map;
                    for (GiftBagBean.GiftBagInfo info : giftBagBean.getInfo()) {
                        map = New.map();
                        map.put("name", info.getName());
                        map.put("icon", info.getIcon());
                        map.put("remain", info.getRemain());
                        map.put("etime", info.getEtime());
                        map.put("consume", info.getConsume());
                        groupData.add(map);
                    }
                    adapter.notifyDataSetChanged();
                    // Paging is decided from the page just received, not the merged total.
                    getPullToRefreshList().setScrollLoadEnabled(
                            T.isLoadMore(tmpBean.getInfo().size(), tmpBean));
                }
                if (groupData.isEmpty()) {
                    null_layout.setVisibility(View.VISIBLE);
                } else {
                    null_layout.setVisibility(View.GONE);
                }
                break;
            default:
                break;
            }
        }

        /**
         * Handles v_get and tv_time itself and returns false for other views so the adapter binds
         * them.
         */
        @Override
        public boolean setViewValue(View parent, View view, Object data,
                int position) {
            boolean handled = true;
            if (view.getId() == R.id.v_get) {
                TextView btnGetCoupon = (TextView) view
                        .findViewById(R.id.v_get);
                // Hidden in every row regardless of the bound data.
                btnGetCoupon.setVisibility(View.GONE);
            } else if (view.getId() == R.id.tv_time) {
                String daoqiTime = data.toString();
                TextView time = (TextView) view.findViewById(R.id.tv_time);
                // Prefixes the expiry value; e.g. data "X" becomes "有效日期：X".
                time.setText("有效日期：" + daoqiTime);
            } else {
                handled = false;
            }

            return handled;

        }

    }
}
