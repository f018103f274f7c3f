/*
 * Collects the details needed to exchange one prize and submits the exchange. onCreate first sends
 * the user to ExchangePwdActivity and closes if no exchange password is set; otherwise it reads
 * the prize extras, chooses between the recharge form (QQ field) and the delivery form (name,
 * province, city, address), and requests the saved profile to prefill the fields. Every text
 * change re-runs the matching checks, which enable the submit button and colour the progress
 * slides. Responses are told apart by tag: 0 is the exchange submission, 1 the profile, 2 saving
 * the address as default. Every path after a successful exchange ends in commitSuccess, which
 * deducts the price from the cached balance, saves the user and opens the success screen.
 */
package com.android.yuu1.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.yuu1.R;
import com.android.yuu1.model.BaseBean;
import com.android.yuu1.model.User;
import com.android.yuu1.model.UserExchangeBean;
import com.android.yuu1.util.Cache;
import com.android.yuu1.util.DialogHelper;
import com.android.yuu1.util.New;
import com.android.yuu1.util.T;
import com.lidroid.xutils.http.RequestParams;

/**
 * 兑换奖品
 */
public class PrizeExchangeAcitivity extends AsyncActivity implements TextWatcher, View.OnFocusChangeListener, View.OnClickListener {

    private String id;
    private String goods_name;
    private String goods_gold;
    /**
     * Read with a default of 0, so a missing extra means a delivery prize.
     */
    private int gc_parentid;

    /**
     * Decides which form rows are shown, which checks run on text changes and which fields are
     * submitted; it is true only when gc_parentid equals 1.
     */
    private boolean isExchangeVm = false;   //标记是否兑换充值类商品

    /**
     * Holds the real phone from the profile response, while the field itself shows the
     * T.encryptPhone form of it; submitInfo uses this pair to detect an unchanged phone.
     */
    private String defaultPhone; //我的手机号

    private RequestParams params;
    /**
     * Only created when the default-address prompt is shown, so commitSuccess checks it for null
     * before dismissing.
     */
    private DialogHelper.ThreeButtonDialog dialog;

    private LinearLayout ll_prize_rname;
    private LinearLayout ll_prize_province;
    private LinearLayout ll_prize_city;
    private LinearLayout ll_prize_address;
    private LinearLayout ll_prize_qq;

    private TextView top_slide;
    private TextView center_slide;
    private TextView expwd_head;
    private TextView bottom_slide;

    private TextView tv_prize_name;
    private TextView tv_prize_gold;
    private TextView tv_user_gold;

    private EditText et_user_rname;
    private EditText et_user_province;
    private EditText et_user_city;
    private EditText et_user_address;
    private EditText et_user_phone;
    private EditText et_user_qq;
    private EditText et_user_expwd;

