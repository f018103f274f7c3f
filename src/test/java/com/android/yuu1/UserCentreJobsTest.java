/*
 * Drives the app's user-centre screens under Robolectric and checks both what they show and what
 * the test server recorded in `server.state`. Most tests log in, then call assistant(), which
 * builds the main screen on the My assistant tab and keeps its controller in `main`. backToMain()
 * then pauses and resumes that same activity, so it re-reads state after a child screen closes.
 * Helpers find fragments, unwrap pull-to-refresh lists, build list rows straight from adapters,
 * fake a scroll gesture to load the next page, and pass package broadcasts to receivers by hand.
 * Server replies are awaited with waitFor rather than read at once.
 */
package com.android.yuu1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.yuu1.database.DatabaseHelper;
import com.android.yuu1.model.DownloadModel;
import com.android.yuu1.model.User;
import com.android.yuu1.service.DownloadService;
import com.android.yuu1.ui.AboutActivity;
import com.android.yuu1.ui.AccountDetailActivity;
import com.android.yuu1.ui.CheckInActivity;
import com.android.yuu1.ui.FeedbackActivity;
import com.android.yuu1.ui.GameCategoryRankActivity;
import com.android.yuu1.ui.GameDetailActivity1;
import com.android.yuu1.ui.GetMoreUBActivity;
import com.android.yuu1.ui.MainActivity;
import com.android.yuu1.ui.MyAssistantFragment;
import com.android.yuu1.ui.MyMessageActivity;
import com.android.yuu1.ui.MyMessageDetailActivity;
import com.android.yuu1.ui.ReceiptInfoActivity;
import com.android.yuu1.ui.SettingsActivity;
import com.android.yuu1.util.Tag;
import com.android.yuu1.view.pullrefresh.PullToRefreshListView;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;

import apiserver.State;
import cn.jpush.android.api.JPushInterface;

/** Issue 13: U-coins, check-in, messages, receipt info, settings, feedback, about. */
public class UserCentreJobsTest extends JobTestBase {
    /**
     * Set only by assistant(); backToMain() and the logout test use it to pause and resume the
     * main screen, so assistant() must run first.
     */
    private ActivityController<MainActivity> main;

    /** The main screen on tab 2, My assistant (its controller kept in `main`). */
    private MainActivity assistant() {
        // setup() takes the activity through create, start and resume; idle() then runs the work
        // it posted before the tab click.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        click(main.get(), R.id.menu03);
        return main.get();
    }

    /** Back on the main screen from a screen it opened. */
    private void backToMain() {
        // The pause-then-resume cycle makes the main screen and its fragments run their resume
        // code again, which is where the assistant card picks up changed login and address state.
        main.pause().resume();
        idle();
    }

