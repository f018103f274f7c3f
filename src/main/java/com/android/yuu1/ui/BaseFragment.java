/*
 * Base fragment that gives subclasses a small title bar made of optional views with ids v_left,
 * v_title, v_right and v_progress. The title, texts and background resources live in fields, and
 * resetActionbar copies them onto whichever views exist. Setters can therefore run before the view
 * exists. onViewCreated then finds the views and applies the stored state. Clicks on the left and
 * right views go to the overridable onLeftClick and onRightClick hooks. The fragment also reads
 * typed values from its arguments Bundle and passes service binding through to the host activity.
 */
package com.android.yuu1.ui;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.yuu1.R;
import com.android.yuu1.model.User;

public class BaseFragment extends Fragment {
    /**
     * Built from the runtime class, so every subclass gets its own name here rather than
     * BaseFragment's.
     */
    public final String TAG = this.getClass().getName();

    private CharSequence sTitle;
    private TextView v_title;
    private TextView v_left;
    private TextView v_right;
    private ProgressBar v_progress;
    /**
     * Zero means no title background was requested, and resetActionbar then leaves the title
     * background alone.
     */
    private int titleBg = 0;
    /**
     * Background resources for the side views; 0 is passed to setBackgroundResource as is, which
     * removes any background.
     */
    private int rLeft = 0;
    private int rRight = 0;

    /**
     * Empty rather than null, so the first reset writes empty text to the side views.
     */
    private CharSequence sLeft = "";
    private CharSequence sRight = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void onUserChanged(User user) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The bar views can only be looked up once the view exists; any setter called earlier only
        // stored its value, which this call now applies.
        initActionbar(view);
    }

    public final void runOnUiThread(Runnable action) {
        // Drops the action without running it when the fragment is detached or its activity is
        // finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().runOnUiThread(action);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T find(int resId) {
        // Only valid once getView() returns a view. The cast is unchecked, so a wrong T shows up
        // as a ClassCastException where the result is assigned.
        return (T) getView().findViewById(resId);
    }

    /**
     *
     * @param <T> 请保证你取值时，类型的正确性，以免出现类型转换异常 get数据
     * @param defaultValue  决定T
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(String key, T defaultValue) {
        // Example: getValue("id", 0) returns 0 when there are no arguments, when "id" is absent,
        // or when it maps to null; otherwise it returns the stored object.
        T t = defaultValue;

        Bundle bundle = getArguments();
        if (bundle != null) {
            try {
                t = (T) bundle.get(key);
            } catch (ClassCastException e) {
            }

            if (t == null) {
                t = defaultValue;
            }
        }
        return t;
    }

    public void onPageStart() {
    }

    public void onPageEnd() {
    }

    public boolean isDestroyed() {
        // True only while the fragment has no host activity, not after the activity itself is
        // destroyed.
        return getActivity() == null;
    }

    public <T> T getValue(String key) {
        // With a null default, missing keys and missing arguments both yield null.
        return getValue(key, null);
    }

    /**
     * 绑定服务的方法
     */
    public boolean bindService(Intent service, ServiceConnection conn, int flag) {
        // Requires an attached fragment, because getActivity() is used without a null check.
        return getActivity().bindService(service, conn, flag);
    }

    /**
     * 解除绑定的方法
     */
    public void unbindService(ServiceConnection conn) {
        getActivity().unbindService(conn);
    }

    public void setTitle(CharSequence title) {
        sTitle = title;
        // Every setter stores its value first and then repaints the whole bar from the fields.
        resetActionbar();
    }

    public void setTitleBackground(int res) {
        titleBg = res;
        resetActionbar();
    }

    private void initActionbar(View view) {
        v_left = (TextView) view.findViewById(R.id.v_left);
        v_title = (TextView) view.findViewById(R.id.v_title);
        v_right = (TextView) view.findViewById(R.id.v_right);
        v_progress = (ProgressBar) view.findViewById(R.id.v_progress);

        // Each view is optional; a layout without one of the ids simply gets no listener for it.
        if (v_left != null)
            v_left.setOnClickListener(clickListener);
        if (v_right != null)
            v_right.setOnClickListener(clickListener);
        // The title gets the same listener, but clickListener has no case for its id, so title
        // clicks fall into the default branch.
        if (v_title != null)
            v_title.setOnClickListener(clickListener);

        resetActionbar();
    }

    protected void resetActionbar() {
        if (v_title != null) {
            v_title.setText(sTitle);
        }
        if (v_left != null) {
            // Side backgrounds are reapplied on every reset, so setLeft(0) or setRight(0) clears
            // them.
            v_left.setBackgroundResource(rLeft);
            v_left.setText(sLeft);
        }
        if (v_right != null) {
            v_right.setBackgroundResource(rRight);
            v_right.setText(sRight);
        }

        // Only a non-zero title background is applied, so once one is set, setTitleBackground(0)
        // does not remove it.
        if (titleBg != 0 && v_title != null) {
            v_title.setBackgroundResource(titleBg);
        }
    }

    public static void setMargins(View v, int l, int t, int r, int b) {
        // Margins change only when the view's layout params support them; otherwise nothing
        // happens. requestLayout makes the new margins take effect.
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }

    public void setLeftMargins(int l, int t, int r, int b) {
        // Requires the view to exist, because setMargins reads v.getLayoutParams() without a null
        // check.
        setMargins(v_left, l, t, r, b);
    }

    public void setRightMargins(int l, int t, int r, int b) {
        setMargins(v_right, l, t, r, b);
    }

    /**
     * The int overloads set background resources and the CharSequence overloads set text, so a
     * string resource id passed here is treated as a background.
     */
    public void setLeft(int res) {
        rLeft = res;
        resetActionbar();
    }

    public void setRight(CharSequence title) {
        sRight = title;
        resetActionbar();
    }

    public void setLeft(CharSequence title) {
        sLeft = title;
        resetActionbar();
    }

    public void setRight(int res) {
        rRight = res;
        resetActionbar();
    }

    public CharSequence getTitle() {
        return sTitle;
    }

    public View getLeft() {
        return v_left;
    }

    public TextView getRight() {
        return v_right;
    }

    public void onLeftClick(View v) {

    }

    public void onRightClick(View v) {

    }

    public void hideTitle() {
        // hideTitle, showTitle, hidePbar and showPbar need the matching views to exist; they do
        // not check for null.
        v_title.setVisibility(View.GONE);
    }

    public void showTitle() {
        v_title.setVisibility(View.VISIBLE);
    }

    public void hidePbar() {
        v_progress.setVisibility(View.GONE);
        v_right.setVisibility(View.VISIBLE);
    }

    public void showPbar() {
        // Progress bar and right view share the spot: showing one hides the other.
        v_progress.setVisibility(View.VISIBLE);
        v_right.setVisibility(View.GONE);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.v_right:
                    onRightClick(v);
                    break;

                case R.id.v_left:
                    onLeftClick(v);
                    break;

                default:
                    break;
            }
        }
    };
}
