/*
 * Drives the Find tab and its circle screens in Robolectric, against a stub server whose tables
 * the tests seed and read through server.state. The helpers first reach the ListView inside each
 * PullToRefreshListView. They count data rows without headers or footers and scroll a row into
 * view before reading it. findTab and openCircle chain these helpers to bring up a circle's loaded
 * posts. Each test clicks views and checks the intent that was started. Robolectric does not
 * launch started activities, so a test that needs the next screen starts it from the captured
 * intent. Such a test then hands that screen's result back with receiveResult, and this order must
 * be kept.
 */
package com.android.yuu1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.yuu1.model.GodBean;
import com.android.yuu1.ui.CommentImageActivity;
import com.android.yuu1.ui.FindDetailActivity;
import com.android.yuu1.ui.GameDetailActivity1;
import com.android.yuu1.ui.ImageViewActivity;
import com.android.yuu1.ui.LoginActivity;
import com.android.yuu1.ui.MainActivity;
import com.android.yuu1.ui.ReplyFindCommentsActivity;
import com.android.yuu1.view.pullrefresh.PullToRefreshListView;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import apiserver.State;
import cn.jpush.android.api.JPushInterface;

/** Issue 11: the circles (Find tab): list, detail, join, like, reply, new post, image viewer. */
public class CircleJobsTest extends JobTestBase {

    /**
     * The pull-to-refresh widget wraps the real ListView, so the adapter, the positions, the
     * header count and the scroll listener all come from getRefreshableView().
     */
    private static ListView list(Activity a) {
        return ((PullToRefreshListView) a.findViewById(R.id.ptr_list)).getRefreshableView();
    }

    /** Data rows of the screen's list (headers left out). */
    private static int rows(Activity a) {
        ListView lv = list(a);
        // With no adapter yet this returns 0, so a waitFor condition such as rows(main) == 3 stays
        // false until the data arrives instead of throwing. For example, one header and ten posts
        // give getCount 11, so rows returns 10.
        return lv.getAdapter() == null ? 0 : lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
    }

    /** The view of data row `pos` as the list shows it (scrolled to it). */
    private View row(Activity a, int pos) {
        ListView lv = list(a);
        // setSelection takes an adapter position, and adapter positions count the headers first,
        // so pos is shifted by the header count. idle then lets the list lay out the rows it
        // scrolled to.
        lv.setSelection(pos + lv.getHeaderViewsCount());
        idle();
        // getChildAt only indexes attached children, counting from the first visible position.
        // With one header, pos 9 and first visible position 6, the child index is 4. A null child
        // means the row was not laid out, and the assert names its position.
        View v = lv.getChildAt(pos + lv.getHeaderViewsCount() - lv.getFirstVisiblePosition());
        assertNotNull("row " + pos, v);
        return v;
    }



