/*
 * Robolectric tests that drive the game screens of the app against the fake API server whose data
 * the tests edit through server.state: category counts, paged and refreshed lists, game detail,
 * comments and replies, downloads with their checks and dialogs, install tracking by package
 * broadcasts, and the my-games screen. The private helpers reach into a view pager's fragments to
 * find each pull-to-refresh list, then build fresh row views from its adapter to read or click
 * them. The @Before method runs before every test, so each one starts on Wi-Fi with an empty
 * application directory. Downloads are checked through the DownloadModel rows that DatabaseHelper
 * stores, keyed by game id.
 */
package com.android.yuu1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RatingBar;

import com.android.yuu1.adapter.SimpleFragmentPagerAdapter;
import com.android.yuu1.database.DatabaseHelper;
import com.android.yuu1.model.DownloadModel;
import com.android.yuu1.service.DownloadService;
import com.android.yuu1.ui.CommentActivity;
import com.android.yuu1.ui.GameCategoryRankActivity;
import com.android.yuu1.ui.GameClassifyDetailActivity;
import com.android.yuu1.ui.GameDetailActivity1;
import com.android.yuu1.ui.GameListActivity;
import com.android.yuu1.ui.LoginActivity;
import com.android.yuu1.ui.MainActivity;
import com.android.yuu1.ui.MyGameActivity;
import com.android.yuu1.ui.ReplyCommentsActivity;
import com.android.yuu1.util.DownloadServiceConnection;
import com.android.yuu1.util.SettingsHelper;
import com.android.yuu1.view.pullrefresh.PullToRefreshListView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lidroid.xutils.http.RequestParams;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import apiserver.State;

/** Issue 9: game categories, lists, detail, comments, downloads, installs, my games, lists by URL. */
public class GameJobsTest extends JobTestBase {
    /**
     * The Robolectric application whose shadow supplies the connectivity service, the package
     * manager, bound service connections and the queue of started activities that the tests
     * inspect.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The phone is on Wi-Fi (no data-use question before a download); no APK is left from before. */
    @Before
    public void onWifiWithNoApks() {
        // Wi-Fi matters because on a mobile network the detail screen shows a confirm dialog
        // before downloading, as the off-Wi-Fi test relies on.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        // listFiles returns null when the directory is missing or unreadable; the empty array
        // makes the loop a no-op then. Removing old APKs keeps a file written by an earlier test
        // from making a download look already whole.
        File[] left = new File(App.getApplicationDirectory()).listFiles();
        for (File f : left == null ? new File[0] : left) {
            f.delete();
        }
    }



    /**
     * The casts assume the pager's adapter is a SimpleFragmentPagerAdapter; callers read the
     * returned fragment's view, so that page must already be created.
     */
    private static Fragment page(Activity a, int pager, int i) {
        return ((SimpleFragmentPagerAdapter) ((ViewPager) a.findViewById(pager)).getAdapter()).getItem(i);
    }

    /**
     * The pull-to-refresh wrapper with id ptr_list inside the page holds the real ListView, which
     * the count, row, tap and scroll helpers all act on.
     */
    private static ListView list(Activity a, int pager, int i) {
        return ((PullToRefreshListView) page(a, pager, i).getView().findViewById(R.id.ptr_list)).getRefreshableView();
    }

    /** The text row i of the list shows in view id. */
    private static String row(ListView lv, int i, int id) {
        // Passing null as the convert view makes the adapter build a new row from its current
        // data, so the text reflects the latest load even if nothing was laid out on screen.
        return text(lv.getAdapter().getView(i, null, lv), id);
    }

    /**
     * The click reaches the listener the adapter attached while building row i, so it acts on that
     * row's item even though the view is a fresh one.
     */
    private static void tap(ListView lv, int i, int id) {
        lv.getAdapter().getView(i, null, lv).findViewById(id).performClick();
    }

    /**
     * A list with no adapter yet counts as empty, so waitFor conditions can be checked before the
     * first response arrives.
     */
    private static int count(ListView lv) {
        return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount();
    }

