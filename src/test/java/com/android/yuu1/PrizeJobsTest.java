/*
 * Robolectric tests, built on JobTestBase, that drive the prize centre, categories, detail,
 * exchange form, exchange password, lucky draw and my-redemptions screens against the API server's
 * data in server.state. A test first edits that data (passwords, balances, draw weights, extra
 * exchange rows), then acts through taps and typed text. It then checks views, the latest toast
 * and the server data afterwards. Static helpers reach inside the screens: list rows are rendered
 * fresh through their adapters, pager pages are unwrapped from their pull-to-refresh containers,
 * and the end-of-list load is triggered by reflection. Several tests stop the server partway
 * through to show that an earlier reply is not reused.
 */
package com.android.yuu1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextSwitcher;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import apiserver.State;

/** Issue 14: prize centre, categories, detail, exchange, exchange password, lucky draw, my redemptions. */
public class PrizeJobsTest extends JobTestBase {



    /**
     * Renders row pos fresh through the adapter with no recycled view, so the result reflects the
     * adapter's current data whether or not that row is on screen.
     */
    private static String cell(ListView lv, int pos, int id) {
        return text(lv.getAdapter().getView(pos, null, lv).findViewById(id));
    }

    /** The review state's colour in a row of my redemptions. */
    private static int color(ListView lv, int pos) {
        // Renders a fresh row as cell() does; getCurrentTextColor returns the ARGB int that the
        // tests compare with hex literals.
        return ((TextView) lv.getAdapter().getView(pos, null, lv).findViewById(R.id.tv_state)).getCurrentTextColor();
    }

    @SuppressWarnings("unchecked")
    private static ListView page(View pager, int i) {
        // Child i of the pager must be a PullToRefreshBase that wraps a ListView; any other child
        // fails the unchecked cast with a ClassCastException.
        return ((PullToRefreshBase<ListView>) ((ViewGroup) pager).getChildAt(i)).getRefreshableView();
    }

    /** As the user scrolls a pull list to its end. */
    private static void scrollToEnd(ListView lv) throws Exception {
        // onScrolledToEnd is private, so it is looked up on PullToRefreshBase and made accessible.
        // It is invoked on the list's parent, which must be the same wrapper that page() unwraps.
        Method m = PullToRefreshBase.class.getDeclaredMethod("onScrolledToEnd");
        m.setAccessible(true);
        m.invoke(lv.getParent());
    }

    private static String toast() {
        // Only the most recent toast is kept, so an assertion must come after the action that
        // shows the toast it expects.
        return ShadowToast.getTextOfLatestToast();
    }

    private JsonObject user(String uid) {
        // The tests write to the returned object (passwords, balances, phone) and rely on later
        // requests seeing those changes.
        return server.state.user(uid);
    }

    /**
     * Kept so that a test can pause and resume the main screen later, which makes the prize centre
     * reload.
     */
    private ActivityController<MainActivity> mainCtl;

    /** Opens the prize centre, tab 3 of the main screen; waits for both lists. */
    private MainActivity centre() throws Exception {
        // menu04 is the prize-centre tab. The newest and hot lists load separately, so the wait
        // lasts until both have rows.
        mainCtl = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainCtl.get();
        click(main, R.id.menu04);
        waitFor("prize lists", () -> list(main, 0).getCount() > 0 && list(main, 1).getCount() > 0);
        return main;
    }