    private TextView submit_exchange_info;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_commit_info);

        // When checkExPwd fails the activity is already finishing, so the views are never looked
        // up or filled.
        if (checkExPwd()) {
            this.id = getIntent().getStringExtra("id");
            this.goods_name = getIntent().getStringExtra("goods_name");
            this.goods_gold = getIntent().getStringExtra("goods_gold");
            this.gc_parentid = getIntent().getIntExtra("gc_parentid", 0);

            if (gc_parentid == 1) {
                isExchangeVm = true;
            }

            setTitle("兑换奖品");
            setLeft(R.drawable.slt_ic_back);

            initViews();
            initData();
        }
    }

    @Override
    public void onLeftClick(View v) {
        super.onLeftClick(v);
        onBackPressed();
    }

    /**
     * 检查兑奖密码状态
     *
     * @return
     */
    private boolean checkExPwd() {
        // An empty stored exchange password means the user has never set one, and this screen
        // cannot submit without it.
        if (TextUtils.isEmpty(User.getInstance().getGoods_pwd())) {
            T.toast("请先设置您的兑奖密码！");
            Intent intent = new Intent();
            intent.setClass(this, ExchangePwdActivity.class);
            startActivity(intent);
            finish();
            return false;
        }
        return true;
    }

    /**
     * 初始化界面控件
     */
    private void initViews() {

        ll_prize_rname = find(R.id.ll_prize_rname);
        ll_prize_province = find(R.id.ll_prize_province);
        ll_prize_city = find(R.id.ll_prize_city);
        ll_prize_address = find(R.id.ll_prize_address);
        ll_prize_qq = find(R.id.ll_prize_qq);

        // Recharge prizes need only phone, QQ and password, so the address rows are hidden;
        // delivery prizes show the address rows and hide QQ.
        if (isExchangeVm) {
            ll_prize_rname.setVisibility(View.GONE);
            ll_prize_province.setVisibility(View.GONE);
            ll_prize_city.setVisibility(View.GONE);
            ll_prize_address.setVisibility(View.GONE);
            ll_prize_qq.setVisibility(View.VISIBLE);
        } else {
            ll_prize_rname.setVisibility(View.VISIBLE);
            ll_prize_province.setVisibility(View.VISIBLE);
            ll_prize_city.setVisibility(View.VISIBLE);
            ll_prize_address.setVisibility(View.VISIBLE);
            ll_prize_qq.setVisibility(View.GONE);
        }

        tv_prize_name = (TextView) findViewById(R.id.tv_prize_name);
        tv_prize_gold = (TextView) findViewById(R.id.tv_prize_gold);
        tv_user_gold = (TextView) findViewById(R.id.tv_user_gold);

        top_slide = (TextView) findViewById(R.id.top_slide);
        center_slide = (TextView) findViewById(R.id.center_slide);
        expwd_head = (TextView) findViewById(R.id.expwd_head);
        bottom_slide = (TextView) findViewById(R.id.bottom_slide);

        et_user_rname = (EditText) findViewById(R.id.et_user_rname);
        et_user_province = (EditText) findViewById(R.id.et_user_province);
        et_user_city = (EditText) findViewById(R.id.et_user_city);
        et_user_address = (EditText) findViewById(R.id.et_user_address);
        et_user_phone = (EditText) findViewById(R.id.et_user_phone);
        et_user_qq = (EditText) findViewById(R.id.et_user_qq);
        et_user_expwd = (EditText) findViewById(R.id.et_user_expwd);

        // Every field shares this activity as watcher, so any edit re-evaluates the whole form;
        // only the password field reacts to focus in onFocusChange.
        et_user_rname.addTextChangedListener(this);
        et_user_rname.setOnFocusChangeListener(this);
        et_user_province.addTextChangedListener(this);
        et_user_province.setOnFocusChangeListener(this);
        et_user_city.addTextChangedListener(this);
        et_user_city.setOnFocusChangeListener(this);
        et_user_address.addTextChangedListener(this);
        et_user_address.setOnFocusChangeListener(this);
        et_user_phone.addTextChangedListener(this);
        et_user_phone.setOnFocusChangeListener(this);
        et_user_qq.addTextChangedListener(this);
        et_user_qq.setOnFocusChangeListener(this);
        et_user_expwd.addTextChangedListener(this);
        et_user_expwd.setOnFocusChangeListener(this);

        submit_exchange_info = (TextView) findViewById(R.id.submit_exchange_info);
        submit_exchange_info.setOnClickListener(this);

    }

    /**
     * 初始化数据
     */
    private void initData() {
        tv_prize_name.setText(goods_name);
        tv_prize_gold.setText(goods_gold);
        tv_user_gold.setText(User.getInstance().getAccount() + "");
        // With a balance of 500 and a goods_gold of "800" the user is warned here, and the submit
        // checks stay false because they also need the balance to be at least 800.
        if (User.getInstance().getAccount() < Integer.valueOf(goods_gold)) {
            T.toast("您的U币账户余额不足，快去赚取U币吧！");
            top_slide.setBackgroundResource(R.drawable.ic_top_gray_slide);
        }

        params = new RequestParams();
        params.addBodyParameter("op", "get_profile");
        params.addBodyParameter("uid", User.getInstance().getUid());
        // Tag 1 routes the profile response to the branch that prefills the fields.
        addRequestPost("http://app.prizeshop.example/index.php?tp=goods", params, Integer.valueOf(1)).request();
    }

    /**
     * 检查非虚拟充值类商品信息
     */
    private void checkNoVMAllInfo() {
        // Every delivery field plus phone and password must be non-empty and the balance must
        // cover the price before the button turns red and clickable; any miss greys it out again.
        if (verifyString(et_user_rname.getText().toString()) && verifyString(et_user_province.getText().toString())
                && verifyString(et_user_city.getText().toString()) && verifyString(et_user_address.getText().toString())
                && verifyString(et_user_phone.getText().toString()) && verifyString(et_user_expwd.getText().toString())
                && User.getInstance().getAccount() >= Integer.valueOf(goods_gold)) {
            submit_exchange_info.setEnabled(true);
            submit_exchange_info.setClickable(true);
            submit_exchange_info.setBackgroundResource(R.drawable.slt_btn_holo_red);
        } else {
            submit_exchange_info.setEnabled(false);
            submit_exchange_info.setClickable(false);
            submit_exchange_info.setBackgroundResource(R.color.btn_gray_pressed);
        }

    }

    /**
     * 检查虚拟充值类商品信息
     */
    private void checkVMAllInfo() {
        // The recharge version needs only QQ, password and enough balance; the phone is not part
        // of this check.
        if (verifyString(et_user_qq.getText().toString())
                && verifyString(et_user_expwd.getText().toString()) && User.getInstance().getAccount() >= Integer.valueOf(goods_gold)) {
            submit_exchange_info.setEnabled(true);
            submit_exchange_info.setClickable(true);
            submit_exchange_info.setBackgroundResource(R.drawable.slt_btn_holo_red);
        } else {
            submit_exchange_info.setEnabled(false);
            submit_exchange_info.setClickable(false);
            submit_exchange_info.setBackgroundResource(R.color.btn_gray_pressed);
        }
    }

    /**
     * 检查非虚拟充值类商品用户基本信息
     */
    private void checkNoVMUserInfo() {
        if (verifyString(et_user_rname.getText().toString()) && verifyString(et_user_province.getText().toString())
                && verifyString(et_user_city.getText().toString()) && verifyString(et_user_address.getText().toString())
                && verifyString(et_user_phone.getText().toString())) {
            // The slide is set red only when its current background is not equal to a fresh copy
            // of the red drawable, and reset to gray as soon as any basic field is empty.
            if (!center_slide.getBackground().equals(getResources().getDrawable(R.drawable.ic_red_line_slide))) {
                center_slide.setBackgroundResource(R.drawable.ic_red_line_slide);
            }
        } else {
            center_slide.setBackgroundResource(R.drawable.ic_gray_line_slide);
        }
    }

    /**
     * 检查虚拟充值类商品用户基本信息
     */
    private void checkVMUserInfo() {
        if (verifyString(et_user_phone.getText().toString())
                && verifyString(et_user_qq.getText().toString())) {
            if (!center_slide.getBackground().equals(getResources().getDrawable(R.drawable.ic_red_line_slide))) {
                center_slide.setBackgroundResource(R.drawable.ic_red_line_slide);
            }
        } else {
            center_slide.setBackgroundResource(R.drawable.ic_gray_line_slide);
        }
    }

    /**
     * 判断字符串是否为空
     *
     * @param s
     * @return
     */
    private boolean verifyString(String s) {
        // Whitespace counts as content, so a field holding only spaces passes.
        return s != null && !s.equals("");
    }

    /**
     * 提交兑奖信息
     */
    private void submitInfo() {

        params = new RequestParams();
        params.addBodyParameter("op", "tijiao");
        params.addBodyParameter("id", id);
        params.addBodyParameter("uid", User.getInstance().getUid());

        // If the field still shows exactly the T.encryptPhone form of the stored phone, the user
        // has not edited it and the real number is sent; any other text has to pass T.matchesPhone
        // or the submit stops with a toast and sends nothing.
        if (!TextUtils.isEmpty(defaultPhone)
                && T.encryptPhone(defaultPhone).equals(et_user_phone.getText().toString())) {
            params.addBodyParameter("tel", defaultPhone);
        } else {
            if (!T.matchesPhone(et_user_phone.getText().toString())) {
                T.toast("请输入正确的手机号码");
                return;
            } else {
                params.addBodyParameter("tel", et_user_phone.getText().toString());
            }
        }

        // The payload mirrors the visible form: address fields for delivery prizes, QQ for
        // recharge prizes.
        if (!isExchangeVm) {
            params.addBodyParameter("rname", et_user_rname.getText().toString());
            params.addBodyParameter("province", et_user_province.getText().toString());
            params.addBodyParameter("city", et_user_city.getText().toString());
            params.addBodyParameter("address", et_user_address.getText().toString());
        } else {
            params.addBodyParameter("qq", et_user_qq.getText().toString());
        }

        params.addBodyParameter("pwd", et_user_expwd.getText().toString());

        // Tag 0 sends the result to the branch that decides between the default-address prompt and
        // commitSuccess.
        addRequestPost(Cache.getRequestModel("http://app.prizeshop.example/index.php?tp=goods", params), params, Integer.valueOf(0), false, true).request();
    }

    /**
     * 提交收货信息
     */
    private void commitReceipt() {
        // Saves the entered address as the user's default; it is called only from the dialog's
        // first button.
        params = new RequestParams();
        params.addBodyParameter("op", "myadderss");
        params.addBodyParameter("uid", User.getInstance().getUid());
        params.addBodyParameter("rname", et_user_rname.getText().toString());
        params.addBodyParameter("province", et_user_province.getText().toString());
        params.addBodyParameter("city", et_user_city.getText().toString());
        params.addBodyParameter("address", et_user_address.getText().toString());

        // Tag 2 routes the reply to the branch that updates the cached address and then finishes
        // through commitSuccess.
        addRequestPost("http://app.prizeshop.example/index.php?tp=userinfo", params, Integer.valueOf(2), false).request();
    }

    /**
     * 兑换成功操作
     */
    private void commitSuccess() {
        if (dialog != null) {
            dialog.dismiss();
        }

        // The deduction is done locally from the price string, e.g. 1200 minus "800" leaves 800,
        // and User.putUserBean is called after it.
        User.mBean.getInfo().setAccount(User.mBean.getInfo().getAccount() - Integer.valueOf(goods_gold));
        User.putUserBean();

        Intent intent = new Intent();
        intent.putExtra("goods_name", goods_name);
        intent.setClass(this, ExPrizeSuccessActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onResponse(IAsync.ResponseData data) {
        super.onResponse(data);

        int tag = (Integer) data.getTag();

        switch (tag) {
            case 0:
                BaseBean baseBean = New.parse(data.getContent(), BaseBean.class);
                if (baseBean.isSuccess()) {
                    if (!isExchangeVm) {
                        // The prompt appears only when the cached user has no province, city,
                        // address or real name at all; if any one is set the exchange completes
                        // straight away.
                        if (TextUtils.isEmpty(User.getInstance().getProvince())
                                && TextUtils.isEmpty(User.getInstance().getCity())
                                && TextUtils.isEmpty(User.getInstance().getAddress())
                                && TextUtils.isEmpty(User.getInstance().getRname())) {
                            dialog = new DialogHelper.ThreeButtonDialog(this, "友情提示", "确认", "取消");
                            dialog.setMessage("是否将当前地址信息设为默认地址信息").show();
                            dialog.setOnButtonClickListener(new DialogHelper.ThreeButtonDialog.OnButtonClickListener() {
                                @Override
                                public void onClick(View v, int position) {
                                    // Button position 0 ("确认") saves the address first and
                                    // completes the exchange in the tag 2 response; any other
                                    // button completes the exchange without saving.
                                    if (position == 0) {
                                        commitReceipt();
                                    } else {
                                        commitSuccess();
                                    }
                                }
                            });

                        } else {
                            commitSuccess();
                        }
                    } else {
                        commitSuccess();
                    }

                } else {
                    // On failure the server message is shown if present, and the form stays open
                    // so the user can correct it and submit again.
                    if (baseBean != null && baseBean.getMsg() != null) {
                        T.toast(baseBean.getMsg());
                    }
                }
                break;
            case 1:
                UserExchangeBean userExchangeBean = New.parse(data.getContent(), UserExchangeBean.class);
                if (userExchangeBean.isSuccess()) {
                    UserExchangeBean.UserExchangeInfo info = userExchangeBean.getInfo();
                    et_user_rname.setText(info.getUsername());
                    et_user_province.setText(info.getProvince());
                    et_user_city.setText(info.getCity());
                    et_user_address.setText(info.getAddress());


                    // defaultPhone is only replaced by a non-empty number, so an empty tel leaves
                    // it unset and submitInfo validates whatever the user types.
                    if (!TextUtils.isEmpty(info.getTel())) {
                        defaultPhone = info.getTel();
                    }

                    // Setting these texts fires onTextChanged, so the submit button and slides
                    // update for the prefilled values without any typing.
                    et_user_phone.setText(T.encryptPhone(info.getTel()));
                    et_user_qq.setText(info.getQq());
                }
                break;

            case 2:
                // The cached address is updated only on success, but commitSuccess runs either
                // way, so a failed save never blocks the already completed exchange; its
                // User.putUserBean call comes after these setters.
                BaseBean bean = New.parseInfo(data.getContent(), BaseBean.class);
                if (bean.isSuccess()) {
                    User.mBean.getInfo().setRname(et_user_rname.getText().toString());
                    User.mBean.getInfo().setProvince(et_user_province.getText().toString());
                    User.mBean.getInfo().setCity(et_user_city.getText().toString());
                    User.mBean.getInfo().setAddress(et_user_address.getText().toString());
                }
                commitSuccess();
                break;
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Both the submit-button check and the centre-slide check run on every keystroke, using
        // the set that matches the prize type.
        if (isExchangeVm) {
            checkVMAllInfo();
            checkVMUserInfo();
        } else {
            checkNoVMAllInfo();
            checkNoVMUserInfo();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only the password field changes the head circle and bottom slide; focus changes on other
        // fields fall through with no effect.
        switch (v.getId()) {
            case R.id.et_user_expwd:
                if (hasFocus) {
                    expwd_head.setBackgroundResource(R.drawable.ic_circle_red);
                    bottom_slide.setBackgroundResource(R.drawable.ic_bottom_red_slide);
                } else {
                    // Losing focus greys the indicators only when the password is empty; a typed
                    // password keeps them red.
                    if (!verifyString(et_user_expwd.getText().toString())) {
                        expwd_head.setBackgroundResource(R.drawable.ic_circle_gray);
                        bottom_slide.setBackgroundResource(R.drawable.ic_bottom_gray_slide);
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.submit_exchange_info:
                // The button is only clickable after the form check passes, yet submitInfo still
                // validates the phone format itself.
                submitInfo();
                break;

            default:
                break;
        }

    }

}
