/*
 * Runs end-to-end tests of the gift features: the gift centre's tabs, the gift detail screen,
 * shaking for a gift, the user's own gifts and a game's gift tab. Each test seeds or edits the API
 * server's state, drives real screens through the base class helpers, and waits for the
 * asynchronous replies. It then checks what the screens show (rendered rows, dialogs, toasts), the
 * clipboard, push tags, share parameters and the server state left behind. The tab lists are
 * reached through the pager adapter's fragments, and the game's gift tab is found among the
 * support fragment manager's fragments. The pull-down and scroll-to-end helpers start a refresh or
 * the next page the same way the pull-to-refresh list and the scroll listener do.
 */
package com.android.yuu1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.android.yuu1.ui.GiftBagActivity;
import com.android.yuu1.ui.GiftBagDetailActivity;
import com.android.yuu1.ui.GameDetailActivity1;
import com.android.yuu1.ui.GiftListFragment1;
import com.android.yuu1.ui.LoginActivity;
import com.android.yuu1.ui.MainActivity;
import com.android.yuu1.ui.MyGiftBagActivity;
import com.android.yuu1.ui.PullListFragment;
import com.android.yuu1.ui.ShakeActivity;
import com.android.yuu1.view.pullrefresh.PullToRefreshListView;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import apiserver.State;
import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.moments.WechatMoments;

/** Issue 10: gift centre, gift detail, shake, my gifts (and the game detail's gift tab). */
public class GiftJobsTest extends JobTestBase {

    /**
     * Takes a logged-in user through the gift centre. Rows 0, 1, 8 and 9 of the first tab show the
     * four button states the seed produces: claimed, claim, shake and reserve. The test then
     * claims, reserves and loads a second page.
     */
    @Test
    public void giftCentreClaimsReservesAndPages() throws Exception {
        login();
        MainActivity main = start(MainActivity.class);
        click(main, R.id.ll_gift);
        GiftBagActivity gc = follow(main, GiftBagActivity.class);
        // Tabs 0 and 1 come from the pager adapter. The second tab here holds only one gift.
        ListView all = list(gc, 0), cdkeys = list(gc, 1);
        // The first tab holds 10 rows after the first page. Loading page 2 later adds exactly one
        // more, giving 11.
        waitFor("the gift lists", () -> all.getCount() == 10 && cdkeys.getCount() == 1);
        assertEquals("植物大战僵尸节日礼包", text(row(cdkeys, 0), R.id.tv_name));
        View r = row(all, 1);
        assertEquals("梦幻西游至尊礼包", text(r, R.id.tv_name));
        assertEquals("3", text(r, R.id.tv_residue2));
        assertEquals("有效日期：2015-12-31", text(r, R.id.tv_time));
        assertEquals("立即领取", text(r, R.id.v_get));
        assertEquals("已领取", text(row(all, 0), R.id.v_get));
        assertEquals("摇一摇", text(row(all, 8), R.id.v_get));
        assertEquals("预约", text(row(all, 9), R.id.v_get));
        assertEquals("开抢时间：2099-01-01", text(row(all, 9), R.id.tv_already));

        // Pressing claim on a claimable row opens a confirm dialog that shows the price before any
        // request is sent.
        r.findViewById(R.id.v_get).performClick();
        Dialog confirm = latestDialog();
        assertEquals("需要金币：10", text(confirm.findViewById(R.id.tv_gold)));
        click(confirm, R.id.linear1);
        // The code dialog replaces the confirm dialog once the claim reply arrives. The wait
        // therefore compares against the confirm dialog's identity instead of sleeping a fixed
        // time.
        waitFor("the code", () -> latestDialog() != confirm);
        assertEquals("MHXY-0007-0", text(latestDialog().findViewById(R.id.tv_cdkey)));
        click(latestDialog(), R.id.ll_copy);
        assertEquals("MHXY-0007-0", clipboard());
        // The row is bound again from the adapter. It now reads claimed and its button is
        // disabled, so the adapter's own data was updated after the claim.
        assertEquals("已领取", text(row(all, 1), R.id.v_get));
        assertFalse(row(all, 1).findViewById(R.id.v_get).isEnabled());
        // The server balance is 500 - 10 = 490, which matches the 10 coins the confirm dialog
        // asked for.
        assertEquals(490, State.num(server.state.user("1"), "account"));

        row(all, 9).findViewById(R.id.v_get).performClick();
        // The reply comes back asynchronously, so the toast and the push tag are checked only
        // after the button text changes.
        waitFor("the reservation", () -> "已预约".equals(text(row(all, 9), R.id.v_get)));
        assertEquals("预约成功", ShadowToast.getTextOfLatestToast());
        // A reservation registers the gift's name as a push tag.
        assertTrue(JPushInterface.getTags().contains("实况足球至尊礼包"));

        // Reaching the last row asks for the next page, and one gift arrives on it.
        scrollToEnd(all);
        waitFor("page 2", () -> all.getCount() == 11);
        assertEquals("三国志开服礼包", text(row(all, 10), R.id.tv_name));
    }

