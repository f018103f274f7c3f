/*
 * Robolectric tests that drive the account screens through their views and check toasts, started
 * intents, the User singleton and the records in server.state. Each test types and clicks as a
 * user would, then uses waitFor to poll for replies that arrive later before asserting. newProcess
 * and answer do what the platform would do across a restart and around an activity result, so that
 * persistence and result handling can be checked inside one test.
 */
package com.android.yuu1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.yuu1.database.DatabaseHelper;
import com.android.yuu1.model.DownloadModel;
import com.android.yuu1.model.User;
import com.android.yuu1.ui.AccountDetailActivity;
import com.android.yuu1.ui.CheckInActivity;
import com.android.yuu1.ui.ExchangePwdActivity;
import com.android.yuu1.ui.LoginActivity;
import com.android.yuu1.ui.MainActivity;
import com.android.yuu1.ui.MyAssistantFragment;
import com.android.yuu1.ui.MyEventsActivity;
import com.android.yuu1.ui.MyExpiryActivity;
import com.android.yuu1.ui.MyGameActivity;
import com.android.yuu1.ui.MyGiftBagActivity;
import com.android.yuu1.ui.MyMessageActivity;
import com.android.yuu1.ui.PhoneVerificationActivity;
import com.android.yuu1.ui.ReceiptInfoActivity;
import com.android.yuu1.ui.RegisterActivity;
import com.android.yuu1.ui.SettingsActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Random;

import apiserver.State;
import cn.sharesdk.framework.ShareSDK;

/** Issue 12: my assistant, avatar, login, QQ login, register, phone binding. */
public class AccountJobsTest extends JobTestBase {
    /**
     * In the same order as SCREENS: once logged in, the i-th row must open the i-th screen.
     */
    private static final int[] ROWS = {R.id.rl_account_game, R.id.rl_account_gift, R.id.rl_account_expiry,
            R.id.rl_account_event, R.id.rl_account_daily_register, R.id.rl_account_message_center,
            R.id.rl_account_receipt_info, R.id.rl_account_exchange_pwd};
    private static final Class<?>[] SCREENS = {MyGameActivity.class, MyGiftBagActivity.class, MyExpiryActivity.class,
            MyEventsActivity.class, CheckInActivity.class, MyMessageActivity.class, ReceiptInfoActivity.class,
            ExchangePwdActivity.class};

    @Test
    public void myAssistantShowsTheUserAndOpensTheRows() throws Exception {
        // setup() takes MainActivity through create, start and resume, so its fragments exist.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = main.get();
        click(a, R.id.menu03);
        View v = assistant(a).getView();
        // When logged out, the login button shows, the avatar frame uses the not-logged-in shape,
        // the counts read 0 and the message badge is hidden.
        assertEquals(View.VISIBLE, v.findViewById(R.id.tv_login).getVisibility());
        assertEquals(R.drawable.shape_oval_avatar_not_login,
                shadowOf(v.findViewById(R.id.tv_avast_oval).getBackground()).getCreatedFromResId());
        assertEquals("0", text(v, R.id.tv_mygift));
        assertEquals(View.INVISIBLE, v.findViewById(R.id.tv_mymsg).getVisibility());
        // Before login, every row opens the login screen instead of its own.
        for (int id : ROWS) {
            v.findViewById(id).performClick();
            nextStarted(a, LoginActivity.class);
        }
        v.findViewById(R.id.tv_login).performClick();
        nextStarted(a, LoginActivity.class);

        // A check-in for user 1 dated today and one downloaded game are stored before login, so
        // the card can show the signed-in state and a game count of 1.
        JsonObject checkin = new JsonObject();
        checkin.addProperty("uid", "1");
        checkin.addProperty("date", State.today());
        server.state.table("checkins").add(checkin);
        DatabaseHelper.saveOrUpdate(DownloadModel.create("http://dl.gamehub.example/apk/com.example.jxqy.apk", "1",
                "剑侠情缘", "", "", "", "", 0, ""));
        // Stopping before the login and restarting after it means the fragment comes back to the
        // screen with a user logged in.
        main.pause().stop();
        login();
        main.restart().resume();
        // The name appears only after the reply arrives, so the test polls for it instead of
        // asserting at once.
        waitFor("the card", () -> "张三".equals(text(v, R.id.tv_name)));
        assertEquals("500", text(v, R.id.tv_gold));
        assertEquals("1", text(v, R.id.tv_mygame));
        JsonObject info = server.state.userInfo(server.state.user("1"));
        // Each count on the card must equal the matching field of the server's user info. The view
        // is looked up by resource name.
        for (String[] count : new String[][] {{"mygift", "tv_mygift"}, {"mygoods", "tv_mygoods"}, {"myhd", "tv_myhd"},
                {"mymsg", "tv_mymsg"}}) {
            assertEquals(State.str(info, count[0]), text(v, a.getResources().getIdentifier(count[1], "id", a.getPackageName())));
        }
        // The badge check below means something only when the user has unread messages.
        assertFalse(State.str(info, "mymsg").equals("0"));
        assertEquals(View.VISIBLE, v.findViewById(R.id.tv_mymsg).getVisibility());
        assertEquals("已设置", text(v, R.id.tv_address));
        assertEquals("", text(v, R.id.tv_goods_pwd));
        assertEquals("已签到", text(v, R.id.tv_signin));
        assertEquals(View.GONE, v.findViewById(R.id.tv_login).getVisibility());
        assertEquals(R.drawable.shape_oval_avatar_login,
                shadowOf(v.findViewById(R.id.tv_avast_oval).getBackground()).getCreatedFromResId());
        // Once logged in, each row opens its own screen.
        for (int i = 0; i < ROWS.length; i++) {
            v.findViewById(ROWS[i]).performClick();
            nextStarted(a, SCREENS[i].asSubclass(Activity.class));
        }
        v.findViewById(R.id.rl_login).performClick();
        nextStarted(a, AccountDetailActivity.class);
        v.findViewById(R.id.v_right).performClick();
        nextStarted(a, SettingsActivity.class);
    }

