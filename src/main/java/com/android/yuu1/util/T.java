/*
 * Collects stateless helpers used across screens: toasts, paging checks, MD5 keys, unit
 * conversion, the clipboard, preference counters, JPush tags, time formatting, download-button
 * colours, network and storage checks, request params, APK install and launch, phone and URL
 * checks, and list and dialog sizing. Methods without a Context argument use App.getInstance(), so
 * App must already be created.
 */
package com.android.yuu1.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.Platform;

import com.android.yuu1.App;
import com.android.yuu1.R;
import com.android.yuu1.model.BaseBean;
import com.android.yuu1.service.DownloadService;
import com.lidroid.xutils.http.RequestParams;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * General helpers. The context comes from App.getInstance() unless one is passed; nothing here
 * touches App while the class initialises (App's own static fields call it).
 */
public class T {

    /** Rows a list page holds when the reply names no page size. */
    private static final int PAGE_SIZE = 10;

    public static void toast(String text) {
        Toast.makeText(App.getInstance(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Whether another page may follow the one just received: by the reply's page (page * size
     * below total) when it has one, otherwise while a page comes back full.
     */
    public static boolean isLoadMore(int received, BaseBean bean) {
        BaseBean.Page page = bean == null ? null : bean.getPage();
        int size = page != null && page.getSize() > 0 ? page.getSize() : PAGE_SIZE;
        if (page != null && page.getTotal() > 0) {
            // With page 2, size 10 and total 25, 20 is below 25, so more may follow; at page 3, 30
            // is not, so loading stops. An empty page always stops.
            return received > 0 && page.getPage() * size < page.getTotal();
        }
        // Without a total, 10 rows against a size of 10 means another page may exist, while 7 rows
        // means this was the last one.
        return received >= size;
    }

    public static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                // Each byte gives exactly two lowercase hex digits (a negative byte prints as its
                // unsigned value), so the result is always 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is always available in Java, so this only wraps the checked exception.
            throw new IllegalStateException(e);
        }
    }

    /** The "code" that install, gift and lottery requests carry: md5(uid + "yuu1"). */
    public static String addKey(String uid) {
        return md5(uid + "yuu1");
    }

    public static int dip2px(float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 is 4.5,
        // which gives 5 px.
        return (int) (dp * App.getInstance().getResources().getDisplayMetrics().density + 0.5f);
    }

    public static void copyToClipboard(String text) {
        ClipboardManager cm = (ClipboardManager) App.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    /** Progress with at most one decimal: 33.3, 100. */
    public static String roundFloat(float value) {
        return new DecimalFormat("0.#").format(value);
    }

    /** Counts one more share (or download) under key. */
    public static void addShare(String key) {
        // A missing key counts from 0, so the first call stores 1.
        SharedPreferencesHelper.putInt(key, SharedPreferencesHelper.getInt(key, 0) + 1);
    }

    /** Adds tag to the device's JPush tags, kept in the app's preferences (setTags replaces the whole set). */
    public static void Set_JpushTag(Context context, String tag) {
        // The set from getStringSet is a copy and may be changed; a tag already present leaves the
        // set as it was.
        Set<String> tags = SharedPreferencesHelper.getStringSet("jpush_tags");
        tags.add(tag);
        SharedPreferencesHelper.putStringSet("jpush_tags", tags);
        JPushInterface.setTags(context, tags, null);
    }

    public static String millisecondToTime(long millis, String pattern) {
        // Formats with the device's default locale and time zone.
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }

    public static long secondToTime(String seconds) {
        // Surrounding spaces are trimmed, so " 1500 " gives 1500000; non-numeric text throws
        // NumberFormatException.
        return Long.parseLong(seconds.trim()) * 1000;
    }

    /** The download button's background for a DownloadModel state. */
    public static int getBackgroundByState(int state) {
        switch (state) {
        case DownloadService.STATE_START:
        case DownloadService.STATE_LOADING:
            return R.drawable.shape_btn_yellowbg;
        case DownloadService.STATE_STOP:
            return R.drawable.shape_btn_grey;
        case DownloadService.STATE_SUCCESS:
        // State 6 shares the green background of STATE_SUCCESS, and any state not listed gets red.
        case 6:
            return R.drawable.shape_btn_greenbg;
        default:
            return R.drawable.shape_btn_red;
        }
    }

    public static boolean wifiIsConnected() {
        ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no network, which counts as not on Wi-Fi.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static RequestParams mapToParams(Map<String, String> map) {
        RequestParams params = new RequestParams();
        if (map != null) {
            for (Map.Entry<String, String> e : map.entrySet()) {
                // Each entry becomes a body parameter, and a null map gives empty params.
                params.addBodyParameter(e.getKey(), e.getValue());
            }
        }
        return params;
    }

    public static void install(Context context, String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
        // NEW_TASK lets a context that is not an activity, such as a service, start the installer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openApplication(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // The intent is null when the package isn't installed or has no launcher activity, and
        // then nothing happens.
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    public static boolean externalStorageExist() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** 13812345678 shows as 138****5678; anything else is left as it is. */
    public static String encryptPhone(String phone) {
        // Only the length is checked, not whether the characters are digits.
        return phone == null || phone.length() != 11 ? phone : phone.substring(0, 3) + "****" + phone.substring(7);
    }

    public static boolean matchesPhone(String phone) {
        // The whole text must match: a 1 followed by exactly ten digits.
        return phone != null && phone.matches("1\\d{10}");
    }

    public static boolean matchesUrl(String text) {
        // The match ignores case, and the whole text must be an http or https URL with no
        // whitespace.
        return text != null && text.matches("(?i)https?://\\S+");
    }

    public static String getVersionName() {
        try {
            return App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns an empty string if the package lookup fails.
            return "";
        }
    }

    public static String getApplicationPackageName(Context context, String apkPath) {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        return info == null ? null : info.packageName;
    }

    /** An APK that the package manager can read is complete. */
    public static boolean checkApkIntegrity(Context context, String apkPath) {
        // A partly downloaded or damaged file yields no package info, so the name comes back null.
        return getApplicationPackageName(context, apkPath) != null;
    }

    /** Gives a ListView inside a ScrollView the height of all its rows. */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            // measure(0, 0) passes UNSPECIFIED for both sides, so each row reports its natural
            // height.
            item.measure(0, 0);
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers fall between rows: three rows of 50 px with a 2 px divider give 154 px.
        params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    /** Sizes and dims the dialog's window as p says (p itself stays the activity's). */
    public static void setDialogParameter(DialogHelper dh, Activity activity, WindowManager.LayoutParams p) {
        Window window = dh.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Only width, height and dimAmount are copied from p; the window's other attributes are
        // kept.
        lp.width = p.width;
        lp.height = p.height;
        lp.dimAmount = p.dimAmount;
        window.setAttributes(lp);
        // FLAG_DIM_BEHIND makes dimAmount take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    public static String actionToString(int action) {
        switch (action) {
        case Platform.ACTION_AUTHORIZING:
            return "授权";
        case Platform.ACTION_USER_INFOR:
            return "获取用户信息";
        case Platform.ACTION_SHARE:
            return "分享";
        default:
            // Any other action code is reported as unknown.
            return "未知操作";
        }
    }
}
