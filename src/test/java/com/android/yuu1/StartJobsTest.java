/*
 * Robolectric tests of startup and the main screen against the local API server. A stored
 * VersionCode in shared preferences decides whether the logo screen goes to the guide or to the
 * main screen, and the server's version object decides whether an update prompt appears. Other
 * tests cover tab switching and fragment reuse, push broadcasts stored in the database and opened
 * from a notification, and the prompt to stop downloads when the network leaves Wi-Fi. Dialogs are
 * found through ShadowDialog and started screens through the shadow activity or application.
 */
package com.android.yuu1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.yuu1.adapter.GuideGridviewAdapter;
import com.android.yuu1.database.DatabaseHelper;
import com.android.yuu1.model.CollectBean;
import com.android.yuu1.model.DownloadModel;
import com.android.yuu1.model.MessageModel;
import com.android.yuu1.receiver.NetworkStateReceiver;
import com.android.yuu1.service.DownloadService;
import com.android.yuu1.ui.AboutActivity;
import com.android.yuu1.ui.EventsIndexFragment;
import com.android.yuu1.ui.ExPrizeCenterFragment;
import com.android.yuu1.ui.FindFragment;
import com.android.yuu1.ui.GameDetailActivity1;
import com.android.yuu1.ui.GuideActivity;
import com.android.yuu1.ui.HomeFragment;
import com.android.yuu1.ui.LogoActivity;
import com.android.yuu1.ui.MainActivity;
import com.android.yuu1.ui.MyAssistantFragment;
import com.android.yuu1.ui.MyMessageActivity;
import com.android.yuu1.util.New;
import com.android.yuu1.util.SharedPreferencesHelper;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import apiserver.State;

import cn.jpush.android.api.JPushInterface;

/** Issue 7: launch, update prompt, first-run guide, main tabs, push, Wi-Fi prompt. */
public class StartJobsTest extends JobTestBase {

    private Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Waits for the logo screen to open its next screen. */
    private Intent launchedFrom(LogoActivity logo) throws Exception {
        // Peeking leaves the intent in place, so getNextStartedActivity can then take it.
        waitFor("the logo screen to open a screen", () -> shadowOf(logo).peekNextStartedActivity() != null);
        return shadowOf(logo).getNextStartedActivity();
    }

    @Test
    public void launchOpensMainOnlyAfterRepliesAndAnimation() throws Exception {
        // Storing the current version code marks the guide as already seen, so launch goes to the
        // main screen; the guide test leaves it unset.
        SharedPreferencesHelper.putInt("VersionCode", App.getVersionCode());
        LogoActivity logo = start(LogoActivity.class);
        Intent main = launchedFrom(logo);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("isFromLogo", false));
        assertTrue(logo.isFinishing());