    /** Scrolls the list to its end and lets it settle there, as a user's fling does. */
    private void scrollToEnd(ListView lv) throws Exception {
        // Selecting the last row puts the list at its end; idle lets the selection and layout
        // settle before the scroll event.
        lv.setSelection(count(lv) - 1);
        idle();
        // The list's own scroll listener is read from AbsListView's private field and called with
        // SCROLL_STATE_IDLE, the state a fling ends in, so its end-of-list check runs with the
        // last row selected; a renamed framework field would make getDeclaredField throw.
        Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
        f.setAccessible(true);
        ((AbsListView.OnScrollListener) f.get(lv)).onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // Processes the next-page request the listener started.
        idle();
    }

    @Test
    public void categoriesCountTheirGamesAndListThemInThreeOrders() throws Exception {
        GameCategoryRankActivity cat = start(GameCategoryRankActivity.class);
        // Waiting on the overall category's count means the category data has arrived before the
        // second category's count is read.
        waitFor("the counts", () -> text(cat.findViewById(R.id.v_zong), R.id.tv_count).equals("共 12 款游戏"));
        assertEquals("共 3 款游戏", text(cat.findViewById(R.id.v_jishi), R.id.tv_count));
        click(cat, R.id.v_zong);
        GameClassifyDetailActivity a = follow(cat, GameClassifyDetailActivity.class);
        assertEquals("总排行", text(a, R.id.v_title));
        ListView hot = list(a, R.id.vp_tabs, 0);
        // The first page holds 10 rows; scrolling to the end loads the remaining 2, giving 12 with
        // the first row unchanged, so the next page is appended.
        waitFor("the first page", () -> count(hot) == 10);
        assertEquals("三国志", row(hot, 0, R.id.tv_name));
        assertEquals("+35U", row(hot, 0, R.id.tv_tips));
        scrollToEnd(hot);
        waitFor("the next page", () -> count(hot) == 12);
        assertEquals("三国志", row(hot, 0, R.id.tv_name));
        assertEquals("植物大战僵尸", row(hot, 11, R.id.tv_name));
        ((PullToRefreshListView) hot.getParent()).doPullRefreshing(true, 0);
        // A pull refresh brings the count back from 12 to 10: it reloads the first page and
        // replaces the list instead of appending.
        waitFor("the reload", () -> count(hot) == 10);
        RadioGroup tabs = a.findViewById(R.id.rg_tabs);
        // Checking the second radio button switches the pager to the most-downloaded tab, whose
        // list loads separately.
        tabs.check(tabs.getChildAt(1).getId());
        ListView most = list(a, R.id.vp_tabs, 1);
        waitFor("the most downloaded", () -> count(most) > 0);
        assertEquals("开心消消乐", row(most, 0, R.id.tv_name));
        tabs.check(tabs.getChildAt(2).getId());
        idle();
        // idle above lets the tab change finish before the third page's fragment is read.
        ListView coins = list(a, R.id.vp_tabs, 2);
        waitFor("the most U-coins", () -> count(coins) > 0);
        assertEquals("狂野飙车", row(coins, 0, R.id.tv_name));
        // Clicking the first row of the U-coin tab opens the detail screen with that game's id,
        // here "9".
        coins.performItemClick(null, 0, 0);
        assertEquals("9", nextStarted(a, GameDetailActivity1.class).getStringExtra("id"));
    }

