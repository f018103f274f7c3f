/*
 * Builds a non-cancelable dialog from dialog_mustupdate that shows the version and message.
 * tv_text01 is a "later" or "quit" button, and tv_text02 is an update button that opens src with
 * ACTION_VIEW. The optional form dismisses the dialog on either button and, when fromLogo, lets
 * LogoActivity continue. The forced form closes the activity from tv_text01.
 */
package com.android.yuu1.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.android.yuu1.R;
import com.android.yuu1.ui.LogoActivity;

/**
 * The new-version dialogs (layout dialog_mustupdate). "立即更新" opens the APK's URL src (the
 * browser downloads it). An optional update may be put off; a forced one leaves only leaving.
 */
public class UpdateHelp {

    /** Optional update; either answer lets the splash go on when fromLogo. */
    public static void Update_DialogHelpr(final Activity activity, String ver, String msg, final String src,
            final boolean fromLogo) {
        final DialogHelper dh = create(activity, ver, msg, src, "以后再说");
        dh.setViewValue(R.id.tv_text01, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goOn(dh, activity, fromLogo);
            }
        });
        // Sets its own update listener, which also dismisses the dialog and continues, unlike the
        // one set in create.
        dh.setViewValue(R.id.tv_text02, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(activity, src);
                goOn(dh, activity, fromLogo);
            }
        });
        dh.show();
    }

    /** Forced update: the app does not go on; "退出" closes the screen. */
    public static void Must_update(final Activity activity, String ver, String msg, final String src,
            boolean fromLogo) {
        final DialogHelper dh = create(activity, ver, msg, src, "退出");
        dh.setViewValue(R.id.tv_text01, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The update button here keeps create's listener, which opens src but leaves the
                // dialog up, so the user can only update or quit.
                dh.dismiss();
                activity.finish();
            }
        });
        dh.show();
    }

    private static DialogHelper create(final Activity activity, String ver, String msg, final String src, String no) {
        DialogHelper dh = new DialogHelper(activity, R.style.Mydialog);
        dh.setView(R.layout.dialog_mustupdate);
        dh.setCancel(false);
        dh.setViewValue(R.id.tv_name, "发现新版本 " + ver);
        dh.setViewValue(R.id.tv_content, msg);
        dh.setViewValue(R.id.tv_text01, no);
        dh.setViewValue(R.id.tv_text02, "立即更新");
        dh.setViewValue(R.id.tv_text02, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(activity, src);
            }
        });
        return dh;
    }

    private static void open(Activity activity, String src) {
        // src must be a URL that some app can view; otherwise startActivity throws
        // ActivityNotFoundException.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(src)));
    }

    private static void goOn(DialogHelper dh, Activity activity, boolean fromLogo) {
        dh.dismiss();
        // When fromLogo is true, activity must be a LogoActivity, or the cast throws.
        if (fromLogo) {
            ((LogoActivity) activity).checkIsFirst();
        }
    }
}