    private void waitForToast(String text) throws Exception {
        // Only the most recent toast is compared, so a later toast with other text hides this one.
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** From the program's main screen to the Find tab, with its circles loaded. */
    private MainActivity findTab() throws Exception {
        MainActivity main = start(MainActivity.class);
        // menu02 switches the main screen to the Find tab. The stub server's circle list has three
        // rows, so the wait ends once all three are bound.
        click(main, R.id.menu02);
        waitFor("circles", () -> rows(main) == 3);
        return main;
    }

    /** Opens circle row `pos` of the Find tab and waits for its posts. */
    private FindDetailActivity openCircle(int pos) throws Exception {
        MainActivity main = findTab();
        // The item click takes the adapter position, which counts the list's one header, hence pos
        // + 1; the id argument is passed as pos.
        list(main).performItemClick(row(main, pos), pos + 1, pos);
        FindDetailActivity detail = follow(main, FindDetailActivity.class);
        waitFor("posts", () -> rows(detail) > 0);
        return detail;
    }

    /** The login screen opened from `a`, used as the user would; back on `a` afterwards. */
    private void loginFrom(Activity a) throws Exception {
        // Expects the protected action just performed to have started the login screen, then signs
        // in with login().
        nextStarted(a, LoginActivity.class);
        login();
    }

    @Test
    public void findTabListsCirclesAndItsBannerAndRowsOpenTheirTargets() throws Exception {
        MainActivity main = findTab();
        View first = row(main, 0);
        assertEquals("【剑侠情缘圈】", text(first, R.id.tv_name));
        assertEquals("成员总数超过3人", text(first, R.id.tv_count));
        assertEquals("李四", text(row(main, 1), R.id.tv_username));

        ViewPager banner = main.findViewById(R.id.view_pager);
        waitFor("banner", () -> banner.getAdapter() != null && banner.getAdapter().getCount() == 2);
        int shown = banner.getCurrentItem();
        // Five seconds of main-looper time lets the banner's timer advance one page. With two
        // pages, 1 - shown is the other page: 0 becomes 1 and 1 becomes 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("auto-scrolled", 1 - shown, banner.getCurrentItem());
        banner.getChildAt(0).performClick();
        FindDetailActivity circle = follow(main, FindDetailActivity.class);
        // The detail opened from the banner loads its circle by qid, not from a GodInfo, and must
        // still reach the same ten posts and name.
        waitFor("circle by its qid", () -> rows(circle) == 10);
        assertEquals("剑侠情缘圈", text(circle, R.id.tv_name));

        // This detail is not run. Only the GodInfo on the started intent is checked: the third
        // row, position 3 with the header, carries id 3.
        list(main).performItemClick(row(main, 2), 3, 2);
        GodBean.GodInfo info = (GodBean.GodInfo) nextStarted(main, FindDetailActivity.class).getSerializableExtra("GodInfo");
        assertEquals("3", info.getId());
        assertEquals("斗地主圈", info.getQname());
    }

    @Test
    public void circleDetailPagesPostsFiltersOwnerPostsAndOpensTextLinksAndImages() throws Exception {
        FindDetailActivity detail = openCircle(0);
        assertEquals("剑侠情缘圈", text(detail, R.id.tv_name));
        assertEquals("3名成员", text(detail, R.id.tv_count));
        assertEquals(10, rows(detail));
        assertEquals("大家晚上好", text(row(detail, 0), R.id.tv_content));

        // scrolled to the end: the next page is appended
        ListView lv = list(detail);
        row(detail, 9);
        // The scroll listener is called directly with SCROLL_STATE_IDLE while row 9, the last of
        // page one, is in view. That is the screen's cue to append the next page, which holds one
        // more post, so rows goes from 10 to 11.
        shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor("page 2", () -> rows(detail) == 11);
        assertEquals("今天抽到了橙装！", text(row(detail, 10), R.id.tv_content));

        // a tap on a post's text shows it whole
        row(detail, 0).findViewById(R.id.tv_content).performClick();
        // latestDialog returns the dialog the tap just showed. Its tv_content must hold the post's
        // complete text.
        assertEquals("大家晚上好", ((TextView) latestDialog().findViewById(R.id.tv_content)).getText().toString());

        // the owner's posts only: owner's name and badge, no reply; its text opens its link
        click(detail, R.id.v_right);
        waitFor("owner posts", () -> rows(detail) == 1);
        assertEquals("查看全部", text(detail, R.id.v_right));
        View own = row(detail, 0);
        assertEquals("张三", text(own, R.id.tv_name));
        // Owner rows show the iv_72g badge and hide the reply button as INVISIBLE, not GONE.
        assertEquals(View.VISIBLE, own.findViewById(R.id.iv_72g).getVisibility());
        assertEquals(View.INVISIBLE, own.findViewById(R.id.v_reply).getVisibility());
        own.findViewById(R.id.tv_content).performClick();
        // The owner post's text links to a game, so the tap starts GameDetailActivity1 with id 1
        // instead of showing the text dialog.
        assertEquals("1", nextStarted(detail, GameDetailActivity1.class).getStringExtra("id"));

        // its picture opens the image viewer, which shows it; back closes the viewer
        own.findViewById(R.id.iv_img).performClick();
        Intent view = nextStarted(detail, ImageViewActivity.class);
        assertArrayEquals(new String[] {"http://img.gamehub.example/post/4.png"}, view.getStringArrayExtra("images"));
        // The viewer is started by hand from the captured intent. Its pager gets the single image,
        // and its title reads position over total, here 1/1.
        ImageViewActivity viewer = start(ImageViewActivity.class, view);
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.vp_images)).getAdapter().getCount());
        assertEquals("1/1", text(viewer, R.id.v_title));
        click(viewer, R.id.v_left);
        assertTrue(viewer.isFinishing());

        click(detail, R.id.v_right);
        waitFor("all posts", () -> rows(detail) == 10);
    }

    @Test
    public void joiningNeedsLoginThenHidesJoinSubscribesTheTagAndAllowsPosting() throws Exception {
        FindDetailActivity detail = openCircle(2);
        View join = detail.findViewById(R.id.tv_join);
        assertEquals(View.VISIBLE, join.getVisibility());
        click(detail, R.id.tv_join);
        // Only after the login's membership check sets the join view back to VISIBLE does the wait
        // below end, so hiding it here proves that check ran.
        join.setVisibility(View.GONE); // shown again by the membership check that the login starts
        loginFrom(detail);
        waitFor("membership checked", () -> join.getVisibility() == View.VISIBLE);
        click(detail, R.id.bottom_tv);
        // The user is logged in but not a member, so the post button answers with a toast instead
        // of opening the post screen.
        assertEquals("您还没加入该圈子！", ShadowToast.getTextOfLatestToast());

        click(detail, R.id.tv_join);
        // Joining hides tv_join as INVISIBLE, adds the circle's name as a JPush tag and stores a
        // member row. The count of 2 is the new row plus one already held for qid 3.
        waitFor("joined", () -> join.getVisibility() == View.INVISIBLE);
        waitFor("push tag", () -> JPushInterface.getTags().contains("斗地主圈"));
        assertEquals(2, server.state.where("circle_members", "qid", "3").size());
        click(detail, R.id.bottom_tv);
        // Once joined, the post button opens CommentImageActivity with the circle's id, 3.
        assertEquals("3", nextStarted(detail, CommentImageActivity.class).getStringExtra("id"));
    }

    @Test
    public void likingNeedsLoginAndCountsOnce() throws Exception {
        FindDetailActivity detail = openCircle(0);
        // The first tap comes while logged out and leads to the login screen. The second tap, made
        // after login and membership, is the one that counts.
        row(detail, 0).findViewById(R.id.v_like).performClick();
        loginFrom(detail);
        waitFor("member", () -> detail.findViewById(R.id.tv_join).getVisibility() == View.INVISIBLE);

        row(detail, 0).findViewById(R.id.v_like).performClick();
        // A like sets the row's count to 1 and disables its like button.
        waitFor("liked", () -> text(row(detail, 0), R.id.tv_like).equals("1"));
        assertFalse(row(detail, 0).findViewById(R.id.v_like).isEnabled());

        // A freshly opened detail reloads the like count from the server. A second tap there gets
        // the already-liked toast, and the count stays 1.
        FindDetailActivity again = openCircle(0);
        assertEquals("1", text(row(again, 0), R.id.tv_like));
        row(again, 0).findViewById(R.id.v_like).performClick();
        waitForToast("您已经赞过了");
        assertEquals("1", text(row(again, 0), R.id.tv_like));
    }

    @Test
    public void replyIsAddedToThePostsRepliesAndTheDetailReloads() throws Exception {
        login();
        FindDetailActivity detail = openCircle(0);
        assertEquals("1", text(row(detail, 0), R.id.tv_reply));
        row(detail, 0).findViewById(R.id.v_reply).performClick();
        Intent open = nextStarted(detail, ReplyFindCommentsActivity.class);
        // The reply screen is started from the intent the detail built. It shows the post's text
        // as its header and the post's one existing reply as a row.
        ReplyFindCommentsActivity reply = start(ReplyFindCommentsActivity.class, open);
        waitFor("replies", () -> rows(reply) == 1);
        assertEquals("大家晚上好", text(reply, R.id.tv_content));
        assertEquals("晚上好", text(row(reply, 0), R.id.tv_content));

        type(reply, R.id.edt_input, "一起玩");
        click(reply, R.id.tv_submit);
        waitFor("reply listed", () -> rows(reply) == 2);
        // The new reply comes first, under the logged-in user's name, and the screen sets
        // RESULT_OK for its opener.
        assertEquals("一起玩", text(row(reply, 0), R.id.tv_content));
        assertEquals("张三", text(row(reply, 0), R.id.tv_name));
        assertEquals(Activity.RESULT_OK, shadowOf(reply).getResultCode());

        // The result goes to the detail by hand. The detail reloads, so the post's reply count
        // becomes 2.
        shadowOf(detail).receiveResult(open, Activity.RESULT_OK, null);
        waitFor("detail reloaded", () -> text(row(detail, 0), R.id.tv_reply).equals("2"));
    }

    @Test
    public void newPostRefusesEmptyTextTakesAPictureUploadsItAndTheDetailReloads() throws Exception {
        // External storage is reported as mounted before the post screen asks the camera for an
        // output file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        login();
        FindDetailActivity detail = openCircle(0);
        waitFor("member", () -> detail.findViewById(R.id.tv_join).getVisibility() == View.INVISIBLE);
        click(detail, R.id.bottom_tv);
        Intent open = nextStarted(detail, CommentImageActivity.class);
        CommentImageActivity post = start(CommentImageActivity.class, open);
        // Submitting with no text is refused with a toast before anything is uploaded.
        click(post, R.id.tv_submit);
        assertEquals("你什么都没说呢，要不随便讲两句？", ShadowToast.getTextOfLatestToast());

        // the camera writes its picture where the screen asked
        ImageView preview = post.findViewById(R.id.iv_img);
        click(post, R.id.iv_img);
        click(latestDialog(), R.id.tv_camera);
        ShadowActivity.IntentForResult camera = shadowOf(post).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // A real PNG is written at the EXTRA_OUTPUT path the screen chose, and only then is
        // RESULT_OK delivered, so the screen finds a picture to show in the preview.
        picture(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(post).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertNotNull("camera picture shown", preview.getDrawable());

        // then one from the gallery replaces it
        preview.setImageDrawable(null);
        click(post, R.id.iv_img);
        click(latestDialog(), R.id.tv_local);
        ShadowActivity.IntentForResult pick = shadowOf(post).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File picked = picture(new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png"));
        // The gallery result hands back the picked file as the intent's data Uri.
        shadowOf(post).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertNotNull("gallery picture shown", preview.getDrawable());

        type(post, R.id.edt_input, "新攻略");
        click(post, R.id.tv_submit);
        // Submitting uploads the picture and then stores the post; the screen finishes with
        // RESULT_OK.
        waitFor("posted", post::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
        List<JsonObject> mine = server.state.where("posts", "content", "新攻略");
        assertEquals(1, mine.size());
        // The stored img must be an upload URL on host i3 or i5 with a numeric .jpg name. The
        // screen turned the PNG it was given into a .jpg upload.
        assertTrue(State.str(mine.get(0), "img").matches("http://i[35]\\.upload\\.example/upload/\\d+\\.jpg"));

        shadowOf(detail).receiveResult(open, Activity.RESULT_OK, null);
        // After the result is handed over, the detail reloads and lists the new post first, with
        // its picture visible.
        waitFor("detail reloaded", () -> text(row(detail, 0), R.id.tv_content).equals("新攻略"));
        assertEquals(View.VISIBLE, row(detail, 0).findViewById(R.id.iv_img).getVisibility());
    }

    @Test
    public void ownerFilterTappedWithoutTheCircleInfoOnlyTurnsItsLabel() throws Exception {
        // qid 9 is not a circle on the server, so the screen shows the not-found toast and never
        // gets circle info. The filter click must still flip its label.
        FindDetailActivity gone = start(FindDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                FindDetailActivity.class).putExtra("qid", "9"));
        waitForToast("圈子不存在");
        click(gone, R.id.v_right);
        assertEquals("查看全部", text(gone, R.id.v_right));
    }

    @Test
    public void failedPictureUploadHidesTheProgress() throws Exception {
        login();
        CommentImageActivity post = start(CommentImageActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                CommentImageActivity.class).putExtra("id", "1"));
        click(post, R.id.iv_img);
        click(latestDialog(), R.id.tv_local);
        File picked = picture(new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png"));
        // getNextStartedActivity returns the gallery pick intent the dialog started, and that same
        // intent is used to deliver the result.
        shadowOf(post).receiveResult(shadowOf(post).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        type(post, R.id.edt_input, "新攻略");
        // The test adds a row to refused_uploads to make the server refuse the upload, which the
        // failure toast below confirms.
        server.state.table("refused_uploads").add(new JsonObject());
        click(post, R.id.tv_submit);
        // The dialog is read right after submit, while the upload is pending. Once the failure
        // toast appears it must be hidden, and the screen must stay open for another try.
        Dialog progress = latestDialog();
        waitForToast("图片上传失败");
        assertFalse(progress.isShowing());
        assertFalse(post.isFinishing());
    }

    /** Writes a small picture to the file, as a camera or gallery would have it. */
    private static File picture(File f) throws Exception {
        // The parent directories are created first, because the camera's output path may point
        // into a folder that does not exist yet.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A blank 64 by 64 ARGB bitmap is saved as PNG, a lossless format that ignores the
            // quality argument. f is returned so the call can be nested inside new File or
            // Uri.fromFile.
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }
}
