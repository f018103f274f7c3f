/*
 * Message list adapter that uses one layout for two message kinds. Type "1" shows the plain text
 * view and hides the content block, and any other type does the reverse. A red dot appears on each
 * unread message. The view type only decides which part of the shared layout is visible; the text
 * and images are not bound here.
 */
package com.android.yuu1.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.yuu1.R;
import com.android.yuu1.model.MessageBean;

public class MessageAdapter extends BaseAdapter {

    public static final int TYPE_1 = 0x000;

    public static final int TYPE_2 = 0x001;

    private Context context;

    /**
     * Must be non-null with a non-null info list, because getCount and getView read it without a
     * check.
     */
    private MessageBean mData;

    public MessageAdapter(Context context, MessageBean data) {

        this.context = context;

        mData = data;

    }

    @Override
    public int getCount() {
        return mData.getInfo().size();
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
        // Both types inflate the same layout, so a recycled view of either type can be reused. The
        // visibility toggles below are what tell the two kinds apart.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return "1".equals(mData.getInfo().get(position).getType()) ? TYPE_1 : TYPE_2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        MessageBean.MessageInfo info = mData.getInfo().get(position);

        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_list_message, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both branches set both views, so a row recycled from the other type does not keep the
        // wrong part visible.
        if (type == TYPE_1) {
            holder.tv_text.setVisibility(View.VISIBLE);
            holder.rl_content.setVisibility(View.GONE);
        } else {
            holder.rl_content.setVisibility(View.VISIBLE);
            holder.tv_text.setVisibility(View.GONE);
        }

        // 判断已读未读
        if (info.isRead()) {
            holder.tv_red_oval.setVisibility(View.GONE);
        } else {
            holder.tv_red_oval.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    private static class ViewHolder {
        private TextView tv_red_oval;

        private ImageView iv_icon;

        private RelativeLayout rl_top;

        private TextView tv_divider;

        private TextView tv_text;

        private ImageView iv_img;

        private RelativeLayout rl_content;

        ViewHolder(View view) {
            initViews(view);
        }

        private void initViews(View view) {
            tv_red_oval = (TextView) view.findViewById(R.id.tv_red_oval);
            iv_icon = (ImageView) view.findViewById(R.id.iv_icon);
            rl_top = (RelativeLayout) view.findViewById(R.id.rl_top);
            tv_divider = (TextView) view.findViewById(R.id.tv_divider);
            tv_text = (TextView) view.findViewById(R.id.tv_text);
            iv_img = (ImageView) view.findViewById(R.id.iv_img);
            rl_content = (RelativeLayout) view.findViewById(R.id.rl_content);
        }
    }
}