    /** A view of the prize centre's fragment. */
    private static View inCentre(MainActivity main, int id) {
        // Searches the fragment manager on every call instead of caching the fragment. It throws
        // if the prize-centre tab has never been opened.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ExPrizeCenterFragment) {
                return f.getView().findViewById(id);
            }
        }
        throw new AssertionError("no prize centre");
    }

    /** 0 newest, 1 hot */
    private static ListView list(MainActivity main, int i) {
        return page(inCentre(main, R.id.pager), i);
    }

    /** Taps the exchange button of the row showing `subtitle`. */
    private static void exchange(ListView lv, String subtitle) {
        // Renders every row, not only the visible ones. The first row whose subtitle matches is
        // tapped, so with duplicate subtitles the earliest row wins.
        for (int i = 0; i < lv.getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            if (subtitle.equals(text(v.findViewById(R.id.tv_expiry_name)))) {
                v.findViewById(R.id.btn_expiry).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + subtitle);
    }

    private PrizeDetailActivity loaded(PrizeDetailActivity d) throws Exception {
        // The detail title becomes visible only once the detail reply has been applied, so its
        // visibility serves as the load signal.
        waitFor("detail", () -> d.findViewById(R.id.tv_pd_title).getVisibility() == View.VISIBLE);
        return d;
    }

    @Test
    public void prizeCentreDetailAndExchangeButtons() throws Exception {
        MainActivity main = centre();
        ListView newest = list(main, 0), hot = list(main, 1);
        // The counts (19 newest, 4 hot) and first rows come from the server's starting data for
        // prizes.
        assertEquals(19, newest.getCount());
        assertEquals("便携蓝牙", cell(newest, 0, R.id.tv_expiry_name));
        assertEquals("9", cell(newest, 0, R.id.tv_expiry_surplus));
        assertEquals(4, hot.getCount());
        assertEquals("直充", cell(hot, 0, R.id.tv_expiry_name));

        // a guest is refused
        exchange(newest, "便携蓝牙");
        assertEquals("登录后才能兑换奖品哦！", toast());
        // Passes a null view, position 0 and id 0; the click is resolved by position, and the
        // detail screen that opens shows the first prize.
        newest.performItemClick(null, 0, 0);
        PrizeDetailActivity detail = loaded(follow(main, PrizeDetailActivity.class));
        assertEquals("音箱", text(detail, R.id.tv_pd_title));
        assertEquals("剩余： 9", text(detail, R.id.tv_prize_leacount));
        assertEquals("280", text(detail, R.id.tv_pd_account));
        click(detail, R.id.btn_pd_exchange);
        assertEquals("登录后才能兑奖哦！", toast());

        // a sold-out prize is refused
        login();
        exchange(newest, "游戏周边");
        assertEquals("奖品已经兑换完了！", toast());
        // Opened directly with prize id "6" instead of from a row. The refusal must not start any
        // other screen.
        PrizeDetailActivity soldOut = loaded(start(PrizeDetailActivity.class,
                new Intent(main, PrizeDetailActivity.class).putExtra("id", "6")));
        click(soldOut, R.id.btn_pd_exchange);
        assertEquals("奖品已经兑换完了！", toast());
        assertNull(shadowOf(soldOut).getNextStartedActivity());

        // zhangsan has no exchange password yet: the form sends him to set one
        exchange(newest, "移动联通电信");
        PrizeExchangeAcitivity ex = follow(main, PrizeExchangeAcitivity.class);
        assertEquals("请先设置您的兑奖密码！", toast());
        assertTrue(ex.isFinishing());
        nextStarted(ex, ExchangePwdActivity.class);
    }

    @Test
    public void exchangePhysicalPrizeThenMyRedemptions() throws Exception {
        // Giving uid 1 an exchange password before login means the form lets him submit instead of
        // sending him to set one.
        user("1").addProperty("goods_pwd", "1234");
        login();
        MainActivity main = centre();
        list(main, 0).performItemClick(null, 0, 0);
        PrizeDetailActivity detail = loaded(follow(main, PrizeDetailActivity.class));
        click(detail, R.id.btn_pd_exchange);
        PrizeExchangeAcitivity ex = follow(detail, PrizeExchangeAcitivity.class);
        // Waits for the profile reply, which fills the name, address and masked phone.
        waitFor("profile", () -> text(ex, R.id.et_user_rname).length() > 0);
        assertEquals("音箱", text(ex, R.id.tv_prize_name));
        assertEquals("500", text(ex, R.id.tv_user_gold));
        assertEquals("南山区科技园1号", text(ex, R.id.et_user_address));
        assertEquals("138****0001", text(ex, R.id.et_user_phone));
        assertEquals(View.GONE, ex.findViewById(R.id.ll_prize_qq).getVisibility());
        View submit = ex.findViewById(R.id.submit_exchange_info);
        // The profile fields are already filled, so typing any password is what enables submit.
        // The wrong "0000" is only refused by the server, hence the wait.
        assertFalse(submit.isEnabled());
        type(ex, R.id.et_user_expwd, "0000");
        assertTrue(submit.isEnabled());
        click(ex, R.id.submit_exchange_info);
        waitFor("wrong password", () -> "兑奖密码错误".equals(toast()));

        type(ex, R.id.et_user_expwd, "1234");
        click(ex, R.id.submit_exchange_info);
        waitFor("exchange", ex::isFinishing);
        // 500 - 280 = 220 on both the client's user and the server row, and prize 19's remaining
        // stock drops from 9 to 8.
        assertEquals(220, User.getInstance().getAccount());
        assertEquals(220, State.num(user("1"), "account"));
        assertEquals("8", State.str(server.state.find("prizes", "id", "19"), "leacount"));
        ExPrizeSuccessActivity done = follow(ex, ExPrizeSuccessActivity.class);

        // the prize centre reloads when the user comes back to it
        mainCtl.pause().resume();
        waitFor("reload", () -> "8".equals(cell(list(main, 0), 0, R.id.tv_expiry_surplus)));

        click(done, R.id.tv_my_exchange);
        MyExpiryActivity mine = follow(done, MyExpiryActivity.class);
        ListView rows = mine.<PullToRefreshBase<ListView>>find(R.id.lv_pull).getRefreshableView();
        // The new exchange heads the list and is shown as pending, in the colour checked on the
        // next line.
        waitFor("my redemptions", () -> rows.getCount() == 3);
        assertEquals("音箱 待审核", cell(rows, 0, R.id.tv_name) + " " + cell(rows, 0, R.id.tv_state));
        assertEquals(0xFFF08C00, color(rows, 0));
    }

    @Test
    public void exchangeFormBranches() throws Exception {
        JsonObject lisi = user("2"); // password 8888, 30 U-coins, no address
        login("lisi", "654321");
        MainActivity main = centre();
        // a virtual prize (gc_parentid 1) asks for a QQ number; 110 U-coins are more than lisi has
        exchange(list(main, 0), "移动联通电信");
        PrizeExchangeAcitivity vm = follow(main, PrizeExchangeAcitivity.class);
        assertEquals("您的U币账户余额不足，快去赚取U币吧！", toast());
        waitFor("profile", () -> text(vm, R.id.et_user_phone).equals("138****0002"));
        assertEquals(View.VISIBLE, vm.findViewById(R.id.ll_prize_qq).getVisibility());
        // For a virtual prize the QQ row shows and the address row is hidden, the reverse of the
        // physical prize below.
        assertEquals(View.GONE, vm.findViewById(R.id.ll_prize_address).getVisibility());
        type(vm, R.id.et_user_qq, "20002");
        type(vm, R.id.et_user_expwd, "8888");
        assertFalse(vm.findViewById(R.id.submit_exchange_info).isEnabled());

        // a physical prize of 30 U-coins: the empty address is typed in
        exchange(list(main, 0), "快充");
        PrizeExchangeAcitivity ex = follow(main, PrizeExchangeAcitivity.class);
        waitFor("profile", () -> text(ex, R.id.et_user_phone).equals("138****0002"));
        type(ex, R.id.et_user_rname, "李四");
        type(ex, R.id.et_user_province, "北京");
        type(ex, R.id.et_user_city, "北京");
        type(ex, R.id.et_user_address, "海淀区1号");
        type(ex, R.id.et_user_expwd, "8888");
        assertTrue(ex.findViewById(R.id.submit_exchange_info).isEnabled());
        // The server balance is lowered after the form has loaded, so the client-side check passes
        // and the server refuses. Restoring 30 lets the second submit through.
        lisi.addProperty("account", 20); // spent elsewhere meanwhile
        click(ex, R.id.submit_exchange_info);
        waitFor("short U-coins", () -> "您的U币余额不足".equals(toast()));
        lisi.addProperty("account", 30);
        click(ex, R.id.submit_exchange_info);
        // The exchange succeeds, and because lisi had no stored address, the dialog offers to keep
        // the one typed in.
        waitFor("address dialog", () -> latestDialog() != null && latestDialog().isShowing());
        Dialog d = latestDialog();
        assertEquals("是否将当前地址信息设为默认地址信息", text(d.findViewById(R.id.tv_content)));
        ((ViewGroup) d.findViewById(R.id.ll_buttons)).getChildAt(0).performClick(); // 确认: keep it as default
        waitFor("the address kept", () -> "海淀区1号".equals(User.getInstance().getAddress()));
        assertEquals("海淀区1号", State.str(lisi, "address"));
        // 30 - 30 leaves 0 U-coins.
        assertEquals(0, User.getInstance().getAccount());
        nextStarted(ex, ExPrizeSuccessActivity.class);
        // The exchange is recorded for uid 2 with the typed address and is_verify "0".
        JsonObject rec = server.state.where("exchanges", "uid", "2").get(0);
        assertEquals("海淀区1号", State.str(rec, "address"));
        assertEquals("0", State.str(rec, "is_verify"));
    }

    /** Lets a reply that shows nothing come back. */
    private void settle() throws Exception {
        // The condition stays false until 2 s have passed, so waitFor acts as a timed wait for
        // replies that leave nothing to wait on.
        long end = System.currentTimeMillis() + 2000;
        waitFor("replies", () -> System.currentTimeMillis() > end);
    }

    private PrizeExchangeAcitivity filled(PrizeExchangeAcitivity ex) throws Exception {
        waitFor("profile", () -> text(ex, R.id.et_user_phone).length() > 0);
        // The same text goes into all four address fields, so submit is enabled even for a user
        // with no stored address.
        for (int f : new int[] {R.id.et_user_rname, R.id.et_user_province, R.id.et_user_city, R.id.et_user_address}) {
            type(ex, f, "北京");
        }
        type(ex, R.id.et_user_expwd, "8888");
        return ex;
    }

    @Test
    public void exchangeWhenTheServerGoesAway() throws Exception {
        // 60 U-coins cover one exchange of 30 and leave 30.
        user("2").addProperty("account", 60); // lisi, no address
        login("lisi", "654321");
        // Opened directly with the id, name and price extras that a prize row passes.
        Intent in = new Intent(RuntimeEnvironment.getApplication(), PrizeExchangeAcitivity.class)
                .putExtra("id", "18").putExtra("goods_name", "数据线").putExtra("goods_gold", "30");
        PrizeExchangeAcitivity ex = filled(start(PrizeExchangeAcitivity.class, in));
        click(ex, R.id.submit_exchange_info);
        waitFor("address dialog", () -> latestDialog() != null && latestDialog().isShowing());
        Dialog d = latestDialog();
        // exchanged; keeping the address as default then fails
        server.stop();
        ((ViewGroup) d.findViewById(R.id.ll_buttons)).getChildAt(0).performClick();
        waitFor("exchange done", ex::isFinishing);
        assertEquals(30, User.getInstance().getAccount());
        // the same exchange offline is not taken from the earlier reply
        PrizeExchangeAcitivity again = filled(start(PrizeExchangeAcitivity.class, in));
        click(again, R.id.submit_exchange_info);
        settle();
        assertSame(d, latestDialog());
        assertFalse(again.isFinishing());
    }

    /** Opens My assistant and taps the exchange-password row. */
    private MainActivity assistantPwdRow() {
        MainActivity main = start(MainActivity.class);
        // menu03 is My assistant. The password row opens the password form or the status page,
        // depending on whether the user already has an exchange password.
        click(main, R.id.menu03);
        click(main, R.id.rl_account_exchange_pwd);
        return main;
    }

    /** Asks for a code and types what the SMS brought to `phone`. */
    private void sendCode(ExchangePwdActivity a, String phone) throws Exception {
        // The code is read from the server's record of the last code sent to phone, standing in
        // for the SMS. The button is disabled while its countdown runs.
        click(a, R.id.tv_get_verify_code);
        waitFor("code sent", () -> "验证码已发出，请注意查收！".equals(toast()));
        assertFalse(a.findViewById(R.id.tv_get_verify_code).isEnabled());
        type(a, R.id.et_phone_verify, server.state.lastCode(phone));
    }

    @Test
    public void exchangePasswordSetAndChanged() throws Exception {
        login();
        MainActivity main = assistantPwdRow();
        ExchangePwdActivity a = follow(main, ExchangePwdActivity.class);
        // the bound phone comes masked through the https request
        waitFor("bound phone", () -> text(a, R.id.et_ex_phone).equals("138****0001"));
        assertFalse(a.findViewById(R.id.et_ex_phone).isEnabled());
        assertEquals(View.VISIBLE, a.findViewById(R.id.change_pwd_toast).getVisibility());
        assertEquals("立即设置", text(a, R.id.ex_pwd_commit));
        // Each row holds the password, the confirmation and the expected toast. These checks run
        // before any request, so each toast is asserted right after the click, and the last row
        // passes them all and stops at the missing code.
        String[][] steps = {{"", "", "请输入兑奖密码！"}, {"12", "", "兑奖密码至少为4位密码！"},
                {"1234", "", "确认密码还未填写！"}, {"1234", "1235", "两次密码不一致！"}, {"1234", "1234", "请输入手机验证码！"}};
        for (String[] st : steps) {
            type(a, R.id.et_ex_pwd, st[0]);
            type(a, R.id.et_ex_pwd_verify, st[1]);
            click(a, R.id.ex_pwd_commit);
            assertEquals(st[2], toast());
        }
        // A wrong code is refused only by the server, hence the wait.
        type(a, R.id.et_phone_verify, "000000");
        click(a, R.id.ex_pwd_commit);
        waitFor("refused code", () -> "验证码错误".equals(toast()));
        sendCode(a, "13800000001");
        // The button shows the remaining seconds once the countdown has ticked.
        waitFor("countdown", () -> text(a, R.id.tv_get_verify_code).equals("119"));
        click(a, R.id.ex_pwd_commit);
        waitFor("password set", a::isFinishing);
        assertEquals("兑奖密码修改成功！", toast());
        assertEquals("1234", User.getInstance().getGoods_pwd());
        assertEquals("1234", State.str(user("1"), "goods_pwd"));
        ExPwdSuccessActivity ok = follow(a, ExPwdSuccessActivity.class);
        // Right after a password is set, the success page hides its change link.
        assertEquals(View.GONE, ok.findViewById(R.id.tv_modify_expwd).getVisibility());

        // with a password, My assistant shows the status page, whose link changes it; with no
        // bound phone the code goes to the phone typed in, and a failed send can be retried
        user("1").addProperty("phone", "");
        main = assistantPwdRow();
        ExPwdSuccessActivity status = follow(main, ExPwdSuccessActivity.class);
        click(status, R.id.tv_modify_expwd);
        ExchangePwdActivity b = follow(status, ExchangePwdActivity.class);
        assertEquals(View.VISIBLE, b.findViewById(R.id.ll_old_expwd).getVisibility());
        waitFor("phone field", () -> b.findViewById(R.id.et_ex_phone).isEnabled());
        click(b, R.id.ex_pwd_commit);
        assertEquals("请输入原始兑奖密码！", toast());
        type(b, R.id.et_old_ex_pwd, "1234");
        type(b, R.id.et_ex_pwd, "1234");
        click(b, R.id.ex_pwd_commit);
        // An old password equal to the new one is refused before any request.
        assertEquals("兑奖密码未做修改！", toast());
        type(b, R.id.et_ex_pwd, "5678");
        type(b, R.id.et_ex_pwd_verify, "5678");
        // "123" is not accepted as a phone number, and the button stays enabled so that sending
        // can be retried.
        type(b, R.id.et_ex_phone, "123");
        click(b, R.id.tv_get_verify_code);
        waitFor("refused", () -> "请输入正确的手机号码".equals(toast()));
        assertTrue(b.findViewById(R.id.tv_get_verify_code).isEnabled());
        type(b, R.id.et_ex_phone, "13900000009");
        sendCode(b, "13900000009");
        click(b, R.id.ex_pwd_commit);
        waitFor("password changed", b::isFinishing);
        assertEquals("5678", State.str(user("1"), "goods_pwd"));

        // offline the screen still opens, and a failed send can be retried
        server.stop();
        ExchangePwdActivity c = start(ExchangePwdActivity.class);
        click(c, R.id.tv_get_verify_code);
        waitFor("send failed", () -> c.findViewById(R.id.tv_get_verify_code).isEnabled());
    }

    @Test
    public void categoriesOpenASubCategoryInThreeOrdersPaged() throws Exception {
        MainActivity main = centre();
        // v_right in the prize centre opens the category screen.
        inCentre(main, R.id.v_right).performClick();
        PrizeClassifyActivity classes = follow(main, PrizeClassifyActivity.class);
        ExpandableListView tree = classes.findViewById(R.id.elv_gift_classify);
        waitFor("categories", () -> tree.getExpandableListAdapter() != null);
        ExpandableListAdapter ad = tree.getExpandableListAdapter();
        // There are two groups. Group 1's content joins its children's names, each followed by two
        // spaces.
        assertEquals(2, ad.getGroupCount());
        View group = ad.getGroupView(1, false, null, tree);
        assertEquals("实物奖品", text(group.findViewById(R.id.tv_title)));
        assertEquals("数码  生活  ", text(group.findViewById(R.id.tv_content)));
        // Child 0 of group 1 opens the article list, titled with that child's name.
        ad.getChildView(1, 0, false, null, tree).performClick();
        PrizeArticleActivity art = follow(classes, PrizeArticleActivity.class);
        assertEquals("数码", text(art, R.id.v_title));
        View pager = art.findViewById(R.id.pager);
        // All three orderings show 10 rows each, one page.
        waitFor("three lists", () -> page(pager, 0).getCount() == 10 && page(pager, 1).getCount() == 10
                && page(pager, 2).getCount() == 10);
        // newest, cheapest and most left first
        assertEquals("便携蓝牙 铝合金 无线静音", cell(page(pager, 0), 0, R.id.tv_expiry_name) + " "
                + cell(page(pager, 1), 2, R.id.tv_expiry_name) + " " + cell(page(pager, 2), 2, R.id.tv_expiry_name));

        // Reaching the end of the newest list loads page 2, so 10 + 2 = 12 rows.
        scrollToEnd(page(pager, 0));
        waitFor("page 2", () -> page(pager, 0).getCount() == 12);
        assertEquals("无线立体声", cell(page(pager, 0), 11, R.id.tv_expiry_name));
    }

    @Test
    public void categoriesShownOnceComeBackFromTheCacheWhenTheServerIsGone() throws Exception {
        PrizeClassifyActivity first = start(PrizeClassifyActivity.class);
        waitFor("categories", () -> ((ExpandableListView) first.findViewById(R.id.elv_gift_classify))
                .getExpandableListAdapter() != null);
        // Categories shown once while the server was up are still shown with the server stopped,
        // both groups included.
        server.stop();
        ExpandableListView tree = start(PrizeClassifyActivity.class).findViewById(R.id.elv_gift_classify);
        waitFor("categories from the cache", () -> tree.getExpandableListAdapter() != null);
        assertEquals(2, tree.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void myRedemptionsWithStatesPagedAndMore() throws Exception {
        // These 10 extra exchange rows for uid 1 have rising createtime values and is_verify "1".
        // With them, the first page holds 10 rows and scrolling to the end adds 2 more, for 12.
        for (int i = 0; i < 10; i++) {
            JsonObject e = new JsonObject();
            e.addProperty("uid", "1");
            e.addProperty("prizeid", "4");
            e.addProperty("createtime", 1420000000 + i);
            e.addProperty("is_verify", "1");
            server.state.table("exchanges").add(e);
        }
        login();
        MainActivity main = start(MainActivity.class);
        click(main, R.id.menu03);
        click(main, R.id.rl_account_expiry);
        MyExpiryActivity mine = follow(main, MyExpiryActivity.class);
        ListView rows = mine.<PullToRefreshBase<ListView>>find(R.id.lv_pull).getRefreshableView();
        waitFor("my redemptions", () -> rows.getCount() == 10);
        assertEquals("雨伞 已拒绝 U盘 已审核", cell(rows, 0, R.id.tv_name) + " " + cell(rows, 0, R.id.tv_state)
                + " " + cell(rows, 1, R.id.tv_name) + " " + cell(rows, 1, R.id.tv_state));
        // The rejected and reviewed states each get their own text colour.
        assertEquals(0xFFE8453C, color(rows, 0));
        assertEquals(0xFF666666, color(rows, 1));
        scrollToEnd(rows);
        waitFor("page 2", () -> rows.getCount() == 12);
        assertEquals("保温杯", cell(rows, 11, R.id.tv_name));

        // rl_more returns to the main screen with the prize-centre tab (menu04) checked.
        click(mine, R.id.rl_more);
        MainActivity back = follow(mine, MainActivity.class);
        assertTrue(((RadioButton) back.findViewById(R.id.menu04)).isChecked());
    }

    @Test
    public void luckyDrawTickerEndsWithTheScreen() throws Exception {
        login();
        // The controller is kept so the activity can be destroyed. The test then waits until no
        // live thread's stack mentions LuckyDraw$MyThread.
        ActivityController<LuckyDraw> ctl = Robolectric.buildActivity(LuckyDraw.class).setup();
        waitFor("winners ticker", () -> shown(ctl.get(), R.id.name_txt).length() > 0);
        ctl.pause().stop().destroy();
        waitFor("ticker ends", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> Arrays.toString(t.getStackTrace()).contains("LuckyDraw$MyThread")));
    }

    /** Only `pid` can be drawn. */
    private void force(String pid) {
        // Sets weight 1 for the wanted pid and 0 for every other prize, so the draw can only land
        // on that one.
        for (JsonObject p : server.state.table("lottery_prizes")) {
            p.addProperty("weight", pid.equals(State.str(p, "pid")) ? 1 : 0);
        }
    }

    private static String shown(Activity a, int switcher) {
        // A TextSwitcher holds two children; getCurrentView returns the one currently shown.
        return text(((TextSwitcher) a.findViewById(switcher)).getCurrentView());
    }

    @Test
    public void luckyDrawFreeThenPaid() throws Exception {
        // A guest tapping the lottery entry is sent to the login screen.
        MainActivity guest = start(MainActivity.class);
        click(guest, R.id.ll_lottery);
        nextStarted(guest, LoginActivity.class);
        login();
        MainActivity main = start(MainActivity.class);
        click(main, R.id.ll_lottery);
        LuckyDraw a = follow(main, LuckyDraw.class);
        waitFor("prizes", () -> text(a, R.id.act_luckytrain_txt04).length() > 0);
        assertEquals("5U币", text(a, R.id.act_luckytrain_txt01));
        assertEquals("游戏手柄", text(a, R.id.act_luckytrain_txt06)); // slot 4, right of the lever
        assertEquals("蓝牙耳机", text(a, R.id.act_luckytrain_txt04)); // slot 8, left of the lever
        waitFor("winners ticker", () -> shown(a, R.id.name_txt).length() > 0);
        // The ticker shows one winner at a time, so either of the two is accepted.
        assertTrue(Arrays.asList("王五 50U币", "李四 话费10元")
                .contains(shown(a, R.id.name_txt) + " " + shown(a, R.id.score_txt)));

        // the day's free draw: slot 3, credited to the account
        force("12");
        a.findViewById(R.id.act_luckytrain_img05).performClick();
        waitFor("wheel stops", () -> latestDialog() != null && latestDialog().isShowing());
        assertEquals("恭喜你抽中了10U币，奖励将发放到你的账户中，请注意查收！", text(latestDialog().findViewById(R.id.tv_content)));
        assertEquals(510, State.num(user("1"), "account"));
        latestDialog().dismiss();

        // then each draw costs 50 U-coins, asked first; slot 4 takes the winner's phone
        force("13");
        // The second draw asks first. Confirming with tv_text02 charges 50, so 510 - 50 = 460, and
        // the prize is not added as coins.
        click(a, R.id.act_luckytrain_img05);
        Dialog ask = latestDialog();
        assertEquals("您今天的免费抽奖机会已经用完了，继续抽奖每次将消耗50u币哦！", text(ask.findViewById(R.id.tv_content)));
        click(ask, R.id.tv_text02);
        waitFor("wheel stops", () -> latestDialog() != ask && latestDialog().isShowing());
        Dialog won = latestDialog();
        assertTrue(text(won.findViewById(R.id.txt_giftname)).startsWith("恭喜你抽中了游戏手柄,"));
        assertEquals(460, State.num(user("1"), "account"));
        ((EditText) won.findViewById(R.id.et_phone)).setText("12345");
        // "12345" is refused before any request, so its toast is checked right away.
        click(won, R.id.linear);
        assertEquals("请输入正确手机号码", toast());
        ((EditText) won.findViewById(R.id.et_phone)).setText("13900000009");
        click(won, R.id.linear);
        waitFor("phone sent", () -> "兑换成功".equals(toast()));
        List<JsonObject> wins = server.state.table("lottery_wins");
        assertEquals("13900000009", State.str(wins.get(wins.size() - 1), "tel"));

        // with the server gone, no earlier reply stands in for the phone or for a draw
        click(a, R.id.act_luckytrain_img05);
        Dialog ask2 = latestDialog();
        click(ask2, R.id.tv_text02);
        waitFor("wheel stops", () -> latestDialog() != ask2 && latestDialog().isShowing());
        Dialog won2 = latestDialog();
        ((EditText) won2.findViewById(R.id.et_phone)).setText("13900000009");
        // The server is stopped after the draw but before the phone is sent, so sending fails.
        server.stop();
        click(won2, R.id.linear);
        waitFor("phone not sent", () -> "兑换失败".equals(toast()));
        click(a, R.id.act_luckytrain_img05);
        Dialog ask3 = latestDialog();
        click(ask3, R.id.tv_text02);
        // A paid draw with the server down turns no wheel and shows no result. The next tap
        // therefore brings up a new confirmation dialog.
        settle();
        click(a, R.id.act_luckytrain_img05); // no wheel turns, so the lever asks again
        assertNotSame(ask3, latestDialog());
        click(a, R.id.v_left); // stops the ticker
    }
}
