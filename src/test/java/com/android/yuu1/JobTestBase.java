/*
 * Provides the shared harness for the job tests. Before each test it starts a fresh ApiServer as
 * the proxy, logs out the user singleton, and creates a DownloadService whose binder answers
 * bindService. After each test it stops all downloads and the server. idle() runs the main looper
 * in 50 ms steps and then hands any started service intents to that service. waitFor repeats
 * idle() until a condition holds, because replies are produced on worker threads. The other
 * helpers start and follow screens, click views, read text, and log in through the login screen.
 */
package com.android.yuu1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.yuu1.model.User;
import com.android.yuu1.service.DownloadService;
import com.android.yuu1.ui.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import apiserver.ApiServer;

/**
 * Base of the job tests: a fresh API server replacement per test, reached through the proxy
 * setting; the user logged out; and the host's part that Robolectric leaves out (services the app
 * starts or binds run, here DownloadService).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
    /**
     * Tests read and edit the server's state directly through server.state.
     */
    protected ApiServer server;
    private ServiceController<DownloadService> service;
    /**
     * Gives each start intent handed to the service a new, increasing start id, as the host does.
     */
    private int startId;

    @Before
    public void startServer() throws Exception {
        server = new ApiServer().start().useAsProxy();
        // The user singleton outlives a single test, so a login left over from an earlier test is
        // undone.
        if (User.getInstance().isLogin()) {
            User.logout(RuntimeEnvironment.getApplication());
        }
        service = Robolectric.buildService(DownloadService.class).create();
        // From here on, bindService for DownloadService connects to this instance's binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), DownloadService.class),
                service.get().onBind(null));
    }

    @After
    public void stopServer() {
        // Downloads are stopped before the server they fetch from is stopped.
        DownloadService.stopAll();
        server.stop();
    }

    /** Runs the main looper for a moment (advancing its clock) and hands started services to them. */
    protected void idle() {
        // idleFor advances the looper clock by 50 ms and runs every task that falls due, delayed
        // posts included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        runStartedServices();
    }

    /** Hands the intents the app started services with to the service, as the host does. */
    protected void runStartedServices() {
        Intent started;
        // Drains every queued start intent, passing flags 0 and a new start id for each.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            service.get().onStartCommand(started, 0, ++startId);
        }
    }

    /** Idles until the condition holds (replies come back on worker threads); fails after 15 s. */
    protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is measured in wall-clock time because the replies come from real threads.
        // A condition that returns null counts as false.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // The short sleep gives worker threads time to reply before the next idle.
            Thread.sleep(20);
        }
    }

    /** Starts a screen as the app would (created, started, resumed) and lets its first requests run. */
    protected <A extends Activity> A start(Class<A> cls, Intent intent) {
        // setup() takes the screen through create, start and resume before idle() lets its first
        // requests run.
        A a = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return a;
    }

    protected <A extends Activity> A start(Class<A> cls) {
        return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /** The next screen `from` opened; fails unless it is of the expected class. */
    protected Intent nextStarted(Activity from, Class<? extends Activity> expected) {
        // The intent is taken from the shadow's queue, so each call checks the next screen that
        // was opened.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen opened from " + from.getClass().getSimpleName(), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Follows the next screen `from` opened: starts it with the intent it was given. */
    protected <A extends Activity> A follow(Activity from, Class<A> expected) {
        return start(expected, nextStarted(from, expected));
    }

    protected void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    protected void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    protected static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    protected static String text(View parent, int id) {
        return text(parent.findViewById(id));
    }

    protected static String text(Activity a, int id) {
        return text(a.findViewById(id));
    }

    /** Row i of a list, as its adapter binds it now. */
    protected static View row(ListView list, int i) {
        // A null convertView gives a row built from the adapter's data as it is now.
        return list.getAdapter().getView(i, null, list);
    }

    protected Dialog latestDialog() {
        // This is the latest dialog shown by any screen, not only the current one.
        return ShadowDialog.getLatestDialog();
    }

    protected void click(Dialog d, int id) {
        View v = d.findViewById(id);
        assertNotNull("no view in the dialog", v);
        v.performClick();
        idle();
    }

    /** Logs in through the login screen, as a user does. */
    protected void login(String username, String password) throws Exception {
        login(start(LoginActivity.class), username, password);
    }

    /** Logs in on a login screen that is open. */
    protected void login(LoginActivity login, String username, String password) throws Exception {
        type(login, R.id.edt_username, username);
        type(login, R.id.edt_userpwd, password);
        click(login, R.id.v_login);
        // Login counts as done once the user singleton reports it, not when the login screen
        // closes.
        waitFor("login of " + username, () -> User.getInstance().isLogin());
    }

    /** Logs in as the seed's user zhangsan (uid 1, 500 U-coins, phone bound). */
    protected void login() throws Exception {
        login("zhangsan", "123456");
    }
}
