/*
 * Handles two ways of logging in: a typed username and password, or a QQ authorization through
 * ShareSDK. Both send a login request to the same endpoint. The password path is tagged 1 and the
 * QQ path is tagged 2, so onResponse can tell them apart; either one, on success, stores the
 * UserBean via User.login and closes the screen. For QQ, the ShareSDK callbacks are forwarded
 * through UIHandler into handleMessage, which copies the nickname, openid and token into fields.
 * It then posts what=0 to myhanHandler, which sends the request. LoginHandler must run in onCreate
 * so that myhanHandler exists before any QQ click.
 */
package com.android.yuu1.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.tencent.qq.QQ;

import com.android.yuu1.App;
import com.android.yuu1.R;
import com.android.yuu1.model.User;
import com.android.yuu1.model.UserBean;
import com.android.yuu1.util.New;
import com.android.yuu1.util.SharedPreferencesHelper;
import com.android.yuu1.util.T;
import com.lidroid.xutils.http.RequestParams;

import java.util.HashMap;

/**
 * Serves as its own click listener, its own ShareSDK platform listener and its own
 * Handler.Callback for the messages UIHandler delivers back.
 */
public class LoginActivity extends AsyncActivity implements View.OnClickListener, PlatformActionListener, Handler.Callback  {

    private EditText edt_username;
    private EditText edt_userpwd;
    private TextView register_TextView;
    private View qqlogin_LinearLayout;
    private TextView v_login;

    private CheckBox remember_checkbox;