    @Test
    public void gameListByUrlFromTheBannerPagesAfterReloads() throws Exception {
        GameCategoryRankActivity cat = start(GameCategoryRankActivity.class);
        // The banner only gets a click listener once its data is loaded, so its presence is the
        // signal to click.
        waitFor("the banner", () -> cat.findViewById(R.id.iv_img).hasOnClickListeners());
        click(cat, R.id.iv_img);
        GameListActivity a = follow(cat, GameListActivity.class);
        ListView lv = list(a, R.id.vp_tabs, 0);
        waitFor("the first page", () -> count(lv) == 10);
        assertEquals("热门游戏", text(a, R.id.v_title));
        // reloads with nothing new keep the list; each one adds a page field to the shared params
        for (int i = 0; i < 2; i++) {
            // Clearing toasts makes each iteration wait for a fresh no-new-content toast rather
            // than the previous one.
            ShadowToast.reset();
            ((PullToRefreshListView) lv.getParent()).doPullRefreshing(true, 0);
            waitFor("the reload", () -> "暂时没有新内容哦!".equals(ShadowToast.getTextOfLatestToast()));
        }
        // After the two reloads, loading the next page must still bring rows 11 and 12, so the
        // extra fields the reloads left behind do not break paging.
        scrollToEnd(lv);
        waitFor("the next page", () -> count(lv) == 12);
        assertEquals("植物大战僵尸", row(lv, 11, R.id.tv_name));
        // Row index 11, the last of 12, opens the detail with id "12".
        lv.performItemClick(null, 11, 11);
        assertEquals("12", nextStarted(a, GameDetailActivity1.class).getStringExtra("id"));
    }

    private GameDetailActivity1 detail(String id) throws Exception {
        // The game id goes in the "id" string extra, the same extra the list clicks put in.
        GameDetailActivity1 a = start(GameDetailActivity1.class, new Intent(app, GameDetailActivity1.class).putExtra("id", id));
        return loaded(a);
    }

    private GameDetailActivity1 loaded(GameDetailActivity1 a) throws Exception {
        // The name view turns visible only once the detail has loaded, so it serves as the loaded
        // signal.
        waitFor("the detail", () -> a.findViewById(R.id.tv_name).getVisibility() == View.VISIBLE);
        return a;
    }

    @Test
    public void detailShowsTheGameTrialIntroAndRecommendedGames() throws Exception {
        GameDetailActivity1 a = detail("1");
        assertEquals("剑侠情缘", text(a, R.id.tv_name));
        assertEquals("版本：2.3.0 | 128.5M 98211人下载", text(a, R.id.tv_game_info));
        assertEquals("30", text(a, R.id.tv_score));
        // The rating bar shows 3.5 stars for this seeded game; the 0.01 delta absorbs float
        // rounding.
        assertEquals(3.5f, ((RatingBar) a.findViewById(R.id.ratingbar)).getRating(), 0.01f);
        View info = page(a, R.id.view_pager, 0).getView();
        assertEquals(View.VISIBLE, info.findViewById(R.id.ll_demo_info).getVisibility());
        assertEquals("试玩30分钟即可获得U币奖励", text(info, R.id.tv_demo_explain));
        assertEquals("剑侠情缘是一款人气很高的手机游戏，玩法丰富，画面精美。", text(info, R.id.tv_game_intro));
        GridView grid = info.findViewById(R.id.gv_gt_rcmd);
        // The info tab's grid shows four recommended games; clicking the first opens another
        // detail screen on top.
        assertEquals(4, grid.getAdapter().getCount());
        assertEquals("开心消消乐", text(grid.getAdapter().getView(2, null, grid), R.id.tv_rcmd_name));
        grid.performItemClick(null, 0, 0);
        GameDetailActivity1 next = loaded(follow(a, GameDetailActivity1.class));
        assertEquals("梦幻西游", text(next, R.id.tv_name));
        // no trial text: its panel stays hidden
        assertEquals(View.GONE, page(next, R.id.view_pager, 0).getView().findViewById(R.id.ll_demo_info).getVisibility());
    }

    /** The comments tab of a loaded game detail, once its first page is in. */
    private ListView comments(GameDetailActivity1 a) throws Exception {
        ((RadioGroup) a.findViewById(R.id.menuGroup)).check(R.id.rb_game_comment);
        ListView lv = list(a, R.id.view_pager, 2);
        waitFor("the comments", () -> count(lv) > 0);
        return lv;
    }

