/*
 * ViewPager adapter for an endless banner loop. The constructor builds one ImageView per banner
 * and pads the list with a copy of the last banner in front and a copy of the first at the end.
 * Positions 0 and n+1 therefore mirror real items, and toRealPosition maps padded positions back
 * to banner indexes. Only the real middle views get click handlers that open the banner's link
 * target.
 */
package com.android.yuu1.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.android.yuu1.model.BannerBean;
import com.android.yuu1.util.DataController;
import com.android.yuu1.util.New;
import com.android.yuu1.util.ViewHelper;

import java.util.List;

public class FocusPicturePagerAdapter extends PagerAdapter implements ILoopAdapter {

    private List<View>  mViews = New.list();
    private Context     mContext;
    private BannerBean mBean;
    
    /**
     * Needs at least one banner: with an empty list, get(size-1) becomes get(-1) and throws.
     */
    public FocusPicturePagerAdapter(Context context, BannerBean bean) {
        mContext = context;
        mBean = bean;
        
        
        /*  最后一位添加到列表第一位  */
        ImageView img = new ImageView(context);
        img.setScaleType(ScaleType.FIT_XY);
        // The front copy has no click listener, and neither does the end copy. Taps on them only
        // work after the pager jumps to the real view.
        ViewHelper.display(img, bean.getInfo().get(bean.getInfo().size()-1).getBimg());
        mViews.add(img);

        
        for (final BannerBean.FocusPictureInfo info : bean.getInfo()) {
            img = new ImageView(mContext);
            img.setScaleType(ScaleType.FIT_XY);
            ViewHelper.display(img, info.getBimg());
            mViews.add(img);

            /****************  添加跳转事件  ****************/
            img.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // DataController may return no intent for a link type; in that case the tap
                    // does nothing.
                    Intent intent = DataController.getClassByLinkTo(mContext, info.getLinkto(), 
                                                                    info.getId(), info.getBname());
                    if (intent != null) {
                        mContext.startActivity(intent);
                    }
                }
            });
            
        }


        /*  第一位添加到列表最后  */
        img = new ImageView(context);
        img.setScaleType(ScaleType.FIT_XY);
        ViewHelper.display(img, mBean.getInfo().get(0).getBimg());
        mViews.add(img);

    }
    
    @Override
    public int getCount() {
        return mViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the page key, so identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Each position owns exactly one prebuilt view, which is removed here and added again
        // later by instantiateItem.
        container.removeView(mViews.get(position));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = mViews.get(position);
        container.addView(view);
        return mViews.get(position);
    }

    @Override
    public int getRealCount() {
        // Subtracts the two padding copies; for example, 3 banners build 5 views, so the real
        // count is 3.
        return mViews.size()-2;
    }

    @Override
    public int getRealPosition(int position) {
        return toRealPosition(position);
    }


    public int toRealPosition(int position) {
        int realCount = getCount();
        realCount = realCount - 2;
        // With 3 banners, position 0 gives (-1)%3 = -1, then +3 = 2, the last banner. Position 4
        // gives 3%3 = 0, the first banner, and position 1 also gives 0.
        int realPosition = (position - 1) % realCount;
        if (realPosition < 0)
            realPosition += realCount;

        return realPosition;
    }
}
