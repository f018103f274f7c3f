/*
 * Exercises the events tab, an event's detail, its comments, winners, sign-up form, vote and the
 * user's own event list, all against the stub server. Tests seed and check the server's tables,
 * such as event_joins and event_comments, through server.state. eventsTab confines view lookups to
 * the events tab, and detail opens an event screen directly once its first loads are done.
 * scrollToEnd triggers the next page through the widget's non-public end-of-list hook. A screen
 * started by another is run by hand from the captured intent, and its result code and intent are
 * then handed back with receiveResult, so each chain is checked step by step.
 */
package com.android.yuu1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.android.yuu1.adapter.NewImActivityAdapter;
import com.android.yuu1.ui.CommentActivity;
import com.android.yuu1.ui.CommentMoreActivity;
import com.android.yuu1.ui.EventsApplyActivity;
import com.android.yuu1.ui.EventsDetailsActivity;
import com.android.yuu1.ui.GameDetailActivity1;
import com.android.yuu1.ui.ImageViewActivity;
import com.android.yuu1.ui.LoginActivity;
import com.android.yuu1.ui.MainActivity;
import com.android.yuu1.ui.MyEventsActivity;
import com.android.yuu1.ui.PullListFragment;
import com.android.yuu1.ui.WinningActivity;
import com.android.yuu1.util.SharedPreferencesHelper;
import com.android.yuu1.view.pullrefresh.PullToRefreshBase;
import com.android.yuu1.view.pullrefresh.PullToRefreshListView;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.List;

import apiserver.State;

/** Issue 15: the events tab, an event's detail, comments, winners, sign-up and vote, my events. */
public class EventJobsTest extends JobTestBase {




    private static void toast(String expected) {
        // Reads the latest toast at once, without waiting. Callers use it only after a synchronous
        // click or a waitFor that already covered the request.
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }

    /** The user scrolls the list to its end, which loads the next page. */
    private void scrollToEnd(PullToRefreshListView p) throws Exception {
        // getDeclaredMethod looks the hook up on PullToRefreshBase, where it is declared, even
        // though p is a subclass instance. setAccessible lifts Java's access check. If the method
        // is renamed, the lookup throws NoSuchMethodException.
        Method m = PullToRefreshBase.class.getDeclaredMethod("onScrolledToEnd");
        m.setAccessible(true);
        m.invoke(p);
    }

    /** The events tab's own view (other tabs have views of the same ids). */
    private View eventsTab(MainActivity main) {
        click(main, R.id.menu05);
        // ll_list's parent is the events tab's root view. Later lookups search only under it, so
        // views with the same ids on other tabs are not picked.
        return (View) main.findViewById(R.id.ll_list).getParent();
    }