        // Either one alone does not open the main screen.
        LogoActivity gate = Robolectric.buildActivity(LogoActivity.class).create().get();
        gate.setAnimator(true);
        gate.checkGoToActivty();
        assertNull(shadowOf(gate).getNextStartedActivity());
        gate.setAnimator(false);
        gate.setRequest(true);
        gate.checkGoToActivty();
        assertNull(shadowOf(gate).getNextStartedActivity());
        gate.setAnimator(true);
        gate.checkGoToActivty();
        assertEquals(MainActivity.class.getName(), shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void launchGoesOnWhenTheVersionCheckFails() throws Exception {
        SharedPreferencesHelper.putInt("VersionCode", App.getVersionCode());
        // With the server stopped the version request fails, and launch still reaches the main
        // screen.
        server.stop();
        Intent main = launchedFrom(start(LogoActivity.class));
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }

    @Test
    public void guideShowsOnFirstRunOnlyAndEntersMain() throws Exception {
        // No stored version code, so this is a first run and the guide opens.
        Intent guideIntent = launchedFrom(start(LogoActivity.class));
        assertEquals(GuideActivity.class.getName(), guideIntent.getComponent().getClassName());
        GuideActivity guide = start(GuideActivity.class, guideIntent);
        ViewPager pager = guide.findViewById(R.id.guide_activity_vp);
        View enter = guide.findViewById(R.id.guide_bottom_btn);
        assertEquals(5, pager.getAdapter().getCount());
        android.view.ViewGroup dots = guide.findViewById(R.id.guide_point_layout);
        assertEquals(5, dots.getChildCount());
        // On pages 0 to 3 the enter button stays invisible and the current page's dot is enabled.
        // Only page 4, the last, shows the button.
        for (int page = 0; page < 4; page++) {
            pager.setCurrentItem(page);
            idle();
            assertEquals(View.INVISIBLE, enter.getVisibility());
            assertTrue("the dot of the page shown", dots.getChildAt(page).isEnabled());
        }
        pager.setCurrentItem(4);
        idle();
        assertEquals(View.VISIBLE, enter.getVisibility());
        click(guide, R.id.guide_bottom_btn);
        nextStarted(guide, MainActivity.class);
        // Entering the main screen stores the app's version code, which is why the next launch
        // skips the guide.
        assertEquals(App.getVersionCode(), SharedPreferencesHelper.getInt("VersionCode", 0));
        // The next launch goes straight to the main screen.
        Intent next = launchedFrom(start(LogoActivity.class));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void guideGridRowShowsItsOwnItemWhenReused() throws Exception {
        CollectBean bean = New.parse("{info:[{id:'1',icon:'" + State.str(server.state.table("games").get(0), "icon")
                + "'},{id:'2',icon:'" + State.str(server.state.table("games").get(1), "icon") + "'}]}", CollectBean.class);
        GuideGridviewAdapter adapter = new GuideGridviewAdapter(app(), bean);
        // Item "2" is marked unselected, so the "on" background on row 0 (id 1) shows that item as
        // selected.
        adapter.isSelected.put("2", false);
        View row = adapter.getView(0, null, null);
        ImageView img = row.findViewById(R.id.iv_img);
        ImageView other = adapter.getView(1, null, null).findViewById(R.id.iv_img);
        waitFor("both images", () -> img.getDrawable() != null && other.getDrawable() != null);
        Object first = img.getDrawable();
        assertEquals(R.drawable.shape_guideimg_on_bg,
                shadowOf(row.findViewById(R.id.iv_layout).getBackground()).getCreatedFromResId());
        // The first row's view, reused for the second item (whose image was loaded once already).
        adapter.getView(1, row, null);
        assertEquals(R.drawable.shape_guideimg_bg,
                shadowOf(row.findViewById(R.id.iv_layout).getBackground()).getCreatedFromResId());
        waitFor("the second item's image", () -> img.getDrawable() != first);
    }

    private void newVersion(String update) {
        JsonObject version = server.state.object("version");
        // Version "2.0" is treated as newer than the installed one, so launch prompts. The tests
        // use update "0" for an optional update and "1" for a forced one.
        version.addProperty("ver", "2.0");
        version.addProperty("update", update);
    }

    private Dialog updateDialog() throws Exception {
        waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void optionalUpdateLetsTheUserUpdateOrGoOn() throws Exception {
        SharedPreferencesHelper.putInt("VersionCode", App.getVersionCode());
        newVersion("0");
        LogoActivity logo = start(LogoActivity.class);
        // tv_text02 opens the version's src URL with ACTION_VIEW, and launch still goes on to the
        // main screen. tv_text01 skips the update and also goes on.
        updateDialog().findViewById(R.id.tv_text02).performClick();
        Intent update = shadowOf(logo).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals(State.str(server.state.object("version"), "src"), update.getDataString());
        assertEquals(MainActivity.class.getName(), launchedFrom(logo).getComponent().getClassName());

        LogoActivity later = start(LogoActivity.class);
        click(updateDialog(), R.id.tv_text01);
        assertEquals(MainActivity.class.getName(), launchedFrom(later).getComponent().getClassName());
    }

    @Test
    public void forcedUpdateDoesNotLetTheAppGoOn() throws Exception {
        SharedPreferencesHelper.putInt("VersionCode", App.getVersionCode());
        newVersion("1");
        LogoActivity logo = start(LogoActivity.class);
        Dialog dialog = updateDialog();
        // A forced-update dialog cannot be cancelled, and tv_text01 closes the logo screen. Sixty
        // idles later, nothing has been started.
        assertFalse(shadowOf(dialog).isCancelable());
        click(dialog, R.id.tv_text01);
        assertTrue(logo.isFinishing());
        for (int i = 0; i < 60; i++) {
            idle();
        }
        assertNull(shadowOf(logo).getNextStartedActivity());
    }

    private Fragment shown(MainActivity main) {
        Fragment visible = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Fails if more than one fragment is visible at once, and returns null if none is.
            if (f != null && f.isAdded() && !f.isHidden()) {
                assertNull("one tab shown at a time", visible);
                visible = f;
            }
        }
        return visible;
    }

    /** Taps a tab in the footer (tabs' own layouts reuse the menu ids). */
    private void tab(MainActivity main, int menu) {
        // Searching inside the footer avoids matching a tab layout's view that reuses the same
        // menu id.
        main.findViewById(R.id.footer).findViewById(menu).performClick();
        idle();
    }

    @Test
    public void mainTabsSwitchKeepFragmentsBadgeAndQuit() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app(), MainActivity.class).putExtra("isFromLogo", true)).setup();
        MainActivity main = controller.get();
        idle();
        // Opening from the logo screen stores the app's channel in preferences.
        assertEquals(MainActivity.CHANNEL, SharedPreferencesHelper.getString("channel", ""));
        Fragment home = shown(main);
        assertTrue(home instanceof HomeFragment);
        int[] menus = {R.id.menu02, R.id.menu03, R.id.menu04, R.id.menu05};
        Class<?>[] tabs = {FindFragment.class, MyAssistantFragment.class, ExPrizeCenterFragment.class,
                EventsIndexFragment.class};
        for (int i = 0; i < menus.length; i++) {
            tab(main, menus[i]);
            assertTrue(tabs[i].isInstance(shown(main)));
        }
        tab(main, R.id.menu01);
        assertSame("each tab's fragment is made once", home, shown(main));
        // Five fragments, one per tab, each made once and then only shown or hidden.
        assertEquals(5, main.getSupportFragmentManager().getFragments().size());