    /**
     * These three start empty, are filled by handleMessage after a successful authorization, and
     * are read by myhanHandler when it builds the QQ login request.
     */
    private String qq_nickname = "";
    private String qq_openid = "";
    private String qq_access_token = "";
    private String phonenumber;
    /**
     * Stays null until LoginHandler runs in onCreate; the QQ click path and handleMessage both
     * send to it.
     */
    private Handler myhanHandler;
    /**
     * Every assignment in this class sets it to 0 just before authorize(); handleMessage forwards
     * credentials only while it is 0.
     */
    private int login_point;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_login);
        // Must run before onClick creates any QQ platform object.
        ShareSDK.initSDK(this);
        setTitle("登录");
        setLeft(R.drawable.slt_ic_back);

        // Hands the application's shared request object to the base class before any
        // addRequestPost call uses it.
        setRequest(App.getInstance().getRequest());

        edt_username = (EditText) findViewById(R.id.edt_username);
        edt_userpwd = (EditText) findViewById(R.id.edt_userpwd);

        remember_checkbox = (CheckBox) findViewById(R.id.remember_checkbox);

        register_TextView = (TextView) findViewById(R.id.register_txt);
        v_login = (TextView) findViewById(R.id.v_login);
        qqlogin_LinearLayout = findViewById(R.id.v_qq_login);

        v_login.setOnClickListener(this);
        qqlogin_LinearLayout.setOnClickListener(this);

        register_TextView.setOnClickListener(this);
        register_TextView.setText(Html.fromHtml("<u>" + "注册新账号>>" + "</u>"));

        // Creates myhanHandler on the main thread.
        LoginHandler();
    }

    @Override
    public void onLeftClick(View v) {
        super.onLeftClick(v);
        onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.register_txt:
            startActivity(new Intent(this, RegisterActivity.class));
            break;
        case R.id.v_login:

            final String userName = edt_username.getText().toString();
            final String password = edt_userpwd.getText().toString();

            // Neither field is trimmed, so a value of only spaces passes these checks; a failed
            // check leaves the button enabled.
            if (TextUtils.isEmpty(userName)) {
                T.toast("用户名不能为空");
                break;
            }
            if (TextUtils.isEmpty(password)) {
                T.toast("密码不能为空");
                break;
            }

            // The button stays disabled until the tag 1 response re-enables it, which blocks
            // repeated submissions while the request is in flight.
            v_login.setEnabled(false);
            v_login.setText("正在登录中,请稍后");
            RequestParams params = new RequestParams();
            params.addBodyParameter("op", "login");
            params.addBodyParameter("username", userName);
            params.addBodyParameter("pwd", password);
            // Type "1" marks a password login; the QQ path sends type "2" and uses tag 2.
            params.addBodyParameter("type", "1");
            addRequestPost("http://api.example/index.php?tp=login", params, 1).request();

            break;
        case R.id.v_qq_login:
            QQ qq = new QQ(this);
            // An already valid platform is authorized directly. Otherwise showUser runs with SSO
            // enabled, and a what=2 message re-checks validity and calls authorize only if the
            // platform has become valid.
            if (qq.isValid()) {
                login_point = 0;
                qq.setPlatformActionListener(this);
                qq.authorize();

            } else {

                qq.setPlatformActionListener(this);
                qq.SSOSetting(true);
                qq.showUser(null);
                Message msg = new Message();
                msg.what = 2;
                myhanHandler.sendMessage(msg);

            }
            break;
        default:
            break;
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Closes this screen on return once a login has happened elsewhere, for example after
        // registering or binding a phone.
        if(User.getInstance().isLogin()){
            onBackPressed();
        }
    }

    @Override
    public void onResponse(IAsync.ResponseData data) {
        super.onResponse(data);
        int tag = data.getTag();
        switch (tag) {
        case 1:
            // The button is restored whether the login succeeded or failed.
            v_login.setEnabled(true);
            v_login.setText("登录");
            UserBean userBean = New.parse(data.getContent(), UserBean.class);
            // On failure the server message is shown; if the server asks for a bound phone,
            // PhoneVerificationActivity opens in BIND_PHONE mode and this screen stays behind it.
            if (userBean.isSuccess()) {

                User.login(this, userBean,data.getContent(),remember_checkbox.isChecked());
                onBackPressed();
                T.toast("登录成功");

            } else {
                T.toast(userBean.getMsg());

                if (userBean.needBoundPhone()) {
                    Intent intent = new Intent(this, PhoneVerificationActivity.class);
                    intent.putExtra("type", PhoneVerificationActivity.BIND_PHONE);
                    startActivity(intent);
                }
            }
            break;
        case 2:
            // Mirrors tag 1, but the QQ path never disabled the button and shows no success toast.
            UserBean userBean1 = New.parse(data.getContent(), UserBean.class);
            if (userBean1.isSuccess()) {
                User.login(this, userBean1,data.getContent(),remember_checkbox.isChecked());
                onBackPressed();

            } else {

                T.toast(userBean1.getMsg());

                if (userBean1.needBoundPhone()) {
                    Intent intent = new Intent(this, PhoneVerificationActivity.class);
                    intent.putExtra("type", PhoneVerificationActivity.BIND_PHONE);
                    startActivity(intent);
                }
               
            }
            break;
        default:
            break;
        }
    }

    /**
     * Builds the third-party login body. Source comes from the stored "channel" preference and
     * falls back to MainActivity.CHANNEL; the QQ path calls it as (openid, nickname, token, "2").
     */
    private RequestParams authorizeParams(String madkId, String nickname, String token, String type) {

        RequestParams params_Authorize = new RequestParams();
        params_Authorize.addBodyParameter("op", "login");
        params_Authorize.addBodyParameter("markId", madkId);
        params_Authorize.addBodyParameter("nickname", nickname);
        params_Authorize.addBodyParameter("token", token);
        params_Authorize.addBodyParameter("type", type); 

        SharedPreferencesHelper preference = new SharedPreferencesHelper();
        String source = preference.getString("channel", MainActivity.CHANNEL);
        params_Authorize.addBodyParameter("source", source);
        return params_Authorize;
    }

    public void LoginHandler() {
        // Bound to the looper of the thread that calls LoginHandler, which is the main thread
        // here. what 0 sends the QQ login request, tagged 2; what 2 repeats the validity check and
        // authorization.
        myhanHandler = new Handler() {

            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 0:
                    addRequestPost("http://api.example/index.php?tp=login", authorizeParams(qq_openid, qq_nickname, qq_access_token, "2"), 2)
                            .request();
                    break;
                case 2:

                    // 初始化视图分享平台 并授权
                    QQ qq_login = new QQ(LoginActivity.this);
                    if (qq_login.isValid()) {
                        login_point = 0;

                        qq_login.setPlatformActionListener(LoginActivity.this);
                        qq_login.authorize();
                    }
                    break;
                default:
                    break;
                }
            };
        };
    }

    @Override
    public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
        // The callback is repackaged as arg1 = 1 for success, arg2 = action and obj = platform,
        // then handed to UIHandler so that handleMessage processes it with this activity as the
        // callback.
        Message msg = new Message();
        msg.arg1 = 1;
        msg.arg2 = action;
        msg.obj = plat;
        UIHandler.sendMessage(msg, this);

    }

    @Override
    public void onCancel(Platform plat, int action) {
        Message msg = new Message();
        msg.arg1 = 3;
        msg.arg2 = action;
        msg.obj = plat;
        UIHandler.sendMessage(msg, this);

    }

    @Override
    public void onError(Platform plat, int action, Throwable t) {
        // Error is coded as arg1 = 2, and cancel as 3.
        t.printStackTrace();
        Message msg = new Message();
        msg.arg1 = 2;
        msg.arg2 = action;
        msg.obj = plat;
        UIHandler.sendMessage(msg, this);

    }

    @Override
    public boolean handleMessage(Message msg) {
        Platform plat = (Platform) msg.obj;
        // The action text is replaced for codes 1 to 3 and is toasted only for any other arg1.
        String text = T.actionToString(msg.arg2);
        switch (msg.arg1) {
        case 1: {
            // 成功
            if (login_point == 0) {
                // QQ
                qq_nickname = plat.getDb().getUserName();
                // The user name, user id and token come from the platform's stored database after
                // authorization; the what=0 message then triggers the tag 2 request.
                qq_openid = plat.getDb().getUserId();
                qq_access_token = plat.getDb().getToken();

                Message msg_qq = new Message();
                msg_qq.what = 0;
                myhanHandler.sendMessage(msg_qq);
            }
            text = "授权成功";
        }
            break;
        case 2: {
            // 失败
            text = "授权失败";
        }
            break;
        case 3: {
            // 取消
            text = "取消授权";
        }
            break;
        }

        T.toast(text);

        return false;
    }
}
