/*
 * Wraps a pull-to-refresh list in a fragment so screens can configure refresh modes, attach
 * adapters, headers, footers and item clicks without touching the list view directly.
 * onViewCreated looks up the PullToRefreshListView and its inner ListView; every other method uses
 * these fields, so they must be called only after the view has been created. When all pending
 * requests of the fragment finish, both refresh indicators are closed.
 */
package com.android.yuu1.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.android.yuu1.R;
import com.android.yuu1.view.pullrefresh.PullToRefreshListView;

import java.util.Map;

/**
 * <p>
 * 下拉刷新列表
 * </p>
 */

public class PullListFragment extends AsyncFragment {
    /**
     * Set in onViewCreated; before that it is null and setMode would fail.
     */
    private PullToRefreshListView ptr_list;
    /**
     * The list returned by getRefreshableView, not a separately inflated view, so adapters and
     * headers added here appear inside the refreshing container.
     */
    private ListView mList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fmt_pull_list, container, false);
    }

    /**
     * 设置下拉刷新模式
     *
     * @param mode 模式选择<br/> 1:下拉刷新和上拉加载更多<br/>
     *             2:下拉刷新和滚动到底部自动加载更多<br/> 3:开启下拉刷新<br/> 4:关闭下拉刷新,开启上拉加载更多<br/>
     *             5:关闭下拉刷新,滚动到底部自动加载更多<br/> 6:关闭滚动自动加载<br/> 7:关闭滚动自动加载和下拉刷新<br/>
     */
    public void setMode(int mode) {
        // Modes 3 and 6 change only one setting and leave the others as they were; mode 1 combined
        // with a later mode 6 keeps pull refresh and pull loading enabled while scroll loading is
        // off. Unknown modes change nothing.
        switch (mode) {
            case 1:
                ptr_list.setPullRefreshEnabled(true);
                ptr_list.setPullLoadEnabled(true);
                break;
            case 2:
                ptr_list.setPullRefreshEnabled(true);
                ptr_list.setScrollLoadEnabled(true);
                break;
            case 3:
                ptr_list.setPullRefreshEnabled(true);
                break;
            case 4:
                ptr_list.setPullRefreshEnabled(false);
                ptr_list.setPullLoadEnabled(true);
                break;
            case 5:
                ptr_list.setPullRefreshEnabled(false);
                ptr_list.setScrollLoadEnabled(true);
                break;
            case 6:
                ptr_list.setScrollLoadEnabled(false);
                break;
            case 7:
                ptr_list.setScrollLoadEnabled(false);
                ptr_list.setPullRefreshEnabled(false);
                break;
            default:
                break;
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ptr_list = find(R.id.ptr_list);

        mList = ptr_list.getRefreshableView();
        // Removing the divider and using a transparent selector leaves item separation and pressed
        // states to the adapter's own item views.
        mList.setDivider(null);
        mList.setSelector(R.drawable.transparent);

    }

    /**
     * 设置List适配器
     */
    public void setAdapter(BaseAdapter adapter) {
        mList.setAdapter(adapter);
    }

    /**
     * 刷新数据
     */
    public void notifyDataSetChanged() {
        // Once a header or footer has been added, the ListView returns a HeaderViewListAdapter
        // wrapping the real adapter, so the wrapped BaseAdapter has to be unwrapped to be
        // notified; any other adapter type is left alone.
        if (mList.getAdapter() instanceof BaseAdapter) {
            ((BaseAdapter) mList.getAdapter()).notifyDataSetChanged();
        } else if (mList.getAdapter() instanceof HeaderViewListAdapter) {
            HeaderViewListAdapter adapter = (HeaderViewListAdapter) mList
                    .getAdapter();
            if (adapter.getWrappedAdapter() instanceof BaseAdapter) {
                BaseAdapter baseAdapter = (BaseAdapter) adapter
                        .getWrappedAdapter();
                baseAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 添加头
     */
    public void addHeader(View view) {
        mList.addHeaderView(view);
    }

    /**
     * 添加头
     */
    public void addHeader(View v, Object data, boolean isSelectable) {
        mList.addHeaderView(v, data, isSelectable);
    }

    /**
     * 添加尾
     */
    public void addFooter(View view) {
        mList.addFooterView(view);
    }

    /**
     * 添加item点击事件
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
        mList.setOnItemClickListener(l);
    }

    /**
     * 刷新完毕
     */
    public void onRefreshComplete() {
        // Both directions are closed because the caller does not say whether a pull-down refresh
        // or a pull-up load triggered the request.
        ptr_list.onPullDownRefreshComplete();
        ptr_list.onPullUpRefreshComplete();
    }

    @Override
    public void allRequestFinished(Map<Object, IAsync.ResponseData> requestData) {
        super.allRequestFinished(requestData);
        // Closing here means a subclass only needs to issue its requests; the indicators stop once
        // every request has returned.
        onRefreshComplete();
    }

    public PullToRefreshListView getPullToRefreshList() {
        return ptr_list;
    }

    public ListView getListView() {
        return mList;
    }

    public interface OnHeadlineSelectedListener {
        void onArticleSelected(int position);
    }


}
