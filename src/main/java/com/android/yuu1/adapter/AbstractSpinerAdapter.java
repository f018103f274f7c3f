/*
 * Keeps a private copy of the items for a drop-down list and draws each one as a single black line
 * of text. refreshData replaces the whole copy and then notifies the list. Later changes to the
 * caller's list therefore show only after another refreshData call.
 */
package com.android.yuu1.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a drop-down list (SpinerPopWindow): one line of text per item.
 */
public abstract class AbstractSpinerAdapter<T> extends BaseAdapter {

    /**
     * Callback for a tapped row; pos is the row's index in the items as of the last refreshData.
     */
    public static interface IOnItemSelectListener {
        void onItemClick(int pos);
    }

    private final Context mContext;
    private final List<T> mObjects = new ArrayList<T>();

    public AbstractSpinerAdapter(Context context) {
        mContext = context;
    }

    public void refreshData(List<T> objects) {
        mObjects.clear();
        mObjects.addAll(objects);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public T getItem(int position) {
        return mObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when one is given; the cast holds because the platform layout
        // simple_list_item_1 is a single TextView.
        TextView tv = (TextView) (convertView != null ? convertView : LayoutInflater.from(mContext)
                .inflate(android.R.layout.simple_list_item_1, parent, false));
        tv.setTextColor(Color.BLACK);
        // String.valueOf writes "null" for a null item instead of throwing.
        tv.setText(String.valueOf(getItem(position)));
        return tv;
    }
}
