package com.android.yuu1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.yuu1.adapter.SimpleFragmentPagerAdapter;
import com.android.yuu1.view.pullrefresh.PullToRefreshListView;

import com.android.yuu1.ui.CommentActivity;
import com.android.yuu1.ui.GameCategoryRankActivity;
import com.android.yuu1.ui.GameClassifyDetailActivity;
import com.android.yuu1.ui.GameDetailActivity1;
import com.android.yuu1.ui.GameListActivity;
import com.android.yuu1.ui.ReplyCommentsActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import apiserver.State;

/** Issue 9: game categories, lists, detail, comments, downloads, installs, my games, lists by URL. */
public class GameJobsTest extends JobTestBase {

    private static String text(Activity a, int tile, int id) {
        return ((TextView) a.findViewById(tile).findViewById(id)).getText().toString();
    }

    /** The list of the pager's page i (a PullListFragment or the comments tab). */
    private static ListView list(Activity a, int pager, int i) {
        Fragment f = ((SimpleFragmentPagerAdapter) ((ViewPager) a.findViewById(pager)).getAdapter()).getItem(i);
        return ((PullToRefreshListView) f.getView().findViewById(R.id.ptr_list)).getRefreshableView();
    }

    /** The text row i of the list shows in view id. */
    private static String row(ListView lv, int i, int id) {
        return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(id)).getText().toString();
    }

    private static int count(ListView lv) {
        return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount();
    }

    /** Scrolls the list to its end and lets it settle there, as a user's fling does. */
    private void scrollToEnd(ListView lv) throws Exception {
        lv.setSelection(count(lv) - 1);
        idle();
        Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
        f.setAccessible(true);
        ((AbsListView.OnScrollListener) f.get(lv)).onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        idle();
    }

    @Test
    public void categoriesShowTheirGameCountsAndOpenTheirList() throws Exception {
        GameCategoryRankActivity a = start(GameCategoryRankActivity.class);
        waitFor("the counts", () -> text(a, R.id.v_zong, R.id.tv_count).contains("12"));
        assertEquals("共 3 款游戏", text(a, R.id.v_jishi, R.id.tv_count));
        assertEquals("回合类", text(a, R.id.v_huihe, R.id.tv_name));
        click(a, R.id.v_huihe);
        Intent i = nextStarted(a, GameClassifyDetailActivity.class);
        assertEquals("回合类", i.getStringExtra("title"));
        assertEquals(2, i.getIntExtra("type", -1));
        waitFor("the banner", () -> a.findViewById(R.id.iv_img).hasOnClickListeners());
        click(a, R.id.iv_img);
        i = nextStarted(a, GameListActivity.class);
        assertEquals("热门游戏", i.getStringExtra("title"));
    }

    @Test
    public void categoryListsOrderPageAndOpenTheDetail() throws Exception {
        GameCategoryRankActivity cat = start(GameCategoryRankActivity.class);
        click(cat, R.id.v_zong);
        GameClassifyDetailActivity a = follow(cat, GameClassifyDetailActivity.class);
        ListView hot = list(a, R.id.vp_tabs, 0);
        waitFor("the first page", () -> count(hot) == 10);
        assertEquals("三国志", row(hot, 0, R.id.tv_name));
        assertEquals("45678人下载", row(hot, 0, R.id.tv_count));
        assertEquals("+35U", row(hot, 0, R.id.tv_tips));
        scrollToEnd(hot);
        waitFor("the next page", () -> count(hot) == 12);
        assertEquals("三国志", row(hot, 0, R.id.tv_name));
        assertEquals("植物大战僵尸", row(hot, 11, R.id.tv_name));
        RadioGroup tabs = a.findViewById(R.id.rg_tabs);
        tabs.check(tabs.getChildAt(1).getId());
        ListView most = list(a, R.id.vp_tabs, 1);
        waitFor("the most downloaded", () -> count(most) > 0);
        assertEquals("开心消消乐", row(most, 0, R.id.tv_name));
        tabs.check(tabs.getChildAt(2).getId());
        idle();
        ListView coins = list(a, R.id.vp_tabs, 2);
        waitFor("the most U-coins", () -> count(coins) > 0);
        assertEquals("狂野飙车", row(coins, 0, R.id.tv_name));
        coins.performItemClick(coins.getAdapter().getView(0, null, coins), 0, 0);
        assertEquals("9", nextStarted(a, GameDetailActivity1.class).getStringExtra("id"));
    }

    @Test
    public void gameListByUrlFromTheBannerPagesAfterReloads() throws Exception {
        GameCategoryRankActivity cat = start(GameCategoryRankActivity.class);
        waitFor("the banner", () -> cat.findViewById(R.id.iv_img).hasOnClickListeners());
        click(cat, R.id.iv_img);
        GameListActivity a = follow(cat, GameListActivity.class);
        ListView lv = list(a, R.id.vp_tabs, 0);
        waitFor("the first page", () -> count(lv) == 10);
        assertEquals("三国志", row(lv, 0, R.id.tv_name));
        // reloads with nothing new keep the list; each one adds a page field to the shared params
        for (int i = 0; i < 2; i++) {
            ShadowToast.reset();
            ((PullToRefreshListView) lv.getParent()).doPullRefreshing(true, 0);
            waitFor("the reload", () -> "暂时没有新内容哦!".equals(ShadowToast.getTextOfLatestToast()));
        }
        scrollToEnd(lv);
        waitFor("the next page", () -> count(lv) == 12);
        assertEquals("植物大战僵尸", row(lv, 11, R.id.tv_name));
        lv.performItemClick(null, 11, 11);
        assertEquals("12", nextStarted(a, GameDetailActivity1.class).getStringExtra("id"));
    }

    private GameDetailActivity1 detail(String id) throws Exception {
        GameDetailActivity1 a = start(GameDetailActivity1.class,
                new Intent(RuntimeEnvironment.getApplication(), GameDetailActivity1.class).putExtra("id", id));
        waitFor("the detail", () -> a.findViewById(R.id.tv_name).getVisibility() == View.VISIBLE);
        return a;
    }

    private static Fragment page(Activity a, int i) {
        return ((SimpleFragmentPagerAdapter) ((ViewPager) a.findViewById(R.id.view_pager)).getAdapter()).getItem(i);
    }

    @Test
    public void detailShowsTheGameTrialIntroAndRecommendedGames() throws Exception {
        GameDetailActivity1 a = detail("1");
        assertEquals("剑侠情缘", ((TextView) a.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("版本：2.3.0 | 128.5M 98211人下载", ((TextView) a.findViewById(R.id.tv_game_info)).getText().toString());
        assertEquals("30", ((TextView) a.findViewById(R.id.tv_score)).getText().toString());
        assertEquals(3.5f, ((RatingBar) a.findViewById(R.id.ratingbar)).getRating(), 0.01f);
        View info = page(a, 0).getView();
        assertEquals(View.VISIBLE, info.findViewById(R.id.ll_demo_info).getVisibility());
        assertEquals("试玩30分钟即可获得U币奖励", ((TextView) info.findViewById(R.id.tv_demo_explain)).getText().toString());
        assertEquals("剑侠情缘是一款人气很高的手机游戏，玩法丰富，画面精美。",
                ((TextView) info.findViewById(R.id.tv_game_intro)).getText().toString());
        GridView grid = info.findViewById(R.id.gv_gt_rcmd);
        assertEquals(4, grid.getAdapter().getCount());
        assertEquals("开心消消乐", ((TextView) grid.getAdapter().getView(2, null, grid).findViewById(R.id.tv_rcmd_name)).getText().toString());
        grid.performItemClick(null, 0, 0);
        GameDetailActivity1 next = follow(a, GameDetailActivity1.class);
        waitFor("the recommended game", () -> "梦幻西游".contentEquals(((TextView) next.findViewById(R.id.tv_name)).getText()));
        // no trial text: its panel stays hidden
        assertEquals(View.GONE, page(next, 0).getView().findViewById(R.id.ll_demo_info).getVisibility());
    }

    /** The comments tab of the game detail, once its first page is in. */
    private ListView comments(GameDetailActivity1 a) throws Exception {
        ((RadioGroup) a.findViewById(R.id.menuGroup)).check(R.id.rb_game_comment);
        ListView lv = list(a, R.id.view_pager, 2);
        waitFor("the comments", () -> count(lv) > 0);
        return lv;
    }

    /** Hands the screen `from` opened the result its `to` finished with. */
    private void returnResult(Activity from, Intent request, Activity to) {
        shadowOf(from).receiveResult(request, shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
        idle();
    }

    @Test
    public void commentsPageLikeOnceAndWrite() throws Exception {
        GameDetailActivity1 a = detail("1");
        ListView lv = comments(a);
        assertEquals(10, count(lv));
        assertEquals("老玩家回归，情怀满满", row(lv, 0, R.id.tv_content));
        assertEquals("李四", row(lv, 0, R.id.tv_name));
        scrollToEnd(lv);
        waitFor("the next page", () -> count(lv) == 11);
        assertEquals("画面很好，玩了一个月了", row(lv, 10, R.id.tv_content));
        // guests may not like
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.v_like).performClick();
        assertEquals("Hi！游客赶快注册账户来参加互动吧！", ShadowToast.getTextOfLatestToast());
        login();
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.v_like).performClick();
        waitFor("the like", () -> "3".equals(row(lv, 0, R.id.tv_like)));
        assertFalse(lv.getAdapter().getView(0, null, lv).findViewById(R.id.v_like).isEnabled());
        assertEquals(3, State.num(server.state.find("comments", "id", "11"), "good"));
        // write a comment: empty text is refused; the list reloads on return
        page(a, 2).getView().findViewById(R.id.v_submit).performClick();
        Intent request = nextStarted(a, CommentActivity.class);
        CommentActivity c = start(CommentActivity.class, request);
        type(c, R.id.edt_input, "  ");
        click(c, R.id.tv_submit);
        assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
        type(c, R.id.edt_input, "打击感 很好");
        click(c, R.id.tv_submit);
        waitFor("the comment", c::isFinishing);
        assertEquals("发布成功!", ShadowToast.getTextOfLatestToast());
        returnResult(a, request, c);
        waitFor("the reload", () -> "打击感很好".equals(row(lv, 0, R.id.tv_content)));
        assertEquals("张三", row(lv, 0, R.id.tv_name));
    }

    @Test
    public void repliesLikeAndReplyAndTheLikeComesBack() throws Exception {
        login();
        GameDetailActivity1 a = detail("1");
        ListView lv = comments(a);
        // a recommended game's detail opened on top keeps its own comments
        ((GridView) page(a, 0).getView().findViewById(R.id.gv_gt_rcmd)).performItemClick(null, 0, 0);
        comments(follow(a, GameDetailActivity1.class));
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.v_reply).performClick();
        Intent request = nextStarted(a, ReplyCommentsActivity.class);
        assertEquals("11", request.getStringExtra("id"));
        ReplyCommentsActivity r = start(ReplyCommentsActivity.class, request);
        waitFor("the comment", () -> "老玩家回归，情怀满满".contentEquals(((TextView) r.findViewById(R.id.tv_content)).getText()));
        assertEquals("剑侠情缘", ((TextView) r.findViewById(R.id.v_title)).getText().toString());
        click(r, R.id.tv_like);
        waitFor("the like", () -> "3".contentEquals(((TextView) r.findViewById(R.id.tv_like)).getText()));
        type(r, R.id.edt_input, "同感");
        click(r, R.id.tv_submit);
        ListView replies = ((PullToRefreshListView) r.findViewById(R.id.ptr_list)).getRefreshableView();
        waitFor("the reply", () -> count(replies) == 1);
        assertEquals("回复成功", ShadowToast.getTextOfLatestToast());
        assertEquals("同感", row(replies, 0, R.id.tv_content));
        assertEquals("张三", row(replies, 0, R.id.tv_name));
        r.onBackPressed();
        returnResult(a, request, r);
        assertEquals("3", row(lv, 0, R.id.tv_like));
    }
}
