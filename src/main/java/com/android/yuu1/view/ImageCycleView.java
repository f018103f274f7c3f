/*
 * The ViewPager and the dot row are built in code. setImageResources must run first, because the
 * page listener and mNext read mUrls directly. toIndex maps pager positions to image indices, both
 * when pages are created and when one is selected. Edge copies are swapped for their real pages in
 * onPageScrollStateChanged once the pager settles, and in mNext before each step. mCycling records
 * whether auto-advance is on, so a touch can pause the cycle and resume it.
 */
package com.android.yuu1.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

/**
 * A looping banner: one page per image URL, a dot per image, advancing every few seconds while
 * cycling. With n > 1 images the pages are [n-1, 0 .. n-1, 0], and the edge copies are swapped
 * for the real pages when reached. mImageIndex is the real index (0..n-1) of the page shown.
 */
public class ImageCycleView extends FrameLayout {

    public interface ImageCycleViewListener {
        void displayImage(String imageURL, ImageView imageView);

        void onImageClick(int position, View imageView);
    }

    /**
     * Delay in milliseconds between automatic steps, and again after a touch lifts.
     */
    private static final long INTERVAL = 3000;

    public int mImageIndex;
    private final ViewPager mPager;
    private final LinearLayout mDots;
    private List<String> mUrls;
    private ImageCycleViewListener mListener;
    private boolean mCycling;

    private final Runnable mNext = new Runnable() {
        @Override
        public void run() {
            int n = mUrls.size();
            // With n = 3 the positions run 0..4. From position 3 (image 2) the pager jumps
            // silently to position 0, the copy of image 2, and then animates to 1 (image 0), so
            // the wrap looks like an ordinary forward step.
            if (mPager.getCurrentItem() >= n) {
                mPager.setCurrentItem(mPager.getCurrentItem() - n, false);
            }
            mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
            postDelayed(this, INTERVAL);
        }
    };

    public ImageCycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPager = new ViewPager(context);
        addView(mPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mDots = new LinearLayout(context);
        int pad = (int) (6 * getResources().getDisplayMetrics().density);
        mDots.setPadding(pad, pad, pad, pad);
        addView(mDots, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        // Selection updates the index and the dots at once. Edge copies are replaced only at idle,
        // after the swipe animation has ended, so the swap cannot be seen.
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mImageIndex = toIndex(position);
                showDot();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                int n = mUrls.size();
                int cur = mPager.getCurrentItem();
                // Position 0 is the copy of image n-1 and position n+1 the copy of image 0. For n
                // = 3, settling on 0 jumps to 3 and settling on 4 jumps to 1, each showing the
                // same image.
                if (state == ViewPager.SCROLL_STATE_IDLE && n > 1 && (cur == 0 || cur == n + 1)) {
                    mPager.setCurrentItem(cur == 0 ? n : 1, false);
                }
            }
        });
    }

    /** Rebuilds the pages and dots for these images and starts cycling. */
    public void setImageResources(List<String> imageUrlList, ImageCycleViewListener listener) {
        mUrls = imageUrlList;
        mListener = listener;
        mDots.removeAllViews();
        int size = (int) (8 * getResources().getDisplayMetrics().density);
        // One dot per URL, each 8 dp square with half that as its side margins. showDot colors
        // them.
        for (int i = 0; i < mUrls.size(); i++) {
            View dot = new View(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.leftMargin = lp.rightMargin = size / 2;
            mDots.addView(dot, lp);
        }
        final int n = mUrls.size();
        mPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // The two edge copies are added only with two or more images. One image gives one
                // page, and an empty list gives an empty pager.
                return n > 1 ? n + 2 : n;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The index is fixed here, so a click reports the real image index, which is the
                // same for an edge copy and its real page.
                final int index = toIndex(position);
                ImageView iv = new ImageView(getContext());
                iv.setScaleType(ImageView.ScaleType.FIT_XY);
                iv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onImageClick(index, v);
                    }
                });
                // The listener is used here and on click without a null check, so a listener must
                // be passed.
                mListener.displayImage(mUrls.get(index), iv);
                container.addView(iv);
                return iv;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // Starts on position 1, the real first image, so a backward swipe reaches the copy of the
        // last image.
        mPager.setCurrentItem(n > 1 ? 1 : 0, false);
        mImageIndex = 0;
        showDot();
        startImageCycle();
    }

    private int toIndex(int position) {
        int n = mUrls.size();
        // Shifts by one for the leading copy and wraps around: for n = 3, positions 0,1,2,3,4 map
        // to 2,0,1,2,0. With one image or none, the position already is the index.
        return n > 1 ? (position - 1 + n) % n : position;
    }

    private void showDot() {
        for (int i = 0; i < mDots.getChildCount(); i++) {
            // The selected dot is opaque white and the others translucent black.
            mDots.getChildAt(i).setBackgroundColor(i == mImageIndex ? 0xFFFFFFFF : 0x88000000);
        }
    }

    public void startImageCycle() {
        removeCallbacks(mNext);
        // Zero or one image leaves nothing to advance to, so cycling stays off.
        mCycling = mUrls != null && mUrls.size() > 1;
        if (mCycling) {
            postDelayed(mNext, INTERVAL);
        }
    }

    /**
     * Also blocks the resume that a touch would trigger, until startImageCycle runs again.
     */
    public void pushImageCycle() {
        mCycling = false;
        removeCallbacks(mNext);
    }

    /** A finger on the banner holds the cycle until it lifts. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            removeCallbacks(mNext);
        } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mCycling) {
            // Posts again only while mCycling holds, so a banner paused by pushImageCycle does not
            // restart when touched.
            postDelayed(mNext, INTERVAL);
        }
        return super.dispatchTouchEvent(ev);
    }
}