    /**
     * Returns the first attached fragment of the requested class. If none matches it throws
     * AssertionError, so the test fails and names the missing fragment instead of hitting a
     * NullPointerException later.
     */
    private static <F extends Fragment> F fragment(FragmentActivity a, Class<F> cls) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return cls.cast(f);
            }
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }



    private static ListView list(View parent, int id) {
        // The id names a PullToRefreshListView, and its inner ListView holds the adapter and rows,
        // so every list assertion goes through this unwrap.
        return ((PullToRefreshListView) parent.findViewById(id)).getRefreshableView();
    }

    private static String rowText(ListView list, int row, int id) {
        // Passing null as convertView makes the adapter inflate and bind a fresh row for the given
        // position. This reads current adapter data even for rows that are not laid out on screen.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    /** Drags the list up to its end, as a user scrolls, which asks for the next page. */
    private void scrollToEnd(ListView list) {
        // All events share one down time `t`, so the list sees them as a single gesture.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 280, 0));
        for (int i = 1; i <= 20; i++) {
            // Twenty moves, each 60 px higher and 100 ms later: the finger goes from y=280 to
            // y=-920, a 1200 px upward drag. That is far enough to reach the list end and start
            // the next-page load.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, 100, 280 - i * 60, 0));
        }
        // The UP event at t+2100 and y=-920 continues the last move (t+2000, y=-920) and ends the
        // gesture. idle() then runs the page request it started.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 2100, MotionEvent.ACTION_UP, 100, -920, 0));
        idle();
    }

    /**
     * The system's package broadcast, handed to the receivers the manifest names for it (the host's
     * part: Robolectric drops the receiver's data scheme and so delivers it to none).
     */
    private void installed(Intent intent) {
        // onReceive is called directly on each receiver the manifest matches for this intent.
        // idle() then runs any work those receivers posted.
        for (BroadcastReceiver r : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(intent)) {
            r.onReceive(RuntimeEnvironment.getApplication(), intent);
        }
        idle();
    }

    private JsonObject serverUser(String uid) {
        return server.state.user(uid);
    }

    @Test
    public void coinDetailShowsBalanceAndPagedHistoryAndLeadsToGames() throws Exception {
        login();
        MainActivity m = assistant();
        click(m, R.id.ib_account_detail);
        AccountDetailActivity detail = follow(m, AccountDetailActivity.class);
        ListView history = list(detail.getWindow().getDecorView(), R.id.rlv_account_history);
        // The adapter can be null until the first reply arrives, so it is checked before
        // getCount(). Ten rows is the first page; the second scroll brings the total to 12.
        waitFor("the first page", () -> history.getAdapter() != null && history.getCount() == 10);
        assertEquals("500", text(detail, R.id.tv_account_detail_ub));
        // newest first: spent amounts green as they are, earned red with "+"
        assertEquals("兑换《马克杯》", rowText(history, 0, R.id.tv_msg_title));
        TextView spent = history.getAdapter().getView(0, null, history).findViewById(R.id.tv_detail_ub);
        assertEquals("-90", spent.getText().toString());
        // The colour comes from the activity's resources so the check matches whatever
        // R.color.green resolves to, not a hard-coded value.
        assertEquals(detail.getResources().getColor(R.color.green), spent.getCurrentTextColor());
        TextView earned = history.getAdapter().getView(1, null, history).findViewById(R.id.tv_detail_ub);
        assertEquals("+100", earned.getText().toString());
        assertEquals(detail.getResources().getColor(R.color.theme_red), earned.getCurrentTextColor());
        assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(1426010000000L)),
                rowText(history, 0, R.id.tv_msg_time));
        scrollToEnd(history);
        waitFor("the second page", () -> history.getCount() == 12);
        assertEquals("每日签到", rowText(history, 11, R.id.tv_msg_title));

        click(detail, R.id.rl_account_daily_register);
        GetMoreUBActivity more = follow(detail, GetMoreUBActivity.class);
        click(more, R.id.btn_mobile_yuu1);
        // Opening the game ranking also finishes GetMoreUBActivity, so back does not return to it.
        nextStarted(more, GameCategoryRankActivity.class);
        assertTrue(more.isFinishing());
    }

    @Test
    public void checkInOncePerServerDayPaysCoinsAndAddsHistory() throws Exception {
        login();
        MainActivity m = assistant();
        click(m, R.id.rl_account_daily_register);
        CheckInActivity checkIn = follow(m, CheckInActivity.class);
        ListView history = list(checkIn.getWindow().getDecorView(), R.id.lv_check_in_history);
        // The screen is ready only when the date label is filled and the history holds its three
        // rows, since both come from server replies.
        waitFor("status and history", () -> text(checkIn, R.id.tv_checkin_date).length() > 0 && history.getCount() == 3);
        // The expected date comes from the server's notion of today, not the device clock, so the
        // test holds even if the two differ.
        LocalDate today = LocalDate.parse(State.today());
        assertEquals(today.getYear() + "年" + today.getMonthValue() + "月" + today.getDayOfMonth() + "日",
                text(checkIn, R.id.tv_checkin_date));
        assertEquals(String.valueOf(today.getDayOfMonth()), text(checkIn, R.id.tv_checkin_day));
        // getDayOfWeek().getValue() runs from 1 for Monday to 7 for Sunday. Subtracting one
        // indexes the seven-character string; for example, a Wednesday gives 3, so index 2.
        assertEquals("星期" + "一二三四五六日".charAt(today.getDayOfWeek().getValue() - 1), text(checkIn, R.id.tv_cur_weekday));
        assertEquals("500", text(checkIn, R.id.tv_account_ub));
        assertEquals("本月再连续签到7次可额外获得20金币哦", text(checkIn, R.id.tv_check_in_continu_toast));
        assertEquals(View.VISIBLE, checkIn.findViewById(R.id.iv_toast_img).getVisibility());

        click(checkIn, R.id.tv_checkin_btn);
        // Waiting on the balance text rather than the toast ensures the reply has been applied to
        // the screen before the other checks run. The balance goes 500 + 5 = 505.
        waitFor("the check-in", () -> text(checkIn, R.id.tv_account_ub).equals("505"));
        assertEquals("恭喜！您已成功签到，获得奖励5U币", ShadowToast.getTextOfLatestToast());
        assertEquals(505, State.num(serverUser("1"), "account"));
        // One new row on top of the three already shown; row 0 is the newest and carries today's
        // date with a zero-padded day.
        assertEquals(4, history.getCount());
        assertTrue(rowText(history, 0, R.id.tv_checkinTime).startsWith(
                today.getYear() + "-" + today.getMonthValue() + "-" + String.format("%02d", today.getDayOfMonth())));
        assertEquals(View.GONE, checkIn.findViewById(R.id.tv_checkin_btn).getVisibility());
        assertEquals(View.VISIBLE, checkIn.findViewById(R.id.tv_checkined_btn).getVisibility());
        // Index 12 means the check-in's log was stored after twelve earlier entries for user "1"
        // in ub_logs.
        assertEquals("每日签到", State.str(server.state.where("ub_logs", "uid", "1").get(12), "task"));

        // the same server day again: the status shows it done, and the server refuses a second one
        checkIn.finish();
        backToMain();
        click(m, R.id.rl_account_daily_register);
        CheckInActivity again = follow(m, CheckInActivity.class);
        // A fresh CheckInActivity asks the server again, and the already-done state is shown from
        // that status.
        waitFor("status", () -> again.findViewById(R.id.tv_checkined_btn).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, again.findViewById(R.id.tv_checkin_btn).getVisibility());
        // The button is GONE but is clicked anyway, to show that the server itself rejects a
        // second check-in on the same day and leaves the balance at 505.
        click(again, R.id.tv_checkin_btn);
        waitFor("the refusal", () -> "您今天已经签到过了，明天再来吧".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(505, State.num(serverUser("1"), "account"));
    }

    @Test
    public void messagesListServerAndPushMessagesAndOpenThem() throws Exception {
        // The category and package match the app, so its manifest receiver takes the push. Sending
        // it before login shows the message is kept and listed later, independent of the session.
        Intent push = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED)
                .addCategory("com.android.yuu1").setPackage("com.android.yuu1")
                .putExtra(JPushInterface.EXTRA_TITLE, "新游推荐").putExtra(JPushInterface.EXTRA_MESSAGE, "开心消消乐上线了")
                .putExtra(JPushInterface.EXTRA_EXTRA, "{\"type\":\"1\",\"id\":\"3\"}");
        RuntimeEnvironment.getApplication().sendBroadcast(push);
        login();
        MainActivity m = assistant();
        click(m, R.id.rl_account_message_center);
        MyMessageActivity msgs = follow(m, MyMessageActivity.class);
        View sys = fragment(msgs, MyMessageActivity.SysMsgFragment.class).getView();
        ListView sysList = list(sys, R.id.ptr_list);
        waitFor("system messages", () -> sysList.getAdapter() != null && sysList.getCount() == 10);
        // The hint is visible for the default login's user. The lisi case at the end shows it is
        // tied to the user, not to the screen.
        assertEquals(View.VISIBLE, sys.findViewById(R.id.change_pwd_toast).getVisibility());
        scrollToEnd(sysList);
        waitFor("the second page", () -> sysList.getCount() == 11);
        assertEquals("欢迎加入", rowText(sysList, 10, R.id.tv_title));
        // performItemClick with a null view and position 0 opens the first system message.
        // follow() then yields the detail screen it started.
        sysList.performItemClick(null, 0, 0);
        MyMessageDetailActivity detail = follow(msgs, MyMessageDetailActivity.class);
        assertEquals("版本更新", text(detail, R.id.tv_title));
        assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(1426032000000L)), text(detail, R.id.tv_time));
        assertEquals("版本更新：详细内容请在应用内查看。", text(detail, R.id.tv_content));

        ((RadioGroup) msgs.findViewById(R.id.rg_tabs)).getChildAt(1).performClick();
        idle();
        View pushTab = fragment(msgs, MyMessageActivity.PushMsgFragment.class).getView();
        ListView pushList = list(pushTab, R.id.ptr_list);
        assertEquals(1, pushList.getCount());
        assertEquals("开心消消乐上线了", rowText(pushList, 0, R.id.tv_content));
        assertEquals(View.VISIBLE, pushTab.findViewById(R.id.change_pwd_toast).getVisibility());
        pushList.performItemClick(null, 0, 0);
        // The push's extra JSON carries id "3". Opening the message passes that id to the game
        // detail screen as the "id" extra.
        assertEquals("3", nextStarted(msgs, GameDetailActivity1.class).getStringExtra("id"));

        // a user with an exchange password sees no hint
        User.logout(msgs);
        login("lisi", "654321");
        MyMessageActivity lisi = start(MyMessageActivity.class);
        assertEquals(View.INVISIBLE, fragment(lisi, MyMessageActivity.SysMsgFragment.class).getView()
                .findViewById(R.id.change_pwd_toast).getVisibility());
    }

    @Test
    public void receiptInfoIsSavedKeptAndShownAsSet() throws Exception {
        login("lisi", "654321");
        MainActivity m = assistant();
        View card = fragment(m, MyAssistantFragment.class).getView();
        // The card's name is filled from a server reply, so the test waits for it before checking
        // that the address starts empty.
        waitFor("the user card", () -> text(card, R.id.tv_name).equals("李四"));
        assertEquals("", text(card, R.id.tv_address));
        click(m, R.id.rl_account_receipt_info);
        ReceiptInfoActivity receipt = follow(m, ReceiptInfoActivity.class);
        assertEquals("", text(receipt, R.id.et_user_rname));
        click(receipt, R.id.tv_submit);
        // Submitting empty fields still reaches the server, and the server's refusal message is
        // what the toast shows.
        waitFor("the server's refusal", () -> "请填写完整的收货信息".equals(ShadowToast.getTextOfLatestToast()));
        type(receipt, R.id.et_user_rname, "李四");
        type(receipt, R.id.et_user_province, "浙江");
        type(receipt, R.id.et_user_city, "杭州");
        type(receipt, R.id.et_user_address, "西湖区文三路8号");
        click(receipt, R.id.tv_submit);
        waitFor("the save", receipt::isFinishing);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // The saved address is checked in the server row for user "2", the lisi account logged in
        // above.
        assertEquals("杭州", State.str(serverUser("2"), "city"));

        backToMain();
        // The card switches to "已设置" only after backToMain() resumes the main screen and it
        // reloads the user.
        waitFor("the address shown as set", () -> text(card, R.id.tv_address).equals("已设置"));
        click(m, R.id.rl_account_receipt_info);
        ReceiptInfoActivity again = follow(m, ReceiptInfoActivity.class);
        assertEquals("浙江", text(again, R.id.et_user_province));
        assertEquals("西湖区文三路8号", text(again, R.id.et_user_address));
    }

    @Test
    public void settingsSwitchesAreKeptAndReadByDownloadsAndInstalls() throws Exception {
        // No login here, so the settings screen hides the logout entry.
        MainActivity m = assistant();
        fragment(m, MyAssistantFragment.class).getView().findViewById(R.id.v_right).performClick();
        idle();
        SettingsActivity settings = follow(m, SettingsActivity.class);
        CheckBox wifi = settings.findViewById(R.id.cb_wifi_remind);
        CheckBox delete = settings.findViewById(R.id.cb_delete_package);
        assertTrue(wifi.isChecked());
        assertFalse(delete.isChecked());
        assertEquals(View.GONE, settings.findViewById(R.id.tv_logout).getVisibility());

        // off Wi-Fi (Robolectric's network is mobile) a download asks first while the reminder is on
        DownloadModel game = DownloadModel.create("http://dl.gamehub.example/apk/com.example.xxl.apk", "3",
                "开心消消乐", "", "42.7M", "0", "1.28", 9, "10");
        // Robolectric reports a mobile connection. With the Wi-Fi reminder on by default,
        // download() shows a confirmation dialog instead of starting at once.
        DownloadService.download(settings, game, Tag.create(0));
        assertTrue(latestDialog().isShowing());
        latestDialog().dismiss();
        // an installed package stays while delete-package is off
        File apk = new File(settings.getFilesDir(), "xxl.apk");
        assertTrue(apk.createNewFile());
        game.setPath(apk.getPath());
        game.setPackageName("com.example.xxl");
        // The record must be in the database with its path and package name so that the
        // package-added receiver can match the installed package to this download.
        DatabaseHelper.saveOrUpdate(game);
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.xxl"));
        installed(added);
        // After the install broadcast, the stored download's state is read back from the database.
        // The APK file is still there because delete-package is off.
        assertEquals(6, DatabaseHelper.findById(DownloadModel.class, "3").getState());
        assertTrue(apk.exists());

        click(settings, R.id.cb_wifi_remind);
        click(settings, R.id.cb_delete_package);
        // A new SettingsActivity reads the switches from storage, so the unchecked and checked
        // boxes prove the two clicks were saved.
        SettingsActivity reopened = start(SettingsActivity.class);
        assertFalse(((CheckBox) reopened.findViewById(R.id.cb_wifi_remind)).isChecked());
        assertTrue(((CheckBox) reopened.findViewById(R.id.cb_delete_package)).isChecked());
        // Same broadcast as before, now with delete-package on, so the receiver removes the APK
        // file.
        installed(added);
        assertFalse(apk.exists());
        DownloadService.download(settings, game, Tag.create(0));
        // With the reminder off, no new dialog is shown and the download service is started
        // directly.
        assertFalse(latestDialog().isShowing());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void settingsOpenFeedbackAndAboutAndLogOut() throws Exception {
        login();
        MainActivity m = assistant();
        fragment(m, MyAssistantFragment.class).getView().findViewById(R.id.v_right).performClick();
        idle();
        // Pausing the main screen while settings are in front lets the later resume() re-run its
        // refresh after logout.
        main.pause();
        SettingsActivity settings = follow(m, SettingsActivity.class);
        click(settings, R.id.tv_about);
        AboutActivity about = follow(settings, AboutActivity.class);
        assertEquals("优易手游助手 1.0", text(about, R.id.tv_name));

        click(settings, R.id.tv_feedback);
        FeedbackActivity feedback = follow(settings, FeedbackActivity.class);
        View submit = feedback.findViewById(R.id.tv_submit);
        assertFalse(submit.isEnabled());
        type(feedback, R.id.edt_content, "下载很快");
        // The counter shows the characters left out of 200: four characters give 196, and clearing
        // the text gives 200 again.
        assertEquals("196字", text(feedback, R.id.tv_count));
        assertTrue(submit.isEnabled());
        type(feedback, R.id.edt_content, "");
        assertEquals("200字", text(feedback, R.id.tv_count));
        assertFalse(submit.isEnabled());
        // blank content: the server refuses, its message is shown and the screen stays
        type(feedback, R.id.edt_content, "   ");
        click(feedback, R.id.tv_submit);
        waitFor("the refusal", () -> "反馈内容不能为空".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(feedback.isFinishing());
        type(feedback, R.id.edt_content, "希望多出一些休闲游戏");
        type(feedback, R.id.edt_connect, "qq 10001");
        click(feedback, R.id.tv_submit);
        waitFor("the feedback", feedback::isFinishing);
        assertEquals("提交成功，感谢您的反馈", ShadowToast.getTextOfLatestToast());
        JsonObject sent = server.state.table("feedbacks").get(0);
        assertEquals("希望多出一些休闲游戏", State.str(sent, "content"));
        // The contact text is stored under the field "lxfs". "uid" 1 is the default login's user.
        assertEquals("qq 10001", State.str(sent, "lxfs"));
        assertEquals("1", State.str(sent, "uid"));

        assertEquals(View.VISIBLE, settings.findViewById(R.id.tv_logout).getVisibility());
        click(settings, R.id.tv_logout);
        assertFalse(User.getInstance().isLogin());
        assertEquals(View.GONE, settings.findViewById(R.id.tv_logout).getVisibility());
        // Resuming the main screen makes the assistant card show the logged-out layout checked
        // below.
        main.resume();
        idle();
        View card = fragment(m, MyAssistantFragment.class).getView();
        assertEquals(View.VISIBLE, card.findViewById(R.id.ll_not_login).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.tv_login).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.rl_login).getVisibility());
    }
}
