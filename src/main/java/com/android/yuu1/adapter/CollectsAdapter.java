/*
 * List adapter for collected items with two row layouts: type "1" rows show an extra icon, and all
 * other rows use the collection layout. getItemViewType picks the layout, getView creates or
 * reuses the matching holder, and then binds the banner, name, collector count and an optional
 * collect button. Clicks on that button go to onPerformCollect, which does nothing here and is
 * meant to be overridden.
 */
package com.android.yuu1.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.yuu1.R;
import com.android.yuu1.model.TagBean;
import com.android.yuu1.util.OnClickListenerWithTag;
import com.android.yuu1.util.Tag;
import com.android.yuu1.util.ViewHelper;
import com.makeramen.RoundedImageView;

public class CollectsAdapter extends BaseAdapter {

    public static final int TYPE_01     = 0x000;
    public static final int TYPE_02     = 0x001;

    private Context mContext;
    /**
     * May be null or unsuccessful, and getCount then reports 0 rows. getItem and getView read it
     * without a check and rely on that zero count.
     */
    private TagBean     mData;
    /**
     * Set at construction; when false, the collect button is hidden on every row.
     */
    private boolean isShowCollect = false;

    public CollectsAdapter(Context context, TagBean data, boolean isShowCollect) {
        mContext = context;
        mData = data;
        this.isShowCollect = isShowCollect;
    }

    @Override
    public int getCount() {
        return (mData != null && mData.isSuccess()) ? mData.getInfo().size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mData.getInfo().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two types let the list recycle views only within the same layout, so a reused
        // convertView always carries the holder class that matches its type.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // 类型 1 按游戏显示，其余按合辑显示
        return "1".equals(mData.getInfo().get(position).getType()) ? TYPE_01 : TYPE_02;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);

        final TagBean.TagInfo info = mData.getInfo().get(position);

        ViewHolder holder;
        if (convertView == null) {
            if (type == TYPE_01) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_list_game_collects, null);
                // ViewHolder01 extends ViewHolder, so the shared fields bound below work for both
                // layouts. Only the icon needs the cast.
                holder = new ViewHolder01(convertView);
            } else {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_list_collections_collects, null);
                holder = new ViewHolder(convertView);
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        /*  Icon  */
        if (type == TYPE_01) {
            ViewHelper.display(((ViewHolder01) holder).iv_icon, info.getIcon());
        }

        /*  banner  */
        ViewHelper.display(holder.iv_img, info.getBanner());

        /*  Name  */
        ViewHelper.setViewValue(holder.tv_name, info.getName());

        ViewHelper.setViewValue(holder.tv_name, info.getName());

        /*  set Text  */
        ViewHelper.setViewValue(holder.tv_text, info.getCount() + "人收藏");

        // Every branch resets visibility, enabled state and listener, because a recycled row could
        // otherwise keep the button state of an earlier item.
        if (isShowCollect) {
            holder.tv_collect.setVisibility(View.VISIBLE);
            /* 是否已收藏 */
            if (info.isCollected()) {
                holder.tv_collect.setText("已收藏");
                // Clearing the listener stops a recycled row from keeping a collect action from a
                // row that was not yet collected.
                holder.tv_collect.setOnClickListener(null);
                holder.tv_collect.setEnabled(false);
            } else {
                holder.tv_collect.setEnabled(true);
                holder.tv_collect.setText("收藏");
                // The row position goes into the listener's Tag and is read back as arg1 on click,
                // so the callback gets the position of the row that was bound.
                holder.tv_collect.setOnClickListener(new OnClickListenerWithTag(Tag.create(0, position)) {
                    @Override
                    public void onClick(View v) {
                        onPerformCollect(v, getTag().arg1);
                    }
                });
            }
        } else {
            holder.tv_collect.setVisibility(View.GONE);
            holder.tv_collect.setOnClickListener(null);
        }

        return convertView;
    }

    /**
     * Empty hook called with the clicked button and its row position; subclasses override it to
     * perform the collect.
     */
    public void onPerformCollect(View v, int pos) {}


    /****************  ViewHolder  ****************/
    
    private static class ViewHolder01 extends ViewHolder {

        private RoundedImageView iv_icon;
        
        ViewHolder01(View view) {
            super(view);
            // The superclass constructor has already bound the shared views; this call adds only
            // the icon lookup.
            initViews(view);
        }
        
        private void initViews(View view) {
            iv_icon = (RoundedImageView) view.findViewById(R.id.iv_icon);
        }
    }
    
    private static class ViewHolder {

        ImageView iv_img;
        TextView tv_name;
        TextView tv_collect;
        TextView tv_text;
        
        ViewHolder(View view) {
            initViews(view);
        }
        
        private void initViews(View view) {
            iv_img = (ImageView) view.findViewById(R.id.iv_img);
            tv_name = (TextView) view.findViewById(R.id.tv_name);
            tv_collect = (TextView) view.findViewById(R.id.tv_collect);
            tv_text = (TextView) view.findViewById(R.id.tv_text);
        }
    }

}
