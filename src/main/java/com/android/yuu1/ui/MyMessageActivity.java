/*
 * Shows a message centre with two tabs in one activity: system messages fetched from the server,
 * and push messages read from the local database. PushMsgFragment loads every stored MessageModel
 * once, when its view is created, and hands a tapped row to DataController, which builds the
 * target screen from the row's type, id and title. SysMsgFragment posts the user's uid with op
 * mymsg and pages results through pull-down refresh and pull-up load-more. It keeps the merged
 * result in mBean, and refreshdata rebuilds the list rows from it. Tapping a system row or its
 * check label opens MyMessageDetailActivity with that row's title, content and time.
 */
package com.android.yuu1.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.yuu1.R;
import com.android.yuu1.adapter.QuickAdapter;
import com.android.yuu1.database.DatabaseHelper;
import com.android.yuu1.model.MessageModel;
import com.android.yuu1.model.SysMsgBean;
import com.android.yuu1.model.User;
import com.android.yuu1.util.DataController;
import com.android.yuu1.util.New;
import com.android.yuu1.util.T;
import com.android.yuu1.util.Tag;
import com.android.yuu1.view.pullrefresh.PullToRefreshBase;
import com.lidroid.xutils.http.RequestParams;

import java.util.List;
import java.util.Map;

public class MyMessageActivity extends TabsActivity {
    @Override
    public void onLeftClick(View v) {
        super.onLeftClick(v);
        // The left title-bar button behaves exactly like the system back key.
        onBackPressed();
    }

    @Override
    public void init(Bundle savedInstanceState) {
        setLeft(R.drawable.slt_ic_back);
        setTitle("消息中心");
        // Tab order decides which list is shown first: system messages, then push messages.
        addTab("系统消息", new SysMsgFragment());
        addTab("推送消息", new PushMsgFragment());
    }

    // 推送消息
    public static class PushMsgFragment extends PullListFragment implements AdapterView.OnItemClickListener {
        private LinearLayout null_layout;
        private TextView null_text;
        private TextView change_pwd_toast;
        private RelativeLayout rl_layout;
        private QuickAdapter quickAdapter;
        /**
         * Row maps backing quickAdapter; a row's list position equals its index here, which the
         * check-label click relies on.
         */
        private List<Map<String, Object>> groupData;
        private ListView mListView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fmt_msg_list, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // 获取消息，并显示
            null_layout = find(R.id.null_layout);
            null_text = find(R.id.null_text);
            rl_layout = find(R.id.rl_layout);
            change_pwd_toast = find(R.id.change_pwd_toast);
            // The password hint shows only when the user has no goods password; INVISIBLE keeps
            // its space in the layout while it is hidden.
            if (TextUtils.isEmpty(User.getInstance().getGoods_pwd())) {
                change_pwd_toast.setVisibility(View.VISIBLE);
            } else {
                change_pwd_toast.setVisibility(View.INVISIBLE);
            }
            null_text.setText("您暂时没有的推送消息！");

            groupData = New.list();
            setMode(7);
            // Messages come only from the local database and are read once per view creation; no
            // refresh listener is set here, so new ones appear only when the view is rebuilt.
            List<MessageModel> models = DatabaseHelper.findAll(MessageModel.class);
            mListView = getPullToRefreshList().getRefreshableView();
            mListView.setDivider(null);
            mListView.setDividerHeight(0);
            mListView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            mListView.setVerticalScrollBarEnabled(false);
            mListView.setSelector(R.drawable.transparent);