    /**
     * A guest is sent to login from both the claim button and the header's right button. After
     * logging in with too few coins, the claim is refused and the server stock stays unchanged.
     */
    @Test
    public void giftCentreSendsGuestsToLoginAndChecksCoins() throws Exception {
        GiftBagActivity gc = start(GiftBagActivity.class);
        ListView all = list(gc, 0);
        waitFor("the gift list", () -> all.getCount() == 10);
        row(all, 1).findViewById(R.id.v_get).performClick();
        // The guest gets the toast and the login screen together. The request is never sent.
        assertEquals("你还没有登录哦！", ShadowToast.getTextOfLatestToast());
        // nextStarted consumes the intent, so the check at 104 needs a new one from the header
        // button.
        nextStarted(gc, LoginActivity.class);
        click(gc, R.id.v_right);
        nextStarted(gc, LoginActivity.class);

        // The balance is set to 5, below the 10-coin price, before logging in. This makes the
        // confirm step end in the coins refusal.
        server.state.user("1").addProperty("account", 5);
        login();
        // After login the list reloads with the user's statuses. Row 0 turning to claimed marks
        // the end of that reload.
        waitFor("the user's gifts", () -> "已领取".equals(text(row(all, 0), R.id.v_get)));
        row(all, 1).findViewById(R.id.v_get).performClick();
        click(latestDialog(), R.id.linear1);
        assertEquals("金币不足", ShadowToast.getTextOfLatestToast());
        // The refused claim leaves all three of gift 2's codes on the server.
        assertEquals(3, server.state.find("gifts", "id", "2").getAsJsonArray("codes").size());

        // A pull-down refresh with the same first gift still shows the fresh stock. The pull is
        // repeated: while the start's delayed refresh is still on its way, the app skips it.
        server.state.find("gifts", "id", "2").getAsJsonArray("codes").remove(0);
        // With one of the 3 codes removed on the server, the wait ends when row 1 shows 2 left.
        waitFor("the fresh stock", () -> {
            pullDown(all);
            return "2".equals(text(row(all, 1), R.id.tv_residue2));
        });
    }

    /**
     * Opens gift 2's detail from the gift centre row. It claims once, copies the code from the
     * code line, gets refused on a second claim, and shares to two platforms.
     */
    @Test
    public void giftDetailClaimsOnceCopiesAndShares() throws Exception {
        login();
        GiftBagActivity gc = start(GiftBagActivity.class);
        ListView all = list(gc, 0);
        waitFor("the gift list", () -> all.getCount() == 10);
        // The row view is passed in as the clicked view, with its position also used as the id.
        all.performItemClick(row(all, 1), 1, 1);
        GiftBagDetailActivity d = follow(gc, GiftBagDetailActivity.class);
        // The title changes to the game's name only once the detail reply has been applied. That
        // makes the title a readiness signal.
        waitFor("the detail", () -> "梦幻西游".contentEquals(d.getTitle()));
        assertEquals("梦幻西游至尊礼包", text(d, R.id.tv_name));
        assertEquals("剩余：3", text(d, R.id.tv_count));
        assertEquals("需要U币：10", text(d, R.id.tv_price));
        assertEquals("有效日期：2015-12-31", text(d, R.id.tv_time));
        assertEquals("金币x2000，体力药水x5", text(d, R.id.tv_content));
        assertEquals("进入游戏-设置-兑换码，输入礼包码即可领取", text(d, R.id.tv_lqfs));

        click(d, R.id.lv_get);
        waitFor("the code", () -> "激活码：MHXY-0007-0".equals(text(d, R.id.tv_code)));
        assertEquals("领取成功，点击上方激活码直接复制到剪贴板哦！", ShadowToast.getTextOfLatestToast());
        click(d, R.id.tv_code);
        assertEquals("MHXY-0007-0", clipboard());
        // The second press reaches the server, and the server's refusal comes back as a toast.
        click(d, R.id.lv_get);
        waitFor("the refusal", () -> "你已经领取过该礼包".equals(ShadowToast.getTextOfLatestToast()));

        // The share text is the gift name wrapped in two string resources. Each platform then
        // appends its own link resource, as the two assertions show.
        String text = d.getString(R.string.share_gift01) + "梦幻西游至尊礼包" + d.getString(R.string.share_gift02);
        click(d, R.id.v_right);
        click(latestDialog(), R.id.tv_weibo);
        // last() picks the most recent share recorded for the platform, so earlier shares in the
        // same run do not matter.
        Platform.ShareParams weibo = last(ShareSDK.getPlatform(SinaWeibo.NAME).getShared());
        assertEquals(text + d.getString(R.string.share_from_weibo_url), weibo.get("text"));
        assertEquals("http://img.gamehub.example/game/2.png", weibo.get("imageUrl"));
        click(d, R.id.v_right);
        click(latestDialog(), R.id.tv_weixin);
        Platform.ShareParams moments = last(ShareSDK.getPlatform(WechatMoments.NAME).getShared());
        assertEquals(text + d.getString(R.string.share_from_weixin_url), moments.get("text"));
        // Moments also receives the weixin link resource as its url parameter.
        assertEquals(d.getString(R.string.share_from_weixin_url), moments.get("url"));
    }

