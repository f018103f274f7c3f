/*
 * The popup owns a ListView fed by a NormalSpinerAdapter. refreshData replaces the rows and
 * scrolls to the selected one. The click handler closes the popup and passes the position to the
 * listener set by setItemListener. The class never shows itself; the caller does that.
 */
package com.android.yuu1.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.android.yuu1.adapter.AbstractSpinerAdapter;
import com.android.yuu1.adapter.NormalSpinerAdapter;

import java.util.List;

/**
 * A drop-down list of strings; a tap on a row closes it and reports the row's index.
 */
public class SpinerPopWindow extends PopupWindow {

    private final ListView mListView;
    private final NormalSpinerAdapter mAdapter;
    private AbstractSpinerAdapter.IOnItemSelectListener mItemListener;

    public SpinerPopWindow(Context context) {
        super(context);
        mListView = new ListView(context);
        mAdapter = new NormalSpinerAdapter(context);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismissed before the null check, so a tap closes the popup even when no listener
                // is set.
                dismiss();
                if (mItemListener != null) {
                    mItemListener.onItemClick(position);
                }
            }
        });
        setContentView(mListView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable and outside-touchable, so a tap outside or the Back key closes it. The
        // background drawable is what lets PopupWindow handle those touches.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
    }

    public void refreshData(List<String> list, int selIndex) {
        mAdapter.refreshData(list);
        // selIndex is a row position in the new data. setSelection scrolls that row into view.
        mListView.setSelection(selIndex);
    }

    public void setItemListener(AbstractSpinerAdapter.IOnItemSelectListener listener) {
        mItemListener = listener;
    }
}