            // A null or empty result shows the empty-state layout and never creates an adapter or
            // a click listener.
            if ((models != null) && (models.size() > 0)) {
                rl_layout.setVisibility(View.VISIBLE);
                null_layout.setVisibility(View.GONE);
                for (MessageModel msg : models) {
                    Map<String, Object> map = New.map();
                    map.put("title", msg.getTitle());
                    map.put("content", msg.getContent());
                    // id is stored for navigation only; type is also listed among the bound keys,
                    // but the binder below takes over tv_check.
                    map.put("type", msg.getType());
                    map.put("id", msg.getId());
                    groupData.add(map);
                }
                quickAdapter = new QuickAdapter(getActivity(), groupData, R.layout.item_msg_push, new String[] {"title", "content", "type"},
                        new int[] {R.id.tv_title, R.id.tv_content, R.id.tv_check});
                mListView.setAdapter(quickAdapter);
                mListView.setOnItemClickListener(this);
                // The binder intercepts only tv_check, giving it a click that opens the same
                // target as tapping the row, and returns true for it and false for every other
                // view.
                quickAdapter.setViewBinder(new QuickAdapter.ViewBinder() {
                    @Override
                    public boolean setViewValue(View parent, View view, Object data, final int position) {
                        if (view.getId() == R.id.tv_check) {
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // position is captured when the row is bound and indexes
                                    // groupData directly; that list is not changed after loading,
                                    // so the index stays valid.
                                    gotoActivity(groupData.get(position));
                                }
                            });
                            return true;
                        }
                        return false;
                    }
                });
            } else {
                rl_layout.setVisibility(View.GONE);
                null_layout.setVisibility(View.VISIBLE);
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter's items are the row maps built in onViewCreated, so this cast recovers
            // the tapped row's map.
            Map<String, Object> map = (Map<String, Object>) parent.getItemAtPosition(position);
            gotoActivity(map);
        }

        /**
         * Routing is delegated to DataController, which builds an intent from the message type, id
         * and title; a null intent means there is no target and the tap does nothing.
         */
        public void gotoActivity(Map<String, Object> map) {
            String type = (String) map.get("type");
            String Id = (String) map.get("id");
            String title = (String) map.get("title");
            Intent intent = DataController.getClassByLinkTo(getActivity(), type, Id, title);
            if (intent != null) {
                // NEW_TASK with CLEAR_TOP starts the target in a task and removes any activities
                // above an existing instance of it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getActivity().startActivity(intent);
            }
        }
    }

    // 系统消息
    @SuppressWarnings("unchecked")
    public static class SysMsgFragment extends PullListFragment implements AdapterView.OnItemClickListener {
        /**
         * Result of the latest accepted refresh plus any pages merged after it; refreshdata reads
         * it, and the next load-more request is built from it.
         */
        private SysMsgBean mBean;
        /**
         * Bean from the last accepted pull-down refresh, kept only to compare its first message id
         * with the next refresh.
         */
        private SysMsgBean fristBean;
        private LinearLayout null_layout;
        private TextView null_text;
        private TextView change_pwd_toast;
        private RelativeLayout rl_layout;
        private List<Map<String, Object>> mData;
        private QuickAdapter mAdapter;
        private ListView mListView;
        private RequestParams params;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fmt_msg_list, container, false);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // As in the push tab, each adapter item is the row map built by refreshdata.
            Map<String, Object> map = (Map<String, Object>) parent.getItemAtPosition(position);
            gotoActivity(map);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            initViews();
        }

        private void initViews() {
            null_layout = find(R.id.null_layout);
            null_text = find(R.id.null_text);
            rl_layout = find(R.id.rl_layout);
            change_pwd_toast = find(R.id.change_pwd_toast);
            if (TextUtils.isEmpty(User.getInstance().getGoods_pwd())) {
                change_pwd_toast.setVisibility(View.VISIBLE);
            } else {
                change_pwd_toast.setVisibility(View.INVISIBLE);
            }
            null_text.setText("您暂时没有的系统消息！");
            mData = New.list();
            // The adapter wraps the still-empty mData before any request; refreshdata later
            // refills this same list in place, so mData must not be replaced by a new list.
            mAdapter = new QuickAdapter(getActivity(), mData, R.layout.item_account_msg_center, new String[] {"title", "time", "state", "check"},
                    new int[] {R.id.tv_title, R.id.tv_time, R.id.tv_state, R.id.tv_check});
            setMode(2);
            mListView = getPullToRefreshList().getRefreshableView();
            mListView.setDivider(null);
            mListView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            mListView.setVerticalScrollBarEnabled(false);
            mListView.setSelector(R.drawable.transparent);

            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(this);
            mAdapter.setViewBinder(new QuickAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View parent, View view, Object data, final int position) {
                    // tv_check gets the row's check label and a click that opens the detail screen
                    // for that row, the same as tapping the row; the binder returns false for
                    // every view.
                    if (view.getId() == R.id.tv_check) {
                        TextView tv_check = (TextView) view;
                        tv_check.setText(data.toString());
                        tv_check.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                gotoActivity(mData.get(position));
                            }
                        });
                    }
                    return false;
                }
            });

            // Pull-down starts again from the first page; pull-up has DataController build paging
            // parameters from mBean and tags the request REQUEST_LOAD_MORE, so onResponse merges
            // the page instead of replacing the list.
            getPullToRefreshList().setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                    performRequest();
                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                    params = new RequestParams();
                    params.addBodyParameter("op", "mymsg");
                    params.addBodyParameter("uid", User.getInstance().getUid());
                    addRequestPost("http://api.example/index.php?tp=userinfo", DataController.buildLoadMoreUrl(params, mBean, false), Tag.create(0, REQUEST_LOAD_MORE),
                            User.getInstance().isLogin()).request();
                }
            });
            // Starts a pull-down refresh as soon as the list is set up, so the first page is
            // requested without a user gesture.
            getPullToRefreshList().doPullRefreshing(true, 500);
        }

        /**
         * First-page request: only op and uid are sent, under tag 0 with no load-more marker.
         */
        private void performRequest() {
            params = new RequestParams();
            params.addBodyParameter("op", "mymsg");
            params.addBodyParameter("uid", User.getInstance().getUid());
            addRequestPost("http://api.example/index.php?tp=userinfo", params, Tag.create(0)).request();
        }

        @Override
        public void onResponse(IAsync.ResponseData data) {
            super.onResponse(data);
            Tag tag = data.getTag();
            // Only tag.what 0 is handled; first-page and load-more responses both use it and are
            // told apart by arg1.
            switch (tag.what) {
            case 0:
                SysMsgBean tmpBean = New.parse(data.getContent(), SysMsgBean.class);
                if (tmpBean.isSuccess()) {
                    if (tag.arg1 == REQUEST_LOAD_MORE) {// 加载更多
                        // A load-more page is merged into mBean by DataController, and fristBean
                        // is left unchanged.
                        DataController.loadMore(mBean, tmpBean);
                    } else {
                        // A refresh whose first message id equals the previous refresh's first id
                        // counts as nothing new. It shows a toast and breaks out of the switch, so
                        // the list and the scroll-load setting stay as they were; if both
                        // responses start with id 57, nothing is redrawn.
                        if ((fristBean != null) && (tmpBean != null) && (fristBean.getInfo().get(0).getId().equals(tmpBean.getInfo().get(0).getId()))) {
                            T.toast("暂时没有新内容哦!");
                            break;
                        }
                        // Otherwise the new page replaces everything loaded so far and becomes the
                        // comparison point for the next refresh.
                        mBean = tmpBean;
                        fristBean = tmpBean;
                    }
                    refreshdata();
                }
                // This also runs when isSuccess is false: an empty or missing page turns scroll
                // loading off, and otherwise T.isLoadMore decides from the page size and the bean.
                if ((tmpBean.getInfo() == null) || (tmpBean.getInfo().isEmpty())) {
                    getPullToRefreshList().setScrollLoadEnabled(false);
                } else {
                    getPullToRefreshList().setScrollLoadEnabled(T.isLoadMore(tmpBean.getInfo().size(), tmpBean));
                }
                break;
            }
        }

        public void refreshdata() {
            // Rows are rebuilt from the whole of mBean on every call, so after a merge the list
            // shows every loaded page, not only the newest.
            mData.clear();
            for (SysMsgBean.SysMsgInfo info : mBean.getInfo()) {
                Map<String, Object> map = New.map();
                // content is not bound to any list view; it is kept for the detail screen.
                map.put("content", info.getContent());
                map.put("title", info.getTitle());
                map.put("time", T.millisecondToTime(info.getDateline(), "yyyy/MM/dd HH:mm:ss"));
                // Fixed label text that the binder places on tv_check.
                map.put("check", "查看");
                mData.add(map);
            }
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void allRequestFinished(Map<Object, IAsync.ResponseData> requestData) {
            super.allRequestFinished(requestData);
            // The pull indicator is closed only once every pending request has finished.
            onRefreshComplete();
        }

        // 消息详情页面的跳转
        public void gotoActivity(Map<String, Object> map) {
            // String.valueOf turns a missing key into the text null instead of throwing.
            String title = String.valueOf(map.get("title"));
            String content = String.valueOf(map.get("content"));
            String time = String.valueOf(map.get("time"));
            Intent intent = new Intent(getActivity(), MyMessageDetailActivity.class);
            intent.putExtra("title", title);
            intent.putExtra("content", content);
            intent.putExtra("time", time);
            startActivity(intent);
        }
    }
}
