/*
 * Tests the home tab of MainActivity, search and the QR scan screen. home() starts MainActivity
 * and waits until the banner, the recommendation grid and the hot list all have adapters. The
 * helpers read and tap rows through each adapter's getView, turn and tap the banner, and draw a
 * pull-down with synthetic touch events. The tests check the rows the server fills in, the screens
 * that taps open and the intents they carry, and the scan results.
 */
package com.android.yuu1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.yuu1.ui.CaptureActivity;
import com.android.yuu1.ui.GameCategoryRankActivity;
import com.android.yuu1.ui.GameClassifyDetailActivity;
import com.android.yuu1.ui.GameDetailActivity1;
import com.android.yuu1.ui.GiftBagActivity;
import com.android.yuu1.ui.GiftBagDetailActivity;
import com.android.yuu1.ui.LoginActivity;
import com.android.yuu1.ui.LuckyDraw;
import com.android.yuu1.ui.MainActivity;
import com.android.yuu1.ui.SearchActivity;
import com.android.yuu1.ui.SearchResultActivity;
import com.android.yuu1.view.pullrefresh.PullToRefreshListView;
import com.covics.zxingscanner.ScannerView;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Issue 8: the home page (tab 0 of MainActivity), search and the QR scan. */
public class HomeJobsTest extends JobTestBase {

