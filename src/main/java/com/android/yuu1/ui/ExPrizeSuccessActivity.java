/*
 * Confirms a completed prize exchange by showing the name from the "goods_name" extra. It marks
 * the prize center for a reload and offers a link to the user's exchange records.
 */
package com.android.yuu1.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.yuu1.R;

public class ExPrizeSuccessActivity extends AsyncActivity implements View.OnClickListener {
    private TextView tv_my_exchange;
    private TextView tv_prize_name;
    private String good_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_exprize_success);
        setTitle("我的兑奖");
        setLeft(R.drawable.slt_ic_back);
        initViews();
        // Makes ExPrizeCenterFragment request both lists again on its next onResume, so the
        // remaining counts reflect this exchange.
        ExPrizeCenterFragment.isRefresh = true;
    }

    private void initViews() {
        good_name = getIntent().getStringExtra("goods_name");
        tv_my_exchange = (TextView) findViewById(R.id.tv_my_exchange);
        tv_prize_name = (TextView) findViewById(R.id.tv_prize_name);
        tv_prize_name.setText(good_name);
        tv_my_exchange.setOnClickListener(this);
    }

    @Override
    public void onLeftClick(View v) {
        super.onLeftClick(v);
        onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_my_exchange:
                startActivity(new Intent(this, MyExpiryActivity.class));
                // Finishing after starting the records screen means Back from there skips this
                // confirmation.
                finish();
                break;

            default:
                break;
        }
    }
}