    @Test
    public void avatarIsCroppedCheckedUploadedAndShown() throws Exception {
        // Set before the screens are built, so the avatar flow runs with external storage reported
        // as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        login();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = main.get();
        click(a, R.id.menu03);
        View v = assistant(a).getView();
        waitFor("the card", () -> "张三".equals(text(v, R.id.tv_name)));
        // The old avatar URL, to show that the upload changed it.
        String before = State.str(server.state.user("1"), "avatar");

        v.findViewById(R.id.rl_avatar).performClick();
        click(latestDialog(), R.id.tv_camera);
        // The camera request must name an output Uri, and the crop request must then work on that
        // same Uri.
        Intent camera = shadowOf(a).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera's result carries no data, so the screen goes on to crop the output Uri it
        // chose.
        answer(main, camera, new Intent());
        Intent crop = shadowOf(a).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(shot, crop.getData());
        // Random opaque pixels barely compress, giving an image that must be refused as too large.
        // Seed 1 keeps the image the same on every run.
        int[] pixels = new Random(1).ints(400 * 400).map(c -> c | 0xff000000).toArray();
        Bitmap noise = Bitmap.createBitmap(pixels, 400, 400, Bitmap.Config.ARGB_8888);
        answer(main, crop, new Intent().putExtra("data", noise));
        assertEquals("图片过大!", ShadowToast.getTextOfLatestToast());

        v.findViewById(R.id.rl_avatar).performClick();
        click(latestDialog(), R.id.tv_local);
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picture = Uri.parse("file:///sdcard/DCIM/1.png");
        answer(main, pick, new Intent().setData(picture));
        crop = shadowOf(a).getNextStartedActivity();
        assertEquals(picture, crop.getData());
        // A 100x100 single-color image, small enough to be accepted and uploaded.
        Bitmap small = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        small.eraseColor(0xff3366cc);
        answer(main, crop, new Intent().putExtra("data", small));
        waitFor("the upload", () -> "上传头像成功!".equals(ShadowToast.getTextOfLatestToast()));
        String url = State.str(server.state.user("1"), "avatar");
        // The new URL must have the upload path's shape and differ from the old one.
        assertTrue(url, url.matches("http://i[35]\\.upload-host\\.example/upload/\\d+\\.png") && !url.equals(before));
        ImageView avatar = v.findViewById(R.id.riv_avatar);
        // A width of 100 shows the view is displaying the cropped bitmap and not the old avatar.
        waitFor("the new avatar shown", () -> avatar.getDrawable() != null && avatar.getDrawable().getIntrinsicWidth() == 100);
        // After the simulated restart, User must read the new avatar back from storage.
        newProcess();
        assertEquals("still remembered", url, User.getInstance().getAvatar());
        // the crop's result sends the upload itself, with no later request to carry it
        assistant(a).onActivityResult(MyAssistantFragment.IMAGE_CAPTURE_CROP, Activity.RESULT_OK,
                new Intent().putExtra("data", small));
        // The server's upload paths end in a number, and this second upload must end in 2.
        waitFor("the second upload", () -> State.str(server.state.user("1"), "avatar").endsWith("/upload/2.png"));
    }