    /** Hands `from` the result of the screen `to` it opened with `request`. */
    private void returnResult(Activity from, Intent request, Activity to) {
        // Passes the request, result code and result intent the finished screen set, as
        // onActivityResult would receive them; idle lets the caller act on the result.
        shadowOf(from).receiveResult(request, shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
        idle();
    }

    @Test
    public void commentsPageLikeOnceAndWrite() throws Exception {
        GameDetailActivity1 a = detail("1");
        ListView lv = comments(a);
        // Ten comments form the first page; scrolling adds one more, so the count goes from 10 to
        // 11.
        assertEquals(10, count(lv));
        assertEquals("老玩家回归，情怀满满", row(lv, 0, R.id.tv_content));
        assertEquals("李四", row(lv, 0, R.id.tv_name));
        scrollToEnd(lv);
        waitFor("the next page", () -> count(lv) == 11);
        assertEquals("画面很好，玩了一个月了", row(lv, 10, R.id.tv_content));
        // A guest's like only shows a register prompt toast; nothing is sent until login.
        tap(lv, 0, R.id.v_like);
        assertEquals("Hi！游客赶快注册账户来参加互动吧！", ShadowToast.getTextOfLatestToast());
        login();
        tap(lv, 0, R.id.v_like);
        // After login the like raises row 0's count to 3 and disables the button, so a comment can
        // be liked once; the server's record for comment "11" holds the same 3.
        waitFor("the like", () -> "3".equals(row(lv, 0, R.id.tv_like)));
        assertFalse(lv.getAdapter().getView(0, null, lv).findViewById(R.id.v_like).isEnabled());
        assertEquals(3, State.num(server.state.find("comments", "id", "11"), "good"));
        // write a comment: empty text is refused; the list reloads on return
        page(a, R.id.view_pager, 2).getView().findViewById(R.id.v_submit).performClick();
        Intent request = nextStarted(a, CommentActivity.class);
        CommentActivity c = start(CommentActivity.class, request);
        // Whitespace only is refused with the empty-content toast, so the text is trimmed before
        // the check.
        type(c, R.id.edt_input, "  ");
        click(c, R.id.tv_submit);
        assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
        JsonObject game = server.state.find("games", "id", "1");
        // With the game removed the server answers with a game-not-found toast and the screen
        // stays open, so the next submit resends from the same activity.
        server.state.table("games").remove(game); // refused once, then sent again
        type(c, R.id.edt_input, "先试试");
        click(c, R.id.tv_submit);
        waitFor("the refusal", () -> "游戏不存在".equals(ShadowToast.getTextOfLatestToast()));
        server.state.table("games").add(game);
        type(c, R.id.edt_input, "打击感 很好");
        click(c, R.id.tv_submit);
        // The private params field is read after a refused send and a resend; exactly one content
        // field must be in it, so resending does not pile up duplicate fields.
        Field sent = CommentActivity.class.getDeclaredField("params");
        sent.setAccessible(true);
        assertEquals(1, ((RequestParams) sent.get(c)).bodyParams.stream().filter(p -> p.getName().equals("content")).count());
        waitFor("the comment", c::isFinishing);
        assertEquals("发布成功!", ShadowToast.getTextOfLatestToast());
        returnResult(a, request, c);
        // The result makes the list reload; the new first row shows the input without its inner
        // space, "打击感 很好" becoming "打击感很好", under the logged-in user's name.
        waitFor("the reload", () -> "打击感很好".equals(row(lv, 0, R.id.tv_content)));
        assertEquals("张三", row(lv, 0, R.id.tv_name));
    }

    @Test
    public void repliesLikeAndReplyAndTheLikeComesBack() throws Exception {
        // Logging in first lets the like and reply act straight away instead of showing the guest
        // prompt.
        login();
        GameDetailActivity1 a = detail("1");
        ListView lv = comments(a);
        // a recommended game's detail opened on top keeps its own comments
        ((GridView) page(a, R.id.view_pager, 0).getView().findViewById(R.id.gv_gt_rcmd)).performItemClick(null, 0, 0);
        // Loading the second game's comments must leave the first screen's list untouched, which
        // the rest of this test then reads.
        comments(loaded(follow(a, GameDetailActivity1.class)));
        // The reply screen is opened for comment "11", the first row, and shows that comment with
        // the game's name as its title.
        tap(lv, 0, R.id.v_reply);
        Intent request = nextStarted(a, ReplyCommentsActivity.class);
        assertEquals("11", request.getStringExtra("id"));
        ReplyCommentsActivity r = start(ReplyCommentsActivity.class, request);
        waitFor("the comment", () -> "老玩家回归，情怀满满".equals(text(r, R.id.tv_content)));
        assertEquals("剑侠情缘", text(r, R.id.v_title));
        click(r, R.id.tv_like);
        // Liking on the reply screen brings that comment's count to 3.
        waitFor("the like", () -> "3".equals(text(r, R.id.tv_like)));
        type(r, R.id.edt_input, "同感");
        click(r, R.id.tv_submit);
        ListView replies = ((PullToRefreshListView) r.findViewById(R.id.ptr_list)).getRefreshableView();
        // The sent reply shows up as the only row of the reply list with the logged-in user's
        // name.
        waitFor("the reply", () -> count(replies) == 1);
        assertEquals("回复成功", ShadowToast.getTextOfLatestToast());
        assertEquals("同感", row(replies, 0, R.id.tv_content));
        assertEquals("张三", row(replies, 0, R.id.tv_name));
        r.onBackPressed();
        // After back, the result handed to the detail screen leaves its first row showing 3 likes,
        // so the like made on the reply screen carries back.
        returnResult(a, request, r);
        assertEquals("3", row(lv, 0, R.id.tv_like));
    }

    /** The installer the app started last, for the APK at that path. */
    private void assertInstallerStarted(String path) {
        // getNextStartedActivity takes the queued started intent; an ACTION_VIEW with the APK MIME
        // type whose data path equals the stored path is the installer request.
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertEquals(path, i.getData().getPath());
    }

    @Test
    public void listDownloadIsCheckedThenStoredAndInstalled() throws Exception {
        login();
        GameCategoryRankActivity cat = start(GameCategoryRankActivity.class);
        click(cat, R.id.v_zong);
        ListView hot = list(follow(cat, GameClassifyDetailActivity.class), R.id.vp_tabs, 0);
        waitFor("the list", () -> count(hot) > 0);
        tap(hot, 0, R.id.v_download);
        // The row's tip switches to the install text only once the file is stored.
        waitFor("the download", () -> "安装".equals(row(hot, 0, R.id.tv_tips)));
        // The record is keyed by game id "11"; its path is the application directory plus the game
        // name plus ".apk", and its package name comes from the game data.
        DownloadModel m = DatabaseHelper.findById(DownloadModel.class, "11");
        assertEquals("com.example.sgz", m.getPackageName());
        assertEquals(new File(App.getApplicationDirectory(), "三国志.apk").getPath(), m.getPath());
        assertInstallerStarted(m.getPath());
        // The server keeps one download row for user 1, written by the pre-check before the file
        // was fetched.
        assertEquals(1, server.state.where("downloads", "uid", "1").size());
    }

    private static String button(Activity a) {
        // The download button's text on a detail screen, which moves through download, install and
        // retry states.
        return text(a, R.id.tv_btn_download);
    }

    @Test
    public void refusedDownloadAsksAndMayStillDownload() throws Exception {
        login();
        // A download row for this game dated today makes the server's pre-check refuse more
        // U-coins.
        server.state.table("downloads").add(JsonParser.parseString("{uid: 1, gameid: 2, date: '" + State.today() + "'}")
                .getAsJsonObject());
        GameDetailActivity1 a = detail("2");
        click(a, R.id.tv_btn_download);
        // The refusal arrives as a dialog whose content names the game and says no more U-coins
        // today.
        waitFor("the refusal", () -> latestDialog() != null && latestDialog().isShowing());
        Dialog d = latestDialog();
        assertEquals("今天已经下载过梦幻西游，继续下载不再获得U币", text(d.getWindow().getDecorView(), R.id.tv_content));
        ViewGroup buttons = d.findViewById(R.id.ll_buttons);
        // The second button declines; the first, clicked next, closes the dialog and downloads
        // anyway.
        assertEquals("明天再来", ((Button) buttons.getChildAt(1)).getText().toString());
        buttons.getChildAt(0).performClick();
        assertFalse(d.isShowing());
        waitFor("the download", () -> "安装".equals(button(a)));
        assertEquals("com.example.mhxy", DatabaseHelper.findById(DownloadModel.class, "2").getPackageName());
    }

    @Test
    public void gameWithoutScoreShowsNoStarsAndDownloads() throws Exception {
        // Without an escore field the rating bar shows 0 stars and the download still completes.
        server.state.find("games", "id", "10").remove("escore");
        GameDetailActivity1 a = detail("10");
        assertEquals(0f, ((RatingBar) a.findViewById(R.id.ratingbar)).getRating(), 0.01f);
        click(a, R.id.tv_btn_download);
        waitFor("the download", () -> "安装".equals(button(a)));
    }

    @Test
    public void detailLeftOrRecreatedLetsGoOfTheServiceAndClosesWithoutItsGame() throws Exception {
        // An ActivityController lets the screen be recreated as on a configuration change.
        ActivityController<GameDetailActivity1> c = Robolectric.buildActivity(GameDetailActivity1.class,
                new Intent(app, GameDetailActivity1.class).putExtra("id", "1")).setup();
        GameDetailActivity1 a = loaded(c.get());
        c.recreate(); // its restored info tab has no game
        assertTrue(c.get().isFinishing());
        // One bound connection after the recreate shows the first instance unbound from the
        // service.
        assertEquals("only the new screen is bound", 1, shadowOf(app).getBoundServiceConnections().size());
        // A success event for game "1" sent through the shared connection leaves the first
        // instance's button at its download text, so the unbound screen no longer receives
        // updates.
        DownloadModel m = DownloadModel.create(State.str(server.state.find("games", "id", "1"), "anddown"), "1", "剑侠情缘",
                "", "", "", "", 0, "");
        m.setState(DownloadService.STATE_SUCCESS);
        DownloadServiceConnection.getInstance().onDownload(m, m);
        idle();
        assertEquals("下载", button(a));
    }

    @Test
    public void offWifiCancelKeepsTheStateAndABadWholeFileIsFetchedAgain() throws Exception {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0,
                        true, NetworkInfo.State.CONNECTED));
        JsonObject g = server.state.find("games", "id", "3");
        // A zero-filled file as long as the real APK, under the game's file name, matches the size
        // of a complete download but not its content.
        Files.write(new File(App.getApplicationDirectory(), State.str(g, "name") + ".apk").toPath(),
                new byte[fetch(State.str(g, "anddown")).length]);
        GameDetailActivity1 a = detail("3");
        click(a, R.id.tv_btn_download);
        ((ViewGroup) latestDialog().findViewById(R.id.ll_buttons)).getChildAt(1).performClick(); // 取消
        waitFor("the cancel", () -> DatabaseHelper.findById(DownloadModel.class, "3") != null);
        assertEquals(0, state("3"));
        waitFor("the button", () -> "下载".equals(button(a)));
        click(a, R.id.tv_btn_download);
        ((ViewGroup) latestDialog().findViewById(R.id.ll_buttons)).getChildAt(0).performClick(); // 确定
        waitFor("the download", () -> "安装".equals(button(a)));
    }

    private static byte[] fetch(String url) throws Exception {
        // Reads the whole response into memory; the tests use it for an APK's real bytes or its
        // length.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void failedDownloadSaysSo() throws Exception {
        GameDetailActivity1 a = detail("10");
        // The URL changes after the detail loaded, so the click downloads from the new address;
        // the failure shows the retry text and an error toast.
        server.state.find("games", "id", "10").addProperty("anddown", "http://dl.gamehub.example/apk/moved.apk");
        click(a, R.id.tv_btn_download);
        waitFor("the failure", () -> "重新下载".equals(button(a)));
        assertEquals("下载出错,换个游戏再试试吧！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsLeftRunningArePausedAtTheNextStart() {
        // One record is stored for each state 0 to 6, then the application's onCreate runs again.
        for (int state = 0; state <= 6; state++) {
            DownloadModel m = DownloadModel.create("http://dl.gamehub.example/apk/" + state + ".apk", "" + state, "g", "", "",
                    "", "", 0, "");
            m.setState(state);
            DatabaseHelper.saveOrUpdate(m);
        }
        app.onCreate();
        // Expected states by index: 0 stays 0, states 1, 2 and 3 all become 3, and 4, 5 and 6 stay
        // as they were.
        int[] after = {0, 3, 3, 3, 4, 5, 6};
        for (int state = 0; state <= 6; state++) {
            assertEquals(after[state], DatabaseHelper.findById(DownloadModel.class, "" + state).getState());
        }
    }

    /**
     * Sends a package broadcast as the system does: to each receiver whose manifest filter takes it
     * (Robolectric matches manifest receivers on the action alone, so package data never reach them).
     */
    private void packageBroadcast(String action) {
        // The package: data Uri is the one a system package broadcast carries.
        Intent i = new Intent(action, Uri.parse("package:com.example.jxqy"));
        for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(i, 0)) {
            // Each matching receiver gets its own copy with an explicit component, so the Uri
            // reaches it.
            app.sendBroadcast(new Intent(i).setClassName(r.activityInfo.packageName, r.activityInfo.name));
        }
        idle();
    }

    private static int state(String id) {
        return DatabaseHelper.findById(DownloadModel.class, id).getState();
    }

    @Test
    public void installsAndRemovalsAreTracked() throws Exception {
        GameDetailActivity1 a = detail("1");
        // Opening the comments tab first makes its submit button exist.
        comments(a); // a guest's 发表评论 opens the login screen
        page(a, R.id.view_pager, 2).getView().findViewById(R.id.v_submit).performClick();
        // Logging in through the opened login screen returns to the detail screen, which then
        // downloads for user 1.
        login(follow(a, LoginActivity.class), "zhangsan", "123456");
        click(a, R.id.tv_btn_download);
        waitFor("the download", () -> "安装".equals(button(a)));
        assertEquals("the pre-check passed", 1, server.state.where("downloads", "uid", "1").size());
        File apk = new File(DatabaseHelper.findById(DownloadModel.class, "1").getPath());
        // The added broadcast credits 30 U-coins, taking the account to 530, and moves the record
        // to state 6 while the APK stays on disk.
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED);
        waitFor("the U-coins", () -> "安装剑侠情缘，获得30U币".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(530, State.num(server.state.user("1"), "account"));
        assertEquals(6, state("1"));
        assertTrue(apk.isFile());
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED); // its APK kept: downloaded again
        assertEquals(DownloadService.STATE_SUCCESS, state("1"));
        // With the delete-package setting on, the next added broadcast also deletes the APK.
        SettingsHelper.getInstance().setDeletePackage(true);
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED);
        assertEquals(6, state("1"));
        assertFalse(apk.exists());
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED); // its APK gone: the record goes
        assertNull(DatabaseHelper.findById(DownloadModel.class, "1"));
    }

    /** A game of the seed in the download table, in that state, with its whole APK when `file`. */
    private DownloadModel saved(String id, int state, boolean file) throws Exception {
        // Builds the record from the seeded game: its URL, name and package, with the path in the
        // application directory named after the game.
        JsonObject g = server.state.find("games", "id", id);
        DownloadModel m = DownloadModel.create(State.str(g, "anddown"), id, State.str(g, "name"), "", "", "", "", 0, "");
        m.setState(state);
        m.setPath(new File(App.getApplicationDirectory(), m.getName() + ".apk").getPath());
        m.setPackageName(State.str(g, "package"));
        if (file) {
            // The whole APK is fetched from the game's URL so the stored file matches the real one
            // byte for byte.
            Files.write(new File(m.getPath()).toPath(), fetch(m.getUrl()));
        }
        DatabaseHelper.saveOrUpdate(m);
        return m;
    }

    @Test
    public void myGamesActOnEachStateAndResumeWhereStopped() throws Exception {
        saved("3", DownloadService.STATE_FAILED, false);
        saved("4", DownloadService.STATE_STOP, true); // stopped when the file was already whole
        DownloadModel downloaded = saved("7", DownloadService.STATE_SUCCESS, true);
        saved("8", 6, false);
        // Registering a launcher activity for the package lets the state-6 game resolve a main
        // activity, so its row offers launch.
        ResolveInfo main = new ResolveInfo();
        main.activityInfo = new ActivityInfo();
        main.activityInfo.packageName = "com.example.xiangqi";
        main.activityInfo.name = "com.example.xiangqi.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.xiangqi"), main);
        login();
        MainActivity home = start(MainActivity.class);
        ((RadioGroup) home.findViewById(R.id.footer)).check(R.id.menu03);
        idle();
        click(home, R.id.rl_account_game);
        MyGameActivity a = follow(home, MyGameActivity.class);
        ListView lv = a.findViewById(R.id.lv_games);
        // The four saved records give four rows, in the order they were saved; row 0 is the failed
        // game "3", showing the retry text.
        assertEquals(4, count(lv));
        assertEquals("开心消消乐", row(lv, 0, R.id.tv_name));
        assertEquals("重新下载", row(lv, 0, R.id.tv_state));
        synchronized (server.state) { // the server holds the file back until the download is stopped
            tap(lv, 0, R.id.tv_state);
            idle();
            // The first tap queues the download, showing the waiting text; the second tap stops
            // it.
            assertEquals("等待下载", row(lv, 0, R.id.tv_state));
            tap(lv, 0, R.id.tv_state);
            waitFor("the stop", () -> state("3") == DownloadService.STATE_STOP);
        }
        assertEquals("暂停", row(lv, 0, R.id.tv_state));
        DownloadModel m = DatabaseHelper.findById(DownloadModel.class, "3");
        byte[] apk = fetch(m.getUrl());
        // Half the real APK is written, as if received before the stop.
        Files.write(new File(m.getPath()).toPath(), Arrays.copyOf(apk, apk.length / 2)); // came in before the stop
        List<Float> progress = new ArrayList<Float>();
        // Records each progress value reported while the download resumes.
        DownloadService.DownloadListener l = (d, tag) -> progress.add(d.getProgress());
        DownloadServiceConnection.getInstance().addListener(l);
        tap(lv, 0, R.id.tv_state);
        waitFor("the resumed download", () -> "安装".equals(row(lv, 0, R.id.tv_state)));
        DownloadServiceConnection.getInstance().removeListener(l);
        // The first progress is at least 49 percent, so the resume continued from the half file
        // instead of starting over; 49 leaves room for rounding.
        assertTrue("first progress " + progress.get(0), progress.get(0) >= 49f);
        assertArrayEquals(apk, Files.readAllBytes(new File(m.getPath()).toPath()));
        // Clears earlier started intents so the installer check below sees the one started by the
        // success row.
        shadowOf(app).clearNextStartedActivities();
        ShadowToast.reset();
        // The stopped game whose file was already whole goes to install with no toast and gets its
        // package name from the file.
        tap(lv, 1, R.id.tv_state);
        waitFor("the whole file", () -> "安装".equals(row(lv, 1, R.id.tv_state)));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("com.example.ttxc", DatabaseHelper.findById(DownloadModel.class, "4").getPackageName());
        // The success row's tap starts the installer for its stored path.
        tap(lv, 2, R.id.tv_state);
        assertInstallerStarted(downloaded.getPath());
        assertEquals("启动", row(lv, 3, R.id.tv_state));
        // The installed row's tap starts the launcher activity registered above.
        tap(lv, 3, R.id.tv_state);
        assertEquals("com.example.xiangqi.Main", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