    /** An event's detail as a list row opens it, once its first requests are answered. */
    private EventsDetailsActivity detail(String id) throws Exception {
        EventsDetailsActivity d = start(EventsDetailsActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                EventsDetailsActivity.class).putExtra("id", id).putExtra("actorder", id));
        // The apply button is enabled only after the screen's first responses arrive, so waiting
        // on it means the detail's fields are filled.
        waitFor("event " + id, () -> d.findViewById(R.id.tv_apply_btn).isEnabled());
        return d;
    }

    private JsonObject lastRow(String table) {
        // The newest row is the last one. An empty table would throw IndexOutOfBoundsException, so
        // callers only use this after a row has been written.
        List<JsonObject> rows = server.state.table(table);
        return rows.get(rows.size() - 1);
    }

    @Test
    public void eventsTabListsAllEventsWhenLoggedOut() throws Exception {
        MainActivity main = start(MainActivity.class);
        View tab = eventsTab(main);
        PullToRefreshListView ptr = tab.findViewById(R.id.ptr_list);
        ListView list = ptr.getRefreshableView();
        // This list has no header rows: page one has ten events, and the second page adds one,
        // giving eleven.
        waitFor("the events", () -> list.getCount() == 10);
        View first = row(list, 0);
        assertEquals("晒截图赢U币", text(first, R.id.tv_text01));
        assertEquals("1人已参加", text(first, R.id.tv_text03));
        // When logged out, the per-event status label tv_text04 is GONE.
        assertEquals(View.GONE, first.findViewById(R.id.tv_text04).getVisibility());
        scrollToEnd(ptr);
        waitFor("page 2", () -> list.getCount() == 11);

        list.performItemClick(first, 0, 0);
        assertEquals("1", nextStarted(main, EventsDetailsActivity.class).getStringExtra("id"));
        View banner = tab.findViewById(R.id.iv_img);
        // The banner gets its click listener only after its event has loaded, so the wait checks
        // for the listener rather than for the view.
        waitFor("the banner", banner::hasOnClickListeners);
        banner.performClick();
        assertEquals("2", nextStarted(main, EventsDetailsActivity.class).getStringExtra("id"));
        tab.findViewById(R.id.v_right).performClick();
        // The my-events button, used while logged out, shows the not-logged-in toast and also
        // starts the login screen.
        toast("您还没有登录哦");
        nextStarted(main, LoginActivity.class);
    }

    @Test
    public void eventsTabSplitsNewAndJoinedEventsWhenLoggedIn() throws Exception {
        login();
        MainActivity main = start(MainActivity.class);
        View tab = eventsTab(main);
        // The pager's adapter holds two PullListFragments: item 0 lists events not yet joined and
        // item 1 the joined ones. Each fragment's ListView is read directly.
        NewImActivityAdapter pages = (NewImActivityAdapter) ((ViewPager) tab.findViewById(R.id.pager)).getAdapter();
        ListView fresh = ((PullListFragment) pages.getItem(0)).getListView();
        ListView joined = ((PullListFragment) pages.getItem(1)).getListView();
        waitFor("both tabs", () -> fresh.getCount() == 10 && joined.getCount() == 1);
        // For a logged-in user every row shows a status: not joined, ended or not started,
        // depending on the event.
        assertEquals("未参加", text(row(fresh, 0), R.id.tv_text04));
        assertEquals("已结束", text(row(fresh, 4), R.id.tv_text04));
        assertEquals("未开始", text(row(fresh, 5), R.id.tv_text04));
        View mine = row(joined, 0);
        assertEquals("春季签到挑战", text(mine, R.id.tv_text01));
        assertEquals("已参加", text(mine, R.id.tv_text04));

        joined.performItemClick(mine, 0, 0);
        assertEquals("2", nextStarted(main, EventsDetailsActivity.class).getStringExtra("id"));
        tab.findViewById(R.id.v_right).performClick();
        nextStarted(main, MyEventsActivity.class);
    }

    @Test
    public void detailShowsTheEventItsLatestCommentAndTheNextEvent() throws Exception {
        EventsDetailsActivity d = detail("1");
        assertEquals("晒截图赢U币：参与活动即可获得U币奖励，优秀作品另有大奖。", text(d, R.id.tv_text2));
        assertEquals("1人报名", text(d, R.id.tv_text02));
        assertEquals("王五", text(d, R.id.cm_name));
        assertEquals("第12条评论：活动很给力", text(d, R.id.cm_content));
        assertEquals("春季签到挑战", text(d, R.id.tv_text08));
        // linear_win is GONE here because event 1 shows no winners; event 6 in the winners test
        // has it.
        assertEquals(View.GONE, d.findViewById(R.id.linear_win).getVisibility());
        click(d, R.id.iv_eximg);
        assertEquals("http://img.gamehub.example/event/1-example.png",
                nextStarted(d, ImageViewActivity.class).getStringArrayExtra("images")[0]);
        click(d, R.id.tv_apply_btn);
        nextStarted(d, LoginActivity.class);
        // The next-event row opens event 2 and also finishes the current detail.
        click(d, R.id.other_events_layout);
        assertEquals("2", nextStarted(d, EventsDetailsActivity.class).getStringExtra("id"));
        assertTrue(d.isFinishing());
    }

    @Test
    public void joiningFollowsTheLoginAndRefusesJoinedOrEndedEvents() throws Exception {
        EventsDetailsActivity d = detail("2");
        assertEquals("玩家活动", text(d, R.id.tv_apply_btn));
        login();
        // Logging in while the detail is open makes it reload for the user. Since event 2 is
        // already joined, the button reads as joined, and tapping it only shows a toast.
        waitFor("the reload for the user", () -> "已参加".equals(text(d, R.id.tv_apply_btn)));
        click(d, R.id.tv_apply_btn);
        toast("您已经参加过该活动了");

        EventsDetailsActivity ended = detail("6");
        assertEquals("102人报名", text(ended, R.id.tv_text02));
        click(ended, R.id.tv_apply_btn);
        // Event 6 has ended, so applying is refused with a toast.
        toast("活动已过期，看看其他活动吧！");

        EventsDetailsActivity link = detail("5");
        click(link, R.id.tv_apply_btn);
        // Event 5's button is a link: it opens GameDetailActivity1 for game 3 instead of a form.
        assertEquals("3", nextStarted(link, GameDetailActivity1.class).getStringExtra("id"));
    }

    @Test
    public void winnersShowEachPrizeWithItsWinners() throws Exception {
        EventsDetailsActivity d = detail("6");
        click(d, R.id.linear_win);
        WinningActivity w = follow(d, WinningActivity.class);
        assertEquals("102人参加", text(w, R.id.tv_total));
        ListView list = w.findViewById(R.id.lv_winners);
        // Two winner rows are expected. Each row names a prize in tv_prize and its winner in
        // tv_winners.
        waitFor("the winners", () -> list.getCount() == 2);
        assertEquals("一等奖 100U币", text(row(list, 0), R.id.tv_prize));
        assertEquals("李四", text(row(list, 0), R.id.tv_winners));
        assertEquals("王五", text(row(list, 1), R.id.tv_winners));
    }

    @Test
    public void commentsArePagedAndANewOneGoesBackToTheDetail() throws Exception {
        login();
        EventsDetailsActivity d = detail("1");
        click(d, R.id.cm_more);
        Intent toMore = nextStarted(d, CommentMoreActivity.class);
        CommentMoreActivity more = start(CommentMoreActivity.class, toMore);
        PullToRefreshListView ptr = more.findViewById(R.id.ptr_list);
        ListView list = ptr.getRefreshableView();
        waitFor("the comments", () -> list.getCount() == 10);
        // The newest comment comes first on page one, and the second page brings the total to
        // twelve.
        assertEquals("第12条评论：活动很给力", text(row(list, 0), R.id.cm_content));
        scrollToEnd(ptr);
        waitFor("page 2", () -> list.getCount() == 12);

        click(more, R.id.comment_btn);
        Intent toWrite = nextStarted(more, CommentActivity.class);
        CommentActivity write = start(CommentActivity.class, toWrite);
        type(write, R.id.edt_input, "  ");
        click(write, R.id.tv_submit);
        toast("评论内容不能为空");
        // A text of only spaces is refused with a toast, and the table size stays at twelve.
        assertEquals(12, server.state.table("event_comments").size());
        type(write, R.id.edt_input, "期待结果");
        click(write, R.id.tv_submit);
        waitFor("the comment sent", write::isFinishing);
        toast("发布成功!");
        assertEquals("期待结果", State.str(lastRow("event_comments"), "content"));
        // The stored comment belongs to uid 1, the logged-in user.
        assertEquals("1", State.str(lastRow("event_comments"), "uid"));

        // The write screen's result goes to the comment list, which finishes itself in turn. The
        // list's result then goes to the detail, which must show the new comment and the user's
        // name, checked with no wait.
        shadowOf(more).receiveResult(toWrite, shadowOf(write).getResultCode(), shadowOf(write).getResultIntent());
        assertTrue(more.isFinishing());
        shadowOf(d).receiveResult(toMore, shadowOf(more).getResultCode(), shadowOf(more).getResultIntent());
        assertEquals("期待结果", text(d, R.id.cm_content));
        assertEquals("张三", text(d, R.id.cm_name));
    }

    @Test
    public void signUpSendsTheServersFormWithAnUploadedPicture() throws Exception {
        login();
        EventsDetailsActivity d = detail("1");
        click(d, R.id.tv_apply_btn);
        // Tapping apply first fetches the form, so the started intent appears only after that
        // request answers.
        waitFor("the form", () -> shadowOf(d).peekNextStartedActivity() != null);
        Intent toApply = nextStarted(d, EventsApplyActivity.class);
        EventsApplyActivity apply = start(EventsApplyActivity.class, toApply);
        View fields = apply.findViewById(R.id.layout_common_apply_list);
        // Each form field is an EditText tagged with its label, which is how the test finds it.
        EditText name = fields.findViewWithTag("游戏昵称");
        EditText zone = fields.findViewWithTag("区服");
        EditText job = fields.findViewWithTag("职业");
        // The drop-down fields start filled: the zone with its first option and the job with a
        // preset value.
        assertEquals("一区", zone.getText().toString());
        // each drop-down offers and fills its own field
        zone.performClick();
        ListView options = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView();
        assertEquals("三区", options.getAdapter().getItem(2));
        // Position 1 picks the second option. Only the zone field changes, and the job field keeps
        // its value.
        options.performItemClick(null, 1, 1);
        assertEquals("二区", zone.getText().toString());
        assertEquals("战士", job.getText().toString());
        // The name is still empty and no picture has been uploaded, so submitting is refused.
        click(apply, R.id.submit_btn);
        toast("信息未填写完整，请检查后重试！");

        click(apply, R.id.iv_upload_1);
        click(latestDialog(), R.id.tv_local);
        Intent pick = shadowOf(apply).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(600, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Each upload ends with a toast, so after two uploads the toast count must be two more
        // than this snapshot.
        int shown = ShadowToast.shownToastCount();
        shadowOf(apply).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // a second slot, opened while the first picture uploads, keeps its own picture
        apply.findViewById(R.id.iv_upload_2).performClick();
        click(latestDialog(), R.id.tv_local);
        shadowOf(apply).receiveResult(shadowOf(apply).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        waitFor("the uploads", () -> ShadowToast.shownToastCount() == shown + 2);
        assertEquals("上传图片成功", ShadowToast.getTextOfLatestToast());
        name.setText("小明");
        click(apply, R.id.submit_btn);
        waitFor("the sign-up", apply::isFinishing);
        toast("报名成功");
        assertFalse("progress hidden", latestDialog().isShowing());
        JsonObject join = lastRow("event_joins");
        assertEquals("1/1", State.str(join, "uid") + "/" + State.str(join, "actid"));
        // The form is sent as label:value pairs in field order, joined by commas.
        assertEquals("游戏昵称:小明,区服:二区,职业:战士", State.str(join, "content"));
        String upload = "http://i[35]\\.upload\\.example/upload/[12]\\.png";
        // Each URL is an upload on host i3 or i5 named 1.png or 2.png. There are two of them, one
        // per slot.
        assertTrue(State.str(join, "urls").matches(upload + "," + upload));
        // A successful sign-up raises the stored events_sum badge count from 0 to 1.
        assertEquals(1, SharedPreferencesHelper.getInt("events_sum", 0));

        shadowOf(d).receiveResult(toApply, shadowOf(apply).getResultCode(), null);
        assertEquals("已参加", text(d, R.id.tv_apply_btn));
        // Once the result is handed back, the detail shows the user as joined and the count grows
        // from 1 to 2.
        assertEquals("2人报名", text(d, R.id.tv_text02));
    }

    @Test
    public void voteSendsOneChosenOptionOnce() throws Exception {
        login();
        EventsDetailsActivity d = detail("3");
        ListView results = d.findViewById(R.id.lv_vote);
        assertEquals(3, results.getCount());
        // The detail shows three vote results, the first at 0% before the vote.
        assertEquals("0%", text(row(results, 0), R.id.tv_count));
        click(d, R.id.tv_apply_btn);
        Intent toVote = nextStarted(d, EventsApplyActivity.class);
        EventsApplyActivity vote = start(EventsApplyActivity.class, toVote);
        ListView options = vote.findViewById(R.id.lv_vote);
        assertEquals("梦幻西游·龙太子", text(row(options, 1), R.id.tv_tpmc));
        click(vote, R.id.submit_btn);
        toast("您还没选择任何一项信息");
        options.performItemClick(row(options, 1), 1, 1);
        click(vote, R.id.submit_btn);
        waitFor("the vote", vote::isFinishing);
        toast("投票成功");
        // Choosing the second row sends option id 2 as tpid.
        assertEquals("2", State.str(lastRow("event_joins"), "tpid"));

        // another vote screen starts with nothing chosen; the server takes one vote a user
        EventsApplyActivity again = start(EventsApplyActivity.class, toVote);
        click(again, R.id.submit_btn);
        toast("您还没选择任何一项信息");
        ListView list = again.findViewById(R.id.lv_vote);
        list.performItemClick(row(list, 0), 0, 0);
        click(again, R.id.submit_btn);
        waitFor("the refusal", again::isFinishing);
        toast("您已经参加过该活动了");

        shadowOf(d).receiveResult(toVote, shadowOf(vote).getResultCode(), null);
        // Handing back the first screen's result makes the detail refresh its results; the first
        // row then reads 50%.
        assertEquals("50%", text(row(results, 0), R.id.tv_count));
    }

    @Test
    public void myEventsListsTheJoinedEventsPagedAndClearsTheBadge() throws Exception {
        login();
        for (int id = 1; id <= 11; id++) {
            // Event 2 is skipped because the seed already joins user 1 to it, as the joined tab
            // shows. This leaves one join per event, 1 to 11, eleven in all.
            if (id != 2) {
                JsonObject j = new JsonObject();
                j.addProperty("uid", "1");
                j.addProperty("actid", String.valueOf(id));
                server.state.table("event_joins").add(j);
            }
        }
        // Opening my events resets the events_sum badge from 2 to 0.
        SharedPreferencesHelper.putInt("events_sum", 2);
        MyEventsActivity my = start(MyEventsActivity.class);
        PullToRefreshListView ptr = my.findViewById(R.id.ptr_list);
        ListView list = ptr.getRefreshableView();
        waitFor("my events", () -> list.getCount() == 10);
        assertEquals("晒截图赢U币", text(row(list, 0), R.id.tv_name));
        // The first event now counts two participants: the seeded one plus this user.
        assertEquals("2人已参加", text(row(list, 0), R.id.tv_text02));
        assertEquals(0, SharedPreferencesHelper.getInt("events_sum", 0));
        scrollToEnd(ptr);
        waitFor("page 2", () -> list.getCount() == 11);
        // Row 10 is the one event on the second page, and it opens event 11.
        list.performItemClick(row(list, 10), 10, 10);
        assertEquals("11", nextStarted(my, EventsDetailsActivity.class).getStringExtra("id"));
    }
}