    /** MainActivity as LogoActivity starts it, once the home page's three blocks have filled. */
    private MainActivity home() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("isFromLogo", true);
        MainActivity main = start(MainActivity.class, i);
        // The three adapters are set only after their replies arrive, so all three must be
        // non-null before the page counts as filled.
        waitFor("the home page", () -> banner(main).getAdapter() != null && list(main, R.id.gv_home_tuijian).getAdapter() != null
                && list(main, R.id.list_home_hot).getAdapter() != null);
        return main;
    }

    private static ViewPager banner(MainActivity main) {
        // The banner's ViewPager is the first child of the home_viewpager container.
        return (ViewPager) ((ViewGroup) main.findViewById(R.id.home_viewpager)).getChildAt(0);
    }

    private static AdapterView<?> list(Activity a, int id) {
        return (AdapterView<?>) a.findViewById(id);
    }

    /** The text of tv_name in the list's row at the position, as the list draws it. */
    private static String name(AdapterView<?> list, int position) {
        // Passing a null convertView builds a fresh row from the adapter's current data, even when
        // the list has not laid it out.
        View row = list.getAdapter().getView(position, null, (ViewGroup) list);
        return ((TextView) row.findViewById(R.id.tv_name)).getText().toString();
    }

    private void tapRow(AdapterView<?> list, int position) {
        // The position is also used as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, (ViewGroup) list), position, position);
        idle();
    }

    /** Turns the banner to the page (as a swipe or the cycle does) and taps the page shown. */
    private void tapBanner(MainActivity main, int page) {
        ViewPager pager = banner(main);
        // The page is set without smooth scrolling. The pager keeps neighbouring pages as children
        // too, so the shown page is the child whose left edge equals the pager's scrollX.
        pager.setCurrentItem(page, false);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                pager.getChildAt(i).performClick();
            }
        }
        idle();
    }

    /** A finger drawn down the view from its top. */
    private void pullDown(View v) {
        // All four events share the same down and event time t. The finger runs down x = 100 from
        // y 10 to 110 to 610, then lifts at 610.
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_MOVE, 600},
                {MotionEvent.ACTION_UP, 600}}) {
            // MotionEvent.obtain takes the down time, the event time, the action, x, y and the
            // meta state.
            MotionEvent ev = MotionEvent.obtain(t, t, e[0], 100, 10 + e[1], 0);
            v.dispatchTouchEvent(ev);
            ev.recycle();
        }
        idle();
    }

    @Test
    public void homePageFillsFromTheServerAndRefreshesOnPullDown() throws Exception {
        MainActivity main = home();
        // The banner adapter holds two pages beyond the three banner entries.
        assertEquals(3 + 2, banner(main).getAdapter().getCount());
        AdapterView<?> grid = list(main, R.id.gv_home_tuijian);
        assertEquals(4, grid.getCount());
        assertEquals("角色扮演", name(grid, 0));
        AdapterView<?> hot = list(main, R.id.list_home_hot);
        assertEquals(10, hot.getCount());
        assertEquals("开心消消乐", name(hot, 0));

        // Adds a fifth recommendation row on the server. The pull-down then grows the grid from 4
        // to 5, and the new row is last at position 4.
        JsonObject row = new JsonObject();
        row.addProperty("bname", "新游上架");
        row.addProperty("linkto", "1");
        row.addProperty("lid", "12");
        server.state.table("recommands").add(row);
        pullDown(main.findViewById(R.id.pull_scrollview));
        waitFor("the refreshed grid", () -> list(main, R.id.gv_home_tuijian).getCount() == 5);
        assertEquals("新游上架", name(list(main, R.id.gv_home_tuijian), 4));
    }

    @Test
    public void bannerGridAndHotGamesOpenTheirScreens() throws Exception {
        MainActivity main = home();
        // Banner page 1 opens game 1's detail, and page 2 opens gift 6's detail together with its
        // name.
        tapBanner(main, 1);
        assertEquals("1", nextStarted(main, GameDetailActivity1.class).getStringExtra("id"));
        tapBanner(main, 2);
        Intent gift = nextStarted(main, GiftBagDetailActivity.class);
        assertEquals("6", gift.getStringExtra("id"));
        assertEquals("梦幻西游 至尊礼包", gift.getStringExtra("giftname"));

        tapRow(list(main, R.id.gv_home_tuijian), 0);
        Intent category = nextStarted(main, GameClassifyDetailActivity.class);
        // The first grid entry opens its category with type 1 and its name as the title.
        assertEquals(1, category.getIntExtra("type", 0));
        assertEquals("角色扮演", category.getStringExtra("title"));

        tapRow(list(main, R.id.list_home_hot), 0);
        assertEquals("3", nextStarted(main, GameDetailActivity1.class).getStringExtra("id"));
    }

    @Test
    public void shortcutsOpenTheirScreens() throws Exception {
        MainActivity main = home();
        click(main, R.id.ll_game);
        nextStarted(main, GameCategoryRankActivity.class);
        click(main, R.id.tv_more_tuijian);
        nextStarted(main, GameCategoryRankActivity.class);
        click(main, R.id.tv_more_hot);
        nextStarted(main, GameCategoryRankActivity.class);
        click(main, R.id.ll_gift);
        nextStarted(main, GiftBagActivity.class);
        // The lottery needs a login. A guest is sent to LoginActivity, and the same button opens
        // LuckyDraw after login() at 503.
        click(main, R.id.ll_lottery);
        nextStarted(main, LoginActivity.class);

        click(main, R.id.ll_exchange);
        // The exchange shortcut opens another MainActivity whose footer has menu04 checked.
        MainActivity exchange = follow(main, MainActivity.class);
        assertEquals(R.id.menu04, ((RadioGroup) exchange.findViewById(R.id.footer)).getCheckedRadioButtonId());

        login();
        click(main, R.id.ll_lottery);
        nextStarted(main, LuckyDraw.class);
    }

    @Test
    public void emptyQueryOpensSearchWithSuggestions() throws Exception {
        MainActivity main = home();
        click(main, R.id.v_search);
        SearchActivity search = follow(main, SearchActivity.class);
        waitFor("the suggestions", () -> list(search, R.id.gv_keywords).getCount() > 0);
        // The suggestions grid holds 9 keywords.
        assertEquals(9, list(search, R.id.gv_keywords).getCount());
        assertEquals("开心消消乐", name(list(search, R.id.gv_keywords), 0));

        // Searching with an empty box only shows a toast, and no result screen opens.
        click(search, R.id.v_search);
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
        // Tapping suggestion 1 searches for that keyword, which is passed as the SearchKey extra.
        tapRow(list(search, R.id.gv_keywords), 1);
        assertEquals("地铁跑酷", nextStarted(search, SearchResultActivity.class).getStringExtra("SearchKey"));
    }

    @Test
    public void keywordListsTheMatchingGames() throws Exception {
        MainActivity main = home();
        EditText edt = main.findViewById(R.id.edt_text);
        // The spaces around the keyword still let the two games whose names contain it match.
        edt.setText(" 消 ");
        // The keyboard's search action starts the search, just as the search key would.
        edt.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        SearchResultActivity result = follow(main, SearchResultActivity.class);
        AdapterView<?> rows = ((PullToRefreshListView) result.findViewById(R.id.ptr_list)).getRefreshableView();
        waitFor("the results", () -> rows.getCount() > 0);
        assertEquals(2, rows.getCount());
        assertEquals("开心消消乐", name(rows, 0));
        assertEquals("天天爱消除", name(rows, 1));
        tapRow(rows, 1);
        assertEquals("4", nextStarted(result, GameDetailActivity1.class).getStringExtra("id"));
    }

    @Test
    public void scannedUrlOpensAndOtherTextShowsInADialog() throws Exception {
        MainActivity main = home();
        // The scan screen opens from the right header view of the fragment in main_content.
        main.getSupportFragmentManager().findFragmentById(R.id.main_content).getView().findViewById(R.id.v_right).performClick();
        idle();
        CaptureActivity capture = follow(main, CaptureActivity.class);
        ScannerView scanner = capture.findViewById(R.id.scan_view);

        // Decoded text that is a web address opens in an ACTION_VIEW intent with that address as
        // its data.
        scanner.getOnDecodeListener().onDecodeCompletion("QR_CODE", "http://www.gamehub.example/app", null);
        Intent view = shadowOf(capture).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.gamehub.example/app", view.getDataString());

        // Any other decoded text is shown in a result dialog instead of opening a screen.
        scanner.getOnDecodeListener().onDecodeCompletion("QR_CODE", "YUU1-GIFT-8888", null);
        Dialog d = latestDialog();
        assertTrue(d.isShowing());
        assertEquals("扫描结果", ((TextView) d.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("YUU1-GIFT-8888", ((TextView) d.findViewById(R.id.tv_content)).getText().toString());

        // scan_btn closes the scan screen.
        click(capture, R.id.scan_btn);
        assertTrue(capture.isFinishing());
    }
}
