/*
 * Fills an expandable list where each group is a map from the parent list. Its children are the
 * list stored in the child map under that same group map as the key. Group and child rows share
 * one layout through bind, which shows the intro line only for groups. Each child row gets a click
 * listener that starts PrizeArticleActivity with the child's childId and title as extras. Ids are
 * plain positions and are declared unstable.
 */
package com.android.yuu1.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.android.yuu1.R;
import com.android.yuu1.ui.PrizeArticleActivity;
import com.android.yuu1.util.ViewHelper;

import java.util.List;
import java.util.Map;

/**
 * Prize classes: a group row (icon, title, intro) per parent map; its children are
 * child.get(group map), each with icon and title. A tap on a child opens its prize list.
 */
public class PrizeClassifyAdpater extends BaseExpandableListAdapter {

    private final Context mContext;
    private final List<Map<Object, Object>> mParent;
    /**
     * Keyed by the group map objects themselves, so lookups rely on those maps' equals and
     * hashCode; every group needs an entry here, since the result of children is used without a
     * null check.
     */
    private final Map<Object, Object> mChild;

    public PrizeClassifyAdpater(Context context, List<Map<Object, Object>> parent, Map<Object, Object> child) {
        mContext = context;
        mParent = parent;
        mChild = child;
    }

    /**
     * The unchecked cast assumes every value in the child map is a list of maps with String values
     * under icon, title and childId.
     */
    @SuppressWarnings("unchecked")
    private List<Map<Object, Object>> children(int groupPosition) {
        return (List<Map<Object, Object>>) mChild.get(mParent.get(groupPosition));
    }

    @Override
    public int getGroupCount() {
        return mParent.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return children(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mParent.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // False tells the list that ids are only positions and need not survive data changes.
        return false;
    }

    /**
     * One recycled view serves both groups and children, which works because both use the same
     * layout. The intro's visibility is reset on every bind, so a row last used as a group never
     * shows a stale intro as a child. Values are read under the keys icon, title and intro and
     * cast to String.
     */
    private View bind(View convertView, ViewGroup parent, Map<Object, Object> map, boolean group) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.view_prize_classify_item, parent, false);
        ViewHelper.display(row.findViewById(R.id.iv_icon), (String) map.get("icon"));
        ((TextView) row.findViewById(R.id.tv_title)).setText((String) map.get("title"));
        TextView intro = (TextView) row.findViewById(R.id.tv_content);
        intro.setVisibility(group ? View.VISIBLE : View.GONE);
        if (group) {
            intro.setText((String) map.get("intro"));
        }
        return row;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return bind(convertView, parent, mParent.get(groupPosition), true);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final Map<Object, Object> map = children(groupPosition).get(childPosition);
        View row = bind(convertView, parent, map, false);
        // A new listener is set on each bind and replaces the one from the row's earlier use, so a
        // recycled row always opens the child it now shows.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, PrizeArticleActivity.class);
                intent.putExtra("id", (String) map.get("childId"));
                intent.putExtra("title", (String) map.get("title"));
                mContext.startActivity(intent);
            }
        });
        return row;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
