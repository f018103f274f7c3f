/*
 * Shows one prize's details and is the entry point to exchanging it. onCreate reads the prize id
 * from the launching intent, initViews posts a detail request tagged 0, and onResponse fills the
 * image, name, remaining count and price once the response reports success. The progress bar shown
 * in onCreate stays up until allRequestFinished hides it. The parsed info is kept in a field so
 * the exchange button can check stock and pass the prize's id, name, price and gc_parentid on to
 * PrizeExchangeAcitivity.
 */
package com.android.yuu1.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.yuu1.R;
import com.android.yuu1.model.PrizeDetailBean;
import com.android.yuu1.model.User;
import com.android.yuu1.util.L;
import com.android.yuu1.util.New;
import com.android.yuu1.util.T;
import com.android.yuu1.util.ViewHelper;
import com.lidroid.xutils.http.RequestParams;

import java.util.Map;

/**
 * <p>
 * 奖品详情
 * </p>
 */

public class PrizeDetailActivity extends AsyncActivity implements View.OnClickListener {

    private String id;
    private RequestParams params;

    private ImageView pic_content;
    private TextView tv_pd_title;
    private TextView tv_prize_leacount;
    private TextView tv_pd_account;
    private TextView btn_pd_exchange;

    /**
     * Stays null until a successful detail response arrives; onClick reads it to decide whether an
     * exchange can start.
     */
    private PrizeDetailBean.PrizeDetailInfo info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_prize_details);

        // The id has to be read before initViews runs, because initViews sends it as the request's
        // id parameter.
        this.id = getIntent().getStringExtra("id");

        L.e("================================ id >>>>> " + id);

        setTitle("奖品详情");
        setLeft(R.drawable.slt_ic_back);
        initViews();

        showPbar();
    }

    @Override
    public void onLeftClick(View v) {
        super.onLeftClick(v);
        onBackPressed();
    }

    /**
     * 初始化界面控件
     */
    private void initViews() {
        pic_content = (ImageView) findViewById(R.id.pic_content);

        tv_pd_title = (TextView) findViewById(R.id.tv_pd_title);
        tv_prize_leacount = (TextView) findViewById(R.id.tv_prize_leacount);
        tv_pd_account = (TextView) findViewById(R.id.tv_pd_account);

        btn_pd_exchange = (TextView) findViewById(R.id.btn_pd_exchange);
        btn_pd_exchange.setOnClickListener(this);

        params = new RequestParams();
        params.addBodyParameter("op", "detail");
        params.addBodyParameter("id", id);
        // Tag 0 is the value onResponse switches on; the request goes out at once, and the
        // progress bar shown after it is hidden in allRequestFinished.
        addRequestPost("http://app.prizeshop.example/index.php?tp=goods", params, 0, false).request();
    }

    @Override
    public void onResponse(IAsync.ResponseData data) {
        super.onResponse(data);

        int tag = data.getTag();

        switch (tag) {
            case 0:
                L.e("content is  >>>>> : " + data.getContent());
                PrizeDetailBean prizeDetailBean = New.parse(data.getContent(), PrizeDetailBean.class);
                // The text views are only made visible on success, so a failed response leaves
                // info null and the views untouched.
                if (prizeDetailBean.isSuccess()) {
                    info = prizeDetailBean.getInfo();
                    ViewHelper.display(pic_content, info.getApp_pic());
                    tv_pd_title.setText(info.getName());
                    tv_pd_title.setVisibility(View.VISIBLE);
                    tv_prize_leacount.setText("剩余： " + info.getLeacount());
                    tv_prize_leacount.setVisibility(View.VISIBLE);
                    tv_pd_account.setText(info.getAccount());
                    tv_pd_account.setVisibility(View.VISIBLE);
                }
            default:
                break;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void allRequestFinished(Map<Object, IAsync.ResponseData> requestData) {
        super.allRequestFinished(requestData);
        hidePbar();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_pd_exchange:
                if (User.getInstance().isLogin()) {
                    // While info is still null this stock check is skipped and the else branch
                    // starts nothing; a leacount of "0" or below stops the exchange with a toast.
                    if (info != null && Integer.valueOf(info.getLeacount()) <= 0) {
                        T.toast("奖品已经兑换完了！");
                    } else {
                        Intent intent = new Intent();
                        if (info != null) {
                            intent.putExtra("id", info.getId());
                            intent.putExtra("goods_name", info.getName());
                            intent.putExtra("goods_gold", info.getAccount());
                            // PrizeExchangeAcitivity reads these four extras under the same keys,
                            // and a gc_parentid of 1 makes it treat the prize as a recharge item.
                            intent.putExtra("gc_parentid", info.getGc_parentid());

                            intent.setClass(this, PrizeExchangeAcitivity.class);
                            startActivity(intent);
                        }
                    }
                } else {
                    T.toast("登录后才能兑奖哦！");
                }
                break;
        }
    }
}