    @Test
    public void loginRefusesEmptyAndWrongAndLogsInRemembered() throws Exception {
        // A settings screen is kept paused behind, so resuming it later shows whether it noticed
        // the login.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings.pause();
        LoginActivity login = start(LoginActivity.class);
        // Empty fields are refused on the device, so the toast is already there without waiting.
        click(login, R.id.v_login);
        assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
        type(login, R.id.edt_username, "zhangsan");
        click(login, R.id.v_login);
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        type(login, R.id.edt_userpwd, "wrong");
        // send clears the last toast first, so waitToast cannot be satisfied by an earlier one.
        send(login, R.id.v_login);
        waitToast("用户名或密码错误");
        assertFalse(User.getInstance().isLogin());
        type(login, R.id.edt_userpwd, "123456");
        send(login, R.id.v_login);
        waitToast("登录成功");
        assertTrue(login.isFinishing());
        assertEquals("1", User.getInstance().getUid());
        settings.resume();
        idle();
        assertEquals(View.VISIBLE, settings.get().findViewById(R.id.tv_logout).getVisibility());
        // The remember box is left as it is here, and the login must survive the simulated
        // restart.
        newProcess();
        assertTrue("remembered", User.getInstance().isLogin());
        assertEquals("张三", User.getInstance().getNickname());

        // Second round: with the remember box unchecked, the login holds in memory but not across
        // a restart.
        User.logout(login);
        login = start(LoginActivity.class);
        ((android.widget.CheckBox) login.findViewById(R.id.remember_checkbox)).setChecked(false);
        type(login, R.id.edt_username, "lisi");
        type(login, R.id.edt_userpwd, "654321");
        send(login, R.id.v_login);
        waitToast("登录成功");
        newProcess();
        assertFalse("not remembered", User.getInstance().isLogin());

    }

    @Test
    public void qqLoginSendsTheQqIdentity() throws Exception {
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = c.get();
        // With no QQ account set in ShareSDK, authorization fails.
        send(login, R.id.v_qq_login);
        waitToast("授权失败");
        // A QQ identity is set for this test and cleared in finally, so other tests see none.
        ShareSDK.setAccount("QQ", "QQOPENID42", "小明", "token42");
        try {
            click(login, R.id.v_qq_login);
            // A new QQ user is sent on to bind a phone. By then the server holds a user with that
            // openid and the QQ nickname.
            waitFor("the binding screen", () -> shadowOf(login).peekNextStartedActivity() != null);
            Intent bind = nextStarted(login, PhoneVerificationActivity.class);
            assertEquals(PhoneVerificationActivity.BIND_PHONE, bind.getIntExtra("type", 0));
            JsonObject user = server.state.find("users", "qq_openid", "QQOPENID42");
            assertEquals("小明", State.str(user, "nickname"));
            // The login screen is stopped while binding runs, then resumed to check that it closed
            // itself.
            c.pause().stop();
            PhoneVerificationActivity p = start(PhoneVerificationActivity.class, bind);
            bindPhone(p, "13911112222");
            assertEquals("小明", User.getInstance().getNickname());
            assertEquals(State.str(user, "uid"), User.getInstance().getUid());
            c.restart().resume();
            assertTrue(login.isFinishing());
        } finally {
            ShareSDK.setAccount("QQ", null, null, null);
        }
    }

