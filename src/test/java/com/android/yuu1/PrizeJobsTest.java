package com.android.yuu1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.yuu1.model.User;
import com.android.yuu1.ui.ExPrizeCenterFragment;
import com.android.yuu1.ui.ExPrizeSuccessActivity;
import com.android.yuu1.ui.ExPwdSuccessActivity;
import com.android.yuu1.ui.ExchangePwdActivity;
import com.android.yuu1.ui.LoginActivity;
import com.android.yuu1.ui.LuckyDraw;
import com.android.yuu1.ui.MainActivity;
import com.android.yuu1.ui.MyExpiryActivity;
import com.android.yuu1.ui.PrizeArticleActivity;
import com.android.yuu1.ui.PrizeClassifyActivity;
import com.android.yuu1.ui.PrizeDetailActivity;
import com.android.yuu1.ui.PrizeExchangeAcitivity;
import com.android.yuu1.view.pullrefresh.PullToRefreshBase;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.List;

import apiserver.State;

/** Issue 14: prize centre, categories, detail, exchange, exchange password, lucky draw, my redemptions. */
public class PrizeJobsTest extends JobTestBase {

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.findViewById(id));
    }

    /** The text of view `id` in row `pos` as the list draws it. */
    private static String cell(ListView lv, int pos, int id) {
        return text(lv.getAdapter().getView(pos, null, lv).findViewById(id));
    }

    /** The page `i` of a ViewPager of pull lists. */
    @SuppressWarnings("unchecked")
    private static ListView page(View pager, int i) {
        return ((PullToRefreshBase<ListView>) ((ViewGroup) pager).getChildAt(i)).getRefreshableView();
    }

    /** The user scrolls a pull list to its end. */
    private static void scrollToEnd(ListView lv) throws Exception {
        Method m = PullToRefreshBase.class.getDeclaredMethod("onScrolledToEnd");
        m.setAccessible(true);
        m.invoke(lv.getParent());
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private JsonObject user(String uid) {
        return server.state.user(uid);
    }

    private ActivityController<MainActivity> mainCtl;

    /** Logs in (when asked) and opens the prize centre, tab 3 of the main screen; waits for both lists. */
    private MainActivity centre(boolean loggedIn) throws Exception {
        if (loggedIn) {
            login();
        }
        mainCtl = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainCtl.get();
        click(main, R.id.menu04);
        waitFor("prize lists", () -> list(main, 0).getCount() > 0 && list(main, 1).getCount() > 0);
        return main;
    }

    /** A view of the prize centre's fragment. */
    private static View inCentre(MainActivity main, int id) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ExPrizeCenterFragment) {
                return f.getView().findViewById(id);
            }
        }
        throw new AssertionError("no prize centre");
    }

    /** The prize centre's list: 0 newest, 1 hot. */
    private static ListView list(MainActivity main, int i) {
        return page(inCentre(main, R.id.pager), i);
    }

    /** The row of `lv` showing prize `name`'s subtitle. */
    private static View row(ListView lv, String subtitle) {
        for (int i = 0; i < lv.getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            if (subtitle.equals(text(v.findViewById(R.id.tv_expiry_name)))) {
                return v;
            }
        }
        throw new AssertionError("no row " + subtitle);
    }

    @Test
    public void prizeCentreListsAndDetail() throws Exception {
        MainActivity main = centre(false);
        ListView newest = list(main, 0), hot = list(main, 1);
        assertEquals(19, newest.getCount());
        assertEquals("便携蓝牙", cell(newest, 0, R.id.tv_expiry_name));
        assertEquals("280", cell(newest, 0, R.id.tv_expiry_gold));
        assertEquals("9", cell(newest, 0, R.id.tv_expiry_surplus));
        assertEquals(4, hot.getCount());
        assertEquals("直充", cell(hot, 0, R.id.tv_expiry_name));

        // a guest's exchange buttons are refused
        row(newest, "便携蓝牙").findViewById(R.id.btn_expiry).performClick();
        assertEquals("登录后才能兑换奖品哦！", toast());
        newest.performItemClick(null, 0, 0);
        PrizeDetailActivity detail = follow(main, PrizeDetailActivity.class);
        waitFor("detail", () -> detail.findViewById(R.id.tv_pd_title).getVisibility() == View.VISIBLE);
        assertEquals("音箱", text(detail, R.id.tv_pd_title));
        assertEquals("剩余： 9", text(detail, R.id.tv_prize_leacount));
        assertEquals("280", text(detail, R.id.tv_pd_account));
        click(detail, R.id.btn_pd_exchange);
        assertEquals("登录后才能兑奖哦！", toast());
    }

    @Test
    public void exchangeRefusesSoldOutAndAsksForPassword() throws Exception {
        MainActivity main = centre(true);
        ListView newest = list(main, 0);
        row(newest, "游戏周边").findViewById(R.id.btn_expiry).performClick();
        assertEquals("奖品已经兑换完了！", toast());
        assertNull(shadowOf(main).getNextStartedActivity());
        PrizeDetailActivity detail = start(PrizeDetailActivity.class,
                new Intent(main, PrizeDetailActivity.class).putExtra("id", "6"));
        waitFor("detail", () -> detail.findViewById(R.id.tv_pd_title).getVisibility() == View.VISIBLE);
        click(detail, R.id.btn_pd_exchange);
        assertEquals("奖品已经兑换完了！", toast());
        assertNull(shadowOf(detail).getNextStartedActivity());

        // zhangsan has no exchange password yet: the form sends him to set one
        row(newest, "移动联通电信").findViewById(R.id.btn_expiry).performClick();
        Intent form = nextStarted(main, PrizeExchangeAcitivity.class);
        assertEquals(1, form.getIntExtra("gc_parentid", 0));
        PrizeExchangeAcitivity ex = start(PrizeExchangeAcitivity.class, form);
        assertEquals("请先设置您的兑奖密码！", toast());
        assertTrue(ex.isFinishing());
        nextStarted(ex, ExchangePwdActivity.class);
    }

    @Test
    public void exchangePhysicalPrizeThenMyRedemptions() throws Exception {
        user("1").addProperty("goods_pwd", "1234");
        MainActivity main = centre(true);
        list(main, 0).performItemClick(null, 0, 0);
        PrizeDetailActivity detail = follow(main, PrizeDetailActivity.class);
        waitFor("detail", () -> detail.findViewById(R.id.tv_pd_title).getVisibility() == View.VISIBLE);
        click(detail, R.id.btn_pd_exchange);
        PrizeExchangeAcitivity ex = follow(detail, PrizeExchangeAcitivity.class);
        waitFor("profile", () -> text(ex, R.id.et_user_rname).length() > 0);
        assertEquals("音箱", text(ex, R.id.tv_prize_name));
        assertEquals("500", text(ex, R.id.tv_user_gold));
        assertEquals("广东", text(ex, R.id.et_user_province));
        assertEquals("南山区科技园1号", text(ex, R.id.et_user_address));
        assertEquals("138****0001", text(ex, R.id.et_user_phone));
        assertEquals(View.GONE, ex.findViewById(R.id.ll_prize_qq).getVisibility());
        View submit = ex.findViewById(R.id.submit_exchange_info);
        assertFalse(submit.isEnabled());
        type(ex, R.id.et_user_expwd, "0000");
        assertTrue(submit.isEnabled());
        click(ex, R.id.submit_exchange_info);
        waitFor("wrong password", () -> "兑奖密码错误".equals(toast()));

        type(ex, R.id.et_user_expwd, "1234");
        click(ex, R.id.submit_exchange_info);
        waitFor("exchange", ex::isFinishing);
        assertEquals(220, User.getInstance().getAccount());
        assertEquals(220, State.num(user("1"), "account"));
        assertEquals("8", State.str(server.state.find("prizes", "id", "19"), "leacount"));
        ExPrizeSuccessActivity done = follow(ex, ExPrizeSuccessActivity.class);
        assertEquals("音箱", text(done, R.id.tv_prize_name));

        // the prize centre reloads when the user comes back to it
        mainCtl.pause().resume();
        waitFor("reload", () -> "8".equals(cell(list(main, 0), 0, R.id.tv_expiry_surplus)));

        click(done, R.id.tv_my_exchange);
        MyExpiryActivity mine = follow(done, MyExpiryActivity.class);
        ListView rows = mine.<PullToRefreshBase<ListView>>find(R.id.lv_pull).getRefreshableView();
        waitFor("my redemptions", () -> rows.getCount() == 3);
        View first = rows.getAdapter().getView(0, null, rows);
        assertEquals("音箱", text(first.findViewById(R.id.tv_name)));
        assertEquals("待审核", text(first.findViewById(R.id.tv_state)));
        assertEquals(0xFFF08C00, ((TextView) first.findViewById(R.id.tv_state)).getCurrentTextColor());
    }
}