    /**
     * Checks the detail screen's refusals. Gift 10 is opened with type 3 for reserving, and gifts
     * 2 and 3 with type 1 for claiming.
     */
    @Test
    public void giftDetailReservesOnceAndShowsServerRefusals() throws Exception {
        login();
        // detail() returns only after the get button becomes enabled.
        GiftBagDetailActivity d = detail("10", 3);
        click(d, R.id.lv_get);
        waitFor("the reservation", () -> "已预约".equals(text(d, R.id.tv_get)));
        assertEquals("预约成功", ShadowToast.getTextOfLatestToast());
        assertTrue(JPushInterface.getTags().contains("实况足球至尊礼包"));
        click(d, R.id.lv_get);
        // A second reservation of the same gift is refused by the server.
        waitFor("the second reservation refused", () -> "您已经预约该礼包".equals(ShadowToast.getTextOfLatestToast()));

        // The balance is set to 0 before opening gift 2, so the claim is refused for coins.
        server.state.user("1").addProperty("account", 0);
        GiftBagDetailActivity poor = detail("2", 1);
        click(poor, R.id.lv_get);
        waitFor("the coins refusal", () -> "U币余额不足".equals(ShadowToast.getTextOfLatestToast()));

        // After one code is removed, gift 3's detail shows 0 left. Pressing claim still sends the
        // request, and the server refuses it for stock.
        server.state.find("gifts", "id", "3").getAsJsonArray("codes").remove(0);
        GiftBagDetailActivity empty = detail("3", 1);
        assertEquals("剩余：0", text(empty, R.id.tv_count));
        click(empty, R.id.lv_get);
        waitFor("the stock refusal", () -> "礼包已被领完".equals(ShadowToast.getTextOfLatestToast()));

        // No detail (an unknown gift): the button stays disabled.
        GiftBagDetailActivity gone = start(GiftBagDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GiftBagDetailActivity.class).putExtra("id", "99"));
        // The right header view becoming visible is the only sign that the failed load has
        // finished.
        waitFor("the failed detail", () -> gone.findViewById(R.id.v_right).getVisibility() == View.VISIBLE);
        // Gift 99 is unknown, so its detail never loads and the get button stays disabled.
        assertFalse(gone.findViewById(R.id.lv_get).isEnabled());
    }

    /**
     * Gift row 8 opens the shake screen. A weak shake does nothing, and a strong one claims the
     * code. Shaking again on a fresh shake screen brings the server's repeat refusal.
     */
    @Test
    public void shakeGivesTheCodeOrTheRefusal() throws Exception {
        login();
        GiftBagActivity gc = start(GiftBagActivity.class);
        ListView all = list(gc, 0);
        waitFor("the gift list", () -> all.getCount() == 10);
        row(all, 8).findViewById(R.id.v_get).performClick();
        // The intent is kept so that both shake screens start with the same extras.
        Intent shake = nextStarted(gc, ShakeActivity.class);
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before the screen starts, so getDefaultSensor finds one.
        // shake() relies on that too.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ShakeActivity s = start(ShakeActivity.class, shake);
        assertEquals("狂野飙车新手礼包", s.getTitle().toString());
        Dialog before = latestDialog();
        // A force of 3 on x opens no new dialog, so the same dialog is still the latest.
        shake(sm, 3);
        assertSame(before, latestDialog());
        // A force of 20 counts as a shake, and the claim's code dialog follows.
        shake(sm, 20);
        waitFor("the code", () -> latestDialog() != before);
        assertEquals("KYFC-0056-0", text(latestDialog().findViewById(R.id.tv_cdkey)));
        click(latestDialog(), R.id.ll_copy);
        assertEquals("KYFC-0056-0", clipboard());

        // A second shake screen for the same gift. The server refuses because the claim from 204
        // already exists.
        start(ShakeActivity.class, shake);
        shake(sm, 20);
        waitFor("the refusal", () -> "你已经领取过该礼包".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Checks the claimed and reserved tabs of the user's gifts screen, including paging of the
     * claimed tab.
     */
    @Test
    public void myGiftsListClaimedAndReservedGiftsPaged() throws Exception {
        // Adds claims of gifts 1 to 11 with codes CODE-1 to CODE-11 for uid 1. A reservation of
        // gift 10 is added below.
        for (int i = 1; i <= 11; i++) {
            JsonObject c = new JsonObject();
            c.addProperty("uid", "1");
            c.addProperty("giftid", String.valueOf(i));
            c.addProperty("number", "CODE-" + i);
            server.state.table("gift_claims").add(c);
        }
        JsonObject a = new JsonObject();
        a.addProperty("uid", "1");
        a.addProperty("giftid", "10");
        server.state.table("gift_attentions").add(a);
        login();
        GiftBagActivity gc = start(GiftBagActivity.class);
        click(gc, R.id.v_right);
        MyGiftBagActivity my = follow(gc, MyGiftBagActivity.class);
        ListView claimed = list(my, 0), reserved = list(my, 1);
        // Page one shows 10 claims. There are 12 in all: the 11 added here plus one the seed
        // already holds.
        waitFor("my gifts", () -> claimed.getCount() == 10 && reserved.getCount() == 1);
        View r = row(claimed, 0);
        assertEquals("三国志开服礼包", text(r, R.id.tv_name));
        assertEquals("有效日期：2015-12-31", text(r, R.id.tv_time));
        // Row 0 shows the last added claim, CODE-11, whose gift is the one on the gift centre's
        // second page.
        assertEquals("CODE-11", text(r, R.id.tv_cdkey));
        // Tapping tv_text04 copies the row's code.
        r.findViewById(R.id.tv_text04).performClick();
        assertEquals("CODE-11", clipboard());
        scrollToEnd(claimed);
        waitFor("page 2", () -> claimed.getCount() == 12);
        // Row 0 is unchanged after paging, and the seed's claim ends up last at row 11. So page 2
        // is appended to the list rather than replacing it.
        assertEquals("CODE-11", text(row(claimed, 0), R.id.tv_cdkey));
        assertEquals("JXQY-0099-9", text(row(claimed, 11), R.id.tv_cdkey));

        r = row(reserved, 0);
        assertEquals("实况足球至尊礼包", text(r, R.id.tv_name));
        // The reserved gift 10 shows 2 left.
        assertEquals("2", text(r, R.id.tv_residue2));
        assertEquals("已预约", text(r, R.id.v_get));
    }

    /**
     * Covers a game's gift tab: login by a guest, reserving gift 10's game, and claiming through
     * the confirm dialog. A pull-down then shows the fresh stock.
     */
    @Test
    public void gameGiftTabReservesThroughTheQueryFormAndClaims() throws Exception {
        // A guest is told to log in; once logged in, the tab reloads for the user, who has claimed gift 1.
        ListView guest = gameGiftTab("1").getListView();
        // Game 1 has exactly one gift.
        waitFor("the game's gifts", () -> guest.getCount() == 1);
        row(guest, 0).findViewById(R.id.v_get).performClick();
        assertEquals("你还没有登录哦！", ShadowToast.getTextOfLatestToast());
        login();
        // The same tab reloads for the user after login, without being started again.
        waitFor("the user's statuses", () -> "已领取".equals(text(row(guest, 0), R.id.v_get)));
        // That reload shows no "nothing new" toast.
        assertFalse(ShadowToast.showedToast("暂时没有新内容哦!"));

        ListView lv = gameGiftTab("10").getListView();
        waitFor("the game's gifts", () -> lv.getCount() == 1);
        row(lv, 0).findViewById(R.id.v_get).performClick();
        waitFor("the reservation", () -> "已预约".equals(text(row(lv, 0), R.id.v_get)));
        assertEquals("预约成功", ShadowToast.getTextOfLatestToast());
        // Reserving stores exactly one attention row for uid 1, and the seed had none.
        assertEquals(1, server.state.where("gift_attentions", "uid", "1").size());

        ListView lv2 = gameGiftTab("2").getListView();
        waitFor("the game's gifts", () -> lv2.getCount() == 1);
        // The latest dialog is captured before the click. The confirm dialog that the click opens
        // also differs from it.
        Dialog before = latestDialog();
        row(lv2, 0).findViewById(R.id.v_get).performClick();
        click(latestDialog(), R.id.linear1);
        // Because the confirm dialog is also newer than before, the wait also requires the
        // tv_cdkey view, which only the code dialog has.
        waitFor("the code", () -> latestDialog() != before && latestDialog().findViewById(R.id.tv_cdkey) != null);
        assertEquals("MHXY-0007-0", text(latestDialog().findViewById(R.id.tv_cdkey)));
        // After the claim, gift 2 has 3 - 1 = 2 codes left, and the row shows this without a
        // reload.
        assertEquals("2", text(row(lv2, 0), R.id.tv_residue2));
        assertEquals("已领取", text(row(lv2, 0), R.id.v_get));
        server.state.find("gifts", "id", "2").getAsJsonArray("codes").remove(0);
        pullDown(lv2);
        // Removing one more code on the server brings the count down to 1 once the pull-down has
        // refreshed.
        waitFor("the fresh stock", () -> "1".equals(text(row(lv2, 0), R.id.tv_residue2)));
    }

    /**
     * Holds the game detail screen started last. Each gameGiftTab call replaces it.
     */
    private GameDetailActivity1 detailScreen;

    /** The "游戏礼包" tab of the game's detail screen. */
    private GiftListFragment1 gameGiftTab(String gameid) throws Exception {
        detailScreen = start(GameDetailActivity1.class,
                new Intent(RuntimeEnvironment.getApplication(), GameDetailActivity1.class).putExtra("id", gameid));
        final GameDetailActivity1 d = detailScreen;
        // The pager creates the tab's fragment, and then its view, only after the screen has run.
        // Both must exist before the list is read.
        waitFor("the gift tab", () -> giftTab(d) != null && giftTab(d).getView() != null);
        return giftTab(d);
    }

    /**
     * Returns the first GiftListFragment1 among the screen's support fragments, or null. A null
     * fragment list is treated as empty.
     */
    private static GiftListFragment1 giftTab(GameDetailActivity1 d) {
        List<android.support.v4.app.Fragment> fragments = d.getSupportFragmentManager().getFragments();
        for (android.support.v4.app.Fragment f : fragments == null ? new ArrayList<android.support.v4.app.Fragment>() : fragments) {
            if (f instanceof GiftListFragment1) {
                return (GiftListFragment1) f;
            }
        }
        return null;
    }

    /**
     * Opens a gift's detail with the given id and type. It waits until the get button is enabled,
     * so it suits only gifts whose detail loads; gift 99 at 183 never enables it.
     */
    private GiftBagDetailActivity detail(String id, int type) throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), GiftBagDetailActivity.class);
        i.putExtra("id", id);
        i.putExtra("type", type);
        GiftBagDetailActivity d = start(GiftBagDetailActivity.class, i);
        // The button's enabled state is the readiness signal here.
        waitFor("the detail", () -> d.findViewById(R.id.lv_get).isEnabled());
        return d;
    }

    private void shake(SensorManager sm, float force) {
        // Sends one accelerometer event with x set to the force and z set to 9.8, roughly gravity.
        // idle() then lets the screen react to it.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {force, 0, 9.8f}).build());
        idle();
    }

    private static ListView list(Activity tabs, int tab) {
        ViewPager vp = (ViewPager) tabs.findViewById(R.id.vp_tabs);
        // The list comes from the fragment that the pager adapter's getItem returns for the tab.
        return ((PullListFragment) ((FragmentPagerAdapter) vp.getAdapter()).getItem(tab)).getListView();
    }


    private void pullDown(ListView lv) {
        ((PullToRefreshListView) lv.getParent()).doPullRefreshing(true, 0);
        idle();
    }

    /** Scrolls to the last row, as the user does to load more. */
    private void scrollToEnd(ListView lv) {
        // Selecting the last row does not make Robolectric scroll the list. The idle scroll state
        // is therefore sent to the list's own scroll listener, which decides whether to load the
        // next page.
        lv.setSelection(lv.getCount() - 1);
        idle();
        shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        idle();
    }




    private static String clipboard() {
        // Reads the text of the first item of the primary clip. It throws if nothing has been
        // copied.
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static <T> T last(List<T> list) {
        // Returns the list's last element. It throws on an empty list.
        return list.get(list.size() - 1);
    }
}