    @Test
    public void registerRefusesATakenNameAndVerifiesThePhone() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.register_txt);
        // The register screen is built from the intent the login screen started, so it gets
        // whatever extras that intent carries.
        ActivityController<RegisterActivity> c = Robolectric.buildActivity(RegisterActivity.class,
                nextStarted(login, RegisterActivity.class)).setup();
        RegisterActivity r = c.get();
        // This name is already taken on the server, so registering is refused.
        type(r, R.id.edt_username, "zhangsan");
        type(r, R.id.edt_userpwd, "pw1234");
        type(r, R.id.edt_phone, "13955556666");
        send(r, R.id.v_register);
        waitToast("该用户名已被注册");
        type(r, R.id.edt_username, "zhaoliu");
        // Only the name changes; the password and phone typed above stay.
        click(r, R.id.v_register);
        waitFor("the verification screen", () -> shadowOf(r).peekNextStartedActivity() != null);
        Intent verify = nextStarted(r, PhoneVerificationActivity.class);
        assertEquals(PhoneVerificationActivity.CHECK_PHONE, verify.getIntExtra("type", 0));
        c.pause().stop();
        PhoneVerificationActivity p = start(PhoneVerificationActivity.class, verify);
        // The phone typed on the register screen is carried over into the verification screen.
        assertEquals("13955556666", ((TextView) p.findViewById(R.id.edt_phone)).getText().toString());
        // null keeps the phone that is already filled in.
        bindPhone(p, null);
        assertEquals("zhaoliu", User.getInstance().getUsername());
        c.restart().resume();
        assertTrue(r.isFinishing());
    }

    @Test
    public void phoneBindingChecksLengthsCodeAndCountsDown() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        // This user has no phone, so login leads to the binding screen first.
        type(login, R.id.edt_username, "wangwu");
        type(login, R.id.edt_userpwd, "abc123");
        click(login, R.id.v_login);
        waitFor("the binding screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals("请先绑定手机号", ShadowToast.getTextOfLatestToast());
        Intent bind = nextStarted(login, PhoneVerificationActivity.class);
        assertEquals(PhoneVerificationActivity.BIND_PHONE, bind.getIntExtra("type", 0));
        PhoneVerificationActivity p = start(PhoneVerificationActivity.class, bind);
        TextView get = p.findViewById(R.id.tv_get_check_code);
        // Seven digits are refused before any request is sent, so no code is recorded for that
        // number.
        type(p, R.id.edt_phone, "1390000");
        click(p, R.id.tv_get_check_code);
        assertEquals("手机号码位数不正确", ShadowToast.getTextOfLatestToast());
        assertNull(server.state.lastCode("1390000"));
        type(p, R.id.edt_phone, "13900000003");
        send(p, R.id.tv_get_check_code);
        waitToast("验证码已发送");
        // The button cannot be pressed while the countdown runs. The pattern accepts any text from
        // 100 to 119, covering the first ticks.
        assertFalse(get.isClickable());
        waitFor("the countdown", () -> get.getText().toString().matches("1[01]\\d"));
        String code = server.state.lastCode("13900000003");
        // Three digits fail the length check on the device.
        type(p, R.id.edt_check_code, "123");
        click(p, R.id.v_complete);
        assertEquals("验证码位数不对", ShadowToast.getTextOfLatestToast());
        // A six-digit code that surely differs from the one sent, so the server rejects it.
        type(p, R.id.edt_check_code, code.equals("000000") ? "111111" : "000000");
        send(p, R.id.v_complete);
        waitToast("验证码错误");
        assertFalse(User.getInstance().isLogin());
        // The correct code logs in user 3 and stores the phone on that user.
        type(p, R.id.edt_check_code, code);
        click(p, R.id.v_complete);
        waitFor("the login", () -> User.getInstance().isLogin());
        assertEquals("3", User.getInstance().getUid());
        assertEquals("13900000003", State.str(server.state.user("3"), "phone"));
        assertTrue(p.isFinishing());
    }

    /** Gets a code for the phone (or the one filled in), types it from the outbox and completes. */
    private void bindPhone(PhoneVerificationActivity p, String phone) throws Exception {
        if (phone != null) {
            type(p, R.id.edt_phone, phone);
        }
        // Read back from the field, so a phone that was filled in earlier works too.
        String number = ((TextView) p.findViewById(R.id.edt_phone)).getText().toString();
        click(p, R.id.tv_get_check_code);
        // Waits until the server records a code for that number, then types it in.
        waitFor("the code", () -> server.state.lastCode(number) != null);
        type(p, R.id.edt_check_code, server.state.lastCode(number));
        click(p, R.id.v_complete);
        waitFor("the login", () -> User.getInstance().isLogin());
        assertTrue(p.isFinishing());
    }

    /**
     * Finds the fragment by type among the attached ones, and fails the test if none is there.
     */
    private MyAssistantFragment assistant(MainActivity a) {
        for (android.support.v4.app.Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyAssistantFragment) {
                return (MyAssistantFragment) f;
            }
        }
        throw new AssertionError("no MyAssistantFragment");
    }


    /** Clicks a view that sends a request, with no toast left from before. */
    private void send(Activity a, int id) {
        ShadowToast.reset();
        click(a, id);
    }

    private void waitToast(String text) throws Exception {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The system's part around a screen opened for a result: pause and stop, then the result and resume. */
    private void answer(ActivityController<MainActivity> main, Intent request, Intent result) {
        // restart() before the result and resume() after it follow the order an activity goes
        // through when a screen it started returns.
        main.pause().stop().restart();
        shadowOf(main.get()).receiveResult(request, Activity.RESULT_OK, result);
        main.resume();
        idle();
    }

    /** What a new process starts with: no user in memory, so User reads the preferences. */
    private static void newProcess() throws Exception {
        // Uses reflection to reset private state: the instance's isLogin flag becomes false and
        // the static mBean is cleared, while the singleton object itself stays in place.
        Field user = User.class.getDeclaredField("mInstance");
        Field isLogin = User.class.getDeclaredField("isLogin");
        user.setAccessible(true);
        isLogin.setAccessible(true);
        isLogin.set(user.get(null), false);
        User.mBean = null;
    }
}
