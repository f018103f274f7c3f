/*
 * Shows the exchange password result screen. The modify link is shown only when the screen is
 * opened with "isExPwd" set to true, and tapping it opens ExchangePwdActivity with "isEx" set to
 * true and closes this screen.
 */
package com.android.yuu1.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.yuu1.R;

public class ExPwdSuccessActivity extends AsyncActivity {
    private TextView tv_modify_expwd;
    private boolean isChangePwd = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_exchange_pwd_msg);
        setTitle("兑换密码");
        setLeft(R.drawable.slt_ic_back);
        tv_modify_expwd = (TextView) findViewById(R.id.tv_modify_expwd);
        // The extra defaults to false, so the link stays hidden (GONE) unless the caller sets it.
        isChangePwd = getIntent().getBooleanExtra("isExPwd", false);
        if (isChangePwd) {
            tv_modify_expwd.setVisibility(View.VISIBLE);
        } else {
            tv_modify_expwd.setVisibility(View.GONE);
        }
        tv_modify_expwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(ExPwdSuccessActivity.this, ExchangePwdActivity.class);
                intent.putExtra("isEx", true);
                startActivity(intent);
                // Finishing here keeps this result screen off the back stack behind the password
                // screen.
                finish();
            }
        });
    }

    @Override
    public void onLeftClick(View v) {
        super.onLeftClick(v);
        onBackPressed();
    }
}
