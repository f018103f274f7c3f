/*
 * Binds a list of maps into rows of one layout. It walks the to ids and reads the value under the
 * from key at the same index. Each view found goes first to the optional ViewBinder; if that
 * returns false, the view gets a default fill. Text views get the value's toString, rating bars
 * its parsed float, and image views an image loaded through ViewHelper. Missing views and null
 * values are skipped, so a recycled row keeps its old content there unless the binder clears it.
 */
package com.android.yuu1.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.yuu1.util.ViewHelper;

import java.util.List;
import java.util.Map;

/**
 * Binds each row map into a row layout: to[i] gets the value under from[i]. The binder sees
 * every view first, even when its key is missing; returning true means it drew the view itself.
 */
public class QuickAdapter extends BaseAdapter {

    public interface ViewBinder {
        /**
         * parent is the whole row, view the one being bound, and data may be null; return true to
         * skip the default binding.
         */
        boolean setViewValue(View parent, View view, Object data, int position);
    }

    private final Context mContext;
    private final List<? extends Map<String, ?>> mData;
    private final int mResource;
    private final String[] mFrom;
    private final int[] mTo;
    private ViewBinder mViewBinder;

    public QuickAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        mContext = context;
        mData = data;
        mResource = resource;
        mFrom = from;
        mTo = to;
    }

    public void setViewBinder(ViewBinder binder) {
        mViewBinder = binder;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(mResource, parent, false);
        Map<String, ?> map = mData.get(position);
        for (int i = 0; i < mTo.length; i++) {
            View v = row.findViewById(mTo[i]);
            if (v == null) {
                continue;
            }
            // When from is shorter than to, the extra views get null data, so only the binder can
            // fill them.
            Object data = i < mFrom.length ? map.get(mFrom[i]) : null;
            if (mViewBinder != null && mViewBinder.setViewValue(row, v, data, position)) {
                continue;
            }
            if (data == null) {
                continue;
            }
            // TextView is tested first, so its subclasses such as Button take the text branch. For
            // a rating bar, a value such as "3.5" becomes 3.5f, and text that is not a number
            // throws NumberFormatException.
            if (v instanceof TextView) {
                ((TextView) v).setText(data.toString());
            } else if (v instanceof RatingBar) {
                ((RatingBar) v).setRating(Float.parseFloat(data.toString()));
            } else if (v instanceof ImageView) {
                ViewHelper.display(v, data.toString());
            }
        }
        return row;
    }
}