        // Another screen asks for the exchange tab; it is selected when the main screen resumes.
        MainActivity.index = String.valueOf(MainActivity.TAB_EXCHANGE);
        controller.pause().resume();
        idle();
        assertTrue(shown(main) instanceof ExPrizeCenterFragment);

        // Setting the dot shows the badge, and opening that tab hides it again.
        MainActivity.setShowDot(MainActivity.TAB_ASSISTANT, true);
        assertEquals(View.VISIBLE, main.findViewById(R.id.menu03_dot).getVisibility());
        tab(main, R.id.menu03);
        assertEquals(View.GONE, main.findViewById(R.id.menu03_dot).getVisibility());

        // Back asks before quitting. The screen finishes only after tv_cancel is tapped.
        main.onBackPressed();
        Dialog quit = ShadowDialog.getLatestDialog();
        assertTrue(quit.isShowing());
        assertFalse(main.isFinishing());
        click(quit, R.id.tv_cancel);
        assertTrue(main.isFinishing());
    }

    @Test
    public void recreatedMainShowsOneHomeTab() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // After recreation only one fragment, the home tab, exists; nothing is restored next to a
        // new copy.
        controller.recreate();
        idle();
        assertTrue(shown(controller.get()) instanceof HomeFragment);
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void titleBarSettersWorkWithoutTitleAndShowRightText() {
        // The logo screen has no title bar.
        Robolectric.buildActivity(LogoActivity.class).create().get().setTitleBackground(R.drawable.slt_ic_back);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.setRight("更多");
        // The right-hand text must not be fully transparent.
        assertNotEquals(0, Color.alpha(about.getRight().getCurrentTextColor()));
    }

    @Test
    public void pushMessageIsStoredListedAndOpensItsTarget() throws Exception {
        // The package is set on the intent so the app's own push receiver gets it. One message is
        // then stored with its title.
        Intent push = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).setPackage(app().getPackageName())
                .putExtra(JPushInterface.EXTRA_TITLE, "新游上线")
                .putExtra(JPushInterface.EXTRA_MESSAGE, "快来试试")
                .putExtra(JPushInterface.EXTRA_EXTRA, "{\"type\":\"1\",\"id\":\"2\"}");
        app().sendBroadcast(push);
        idle();
        List<MessageModel> stored = DatabaseHelper.findAll(MessageModel.class);
        assertEquals(1, stored.size());
        assertEquals("新游上线", stored.get(0).getTitle());

        MyMessageActivity messages = start(MyMessageActivity.class);
        ((ViewPager) messages.findViewById(R.id.vp_tabs)).setCurrentItem(1);
        idle();
        ListView list = findPushList(messages);
        assertEquals(1, list.getAdapter().getCount());

        // Tapped while the main screen is open: the single-task screen gets the intent as a new one.
        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // Opening the notification starts MainActivity from the application context. The running
        // single-task screen gets it through newIntent and then opens GameDetailActivity1 with the
        // id "2" from the extras.
        app().sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).setPackage(app().getPackageName())
                .putExtra(JPushInterface.EXTRA_EXTRA, "{\"type\":\"1\",\"id\":\"2\"}"));
        idle();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        running.newIntent(opened);
        idle();
        Intent target = nextStarted(running.get(), GameDetailActivity1.class);
        assertEquals("2", target.getStringExtra("id"));
    }

    private ListView findPushList(MyMessageActivity messages) {
        for (Fragment f : messages.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyMessageActivity.PushMsgFragment) {
                return ((MyMessageActivity.PushMsgFragment) f).getPullToRefreshList().getRefreshableView();
            }
        }
        throw new AssertionError("no push tab");
    }

    private static void network(int type) {
        // Sets the shadow ConnectivityManager's active network to a connected network of the given
        // type.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void leavingWifiWhileDownloadingAsksToStopDownloads() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        MainActivity main = start(MainActivity.class);
        JsonObject game = server.state.table("games").get(0);
        DownloadModel model = DownloadModel.create(State.str(game, "anddown"), State.str(game, "id"),
                State.str(game, "name"), State.str(game, "icon"), State.str(game, "size"), "0", "1.0", 5f, "0");
        // A network that does not answer keeps the download running.
        ServerSocket stalled = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        List<Socket> held = new ArrayList<Socket>();
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    held.add(stalled.accept());
                }
            } catch (Exception closed) {
            }
        });
        accept.start();
        System.setProperty("http.proxyPort", String.valueOf(stalled.getLocalPort()));
        DownloadService.download(main, model);
        runStartedServices();
        long end = System.currentTimeMillis() + 15000;
        // Waits up to 15 s of real time for some download to be running.
        while (DownloadService.allNotRunning()) {
            assertTrue("download did not start", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        network(ConnectivityManager.TYPE_MOBILE);
        // Calls NetworkStateReceiver directly, picked from the receivers registered for
        // CONNECTIVITY_ACTION, after the active network has been switched to mobile.
        for (BroadcastReceiver r : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
                new Intent(ConnectivityManager.CONNECTIVITY_ACTION))) {
            if (r instanceof NetworkStateReceiver) {
                r.onReceive(main, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        }
        Dialog ask = ShadowDialog.getLatestDialog();
        assertNotNull(ask);
        assertTrue(ask.isShowing());
        // Confirming stops every download, sets the model to STATE_STOP and closes the dialog.
        clickButton(ask, "确定");
        assertTrue(DownloadService.allNotRunning());
        assertEquals(DownloadService.STATE_STOP, model.getState());
        assertFalse(ask.isShowing());
        stalled.close();
    }

    private void clickButton(Dialog d, String label) {
        View root = d.getWindow().getDecorView();
        ArrayList<View> found = new ArrayList<View>();
        // Matches views by their visible text and clicks the first match; the test fails if
        // nothing matches.
        root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        assertFalse("no button " + label, found.isEmpty());
        found.get(0).performClick();
    }
}
