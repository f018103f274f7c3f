/*
 * Instances wrap a Dialog without a title bar. A caller sets a layout with setView and then fills
 * texts and click listeners by view id, so those calls must come after setView. build lays out the
 * shared dialog_helper layout for both the message constructor and ThreeButtonDialog, and tags
 * each button with its index. The progress dialog lives in a static field, so at most one is shown
 * at a time.
 */
package com.android.yuu1.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.yuu1.R;

/**
 * A dialog built from a layout (setView) whose child views are filled and wired by id, and a
 * shared progress dialog.
 */
public class DialogHelper extends Dialog {
    /**
     * The single progress dialog; showPbarDialog replaces it and hidePbarDialog clears it.
     */
    private static Dialog sPbarDialog;
    private final View.OnClickListener mDismiss = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    public DialogHelper(Context context) {
        super(context);
        // A window feature must be requested before any content is set, which is why both
        // constructors do this first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public DialogHelper(Context context, int themeResId) {
        super(context, themeResId);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /** Shows title and message with a button that closes it. */
    public DialogHelper(Context context, String title, String message) {
        this(context);
        build(this, title, mDismiss, "确定");
        // tv_content belongs to dialog_helper, which build has just set as the content.
        setViewValue(R.id.tv_content, message);
        show();
    }

    /** Shows the layout; with cancel, a tap on it (or back) closes it. */
    public DialogHelper(Context context, int layoutResId, boolean cancel) {
        this(context);
        setView(layoutResId);
        setCancel(cancel);
        if (cancel) {
            // android.R.id.content is the window's content frame, so a tap anywhere on the layout
            // closes the dialog.
            findViewById(android.R.id.content).setOnClickListener(mDismiss);
        }
        show();
    }

    /** Lays out dialog_helper in d: the title and one button per label, each calling l. */
    private static void build(Dialog d, String title, View.OnClickListener l, String... buttons) {
        d.setContentView(R.layout.dialog_helper);
        ((TextView) d.findViewById(R.id.tv_title)).setText(title);
        ViewGroup bar = d.findViewById(R.id.ll_buttons);
        for (int i = 0; i < buttons.length; i++) {
            Button button = new Button(d.getContext());
            button.setText(buttons[i]);
            // The index stored in the tag is how the shared listener tells the buttons apart: the
            // first label gets 0.
            button.setTag(i);
            button.setOnClickListener(l);
            // Width 0 with weight 1 makes the buttons share the bar evenly; three buttons get a
            // third each.
            bar.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public static void showPbarDialog(Context context) {
        // Any earlier progress dialog is closed first, so two never stack.
        hidePbarDialog();
        // Shown with no title, as indeterminate and cancelable.
        sPbarDialog = ProgressDialog.show(context, null, "请稍候...", true, true);
    }

    public static void hidePbarDialog() {
        if (sPbarDialog != null && sPbarDialog.isShowing()) {
            sPbarDialog.dismiss();
        }
        // Cleared even when it was no longer showing, for example after the user cancelled it.
        sPbarDialog = null;
    }

    /** Back and a touch outside close it, or not. */
    public void setCancel(boolean cancel) {
        setCancelable(cancel);
        setCanceledOnTouchOutside(cancel);
    }

    public void setGravity(int gravity) {
        getWindow().setGravity(gravity);
    }

    /** The window animation style. */
    public void setAnimation(int styleResId) {
        getWindow().setWindowAnimations(styleResId);
    }

    public void setView(int layoutResId) {
        setContentView(layoutResId);
    }

    public void setView(View view) {
        setContentView(view);
    }

    /** A click on that view closes the dialog. */
    public void setOnClickClose(int viewId) {
        findViewById(viewId).setOnClickListener(mDismiss);
    }

    public void setViewValue(int viewId, View.OnClickListener l) {
        findViewById(viewId).setOnClickListener(l);
    }

    public void setViewValue(int viewId, CharSequence text) {
        ((TextView) findViewById(viewId)).setText(text);
    }

    /** The text of a TextView (an EditText) in the dialog. */
    public String getViewValue(int viewId) {
        return ((TextView) findViewById(viewId)).getText().toString();
    }

    /**
     * A dialog with a title, a message and a button per label (two or three). Buttons do not
     * close it: the listener, looked up at the click, gets the button's index from 0.
     */
    public static class ThreeButtonDialog extends Dialog {
        public interface OnButtonClickListener {
            void onClick(View v, int which);
        }

        private OnButtonClickListener mListener;

        public ThreeButtonDialog(Context context, String title, String... buttons) {
            super(context);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            build(this, title, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        // build stored an Integer in the tag, so this cast yields the button's
                        // index.
                        mListener.onClick(v, (Integer) v.getTag());
                    }
                }
            }, buttons);
        }

        /**
         * Sets tv_content of dialog_helper and returns this, so it can be chained with
         * setOnButtonClickListener.
         */
        public ThreeButtonDialog setMessage(String message) {
            ((TextView) findViewById(R.id.tv_content)).setText(message);
            return this;
        }

        public void setOnButtonClickListener(OnButtonClickListener l) {
            mListener = l;
        }
    }
}
