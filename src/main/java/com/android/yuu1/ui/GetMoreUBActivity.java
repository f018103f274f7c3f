/*
 * Screen with two buttons, btn_web_yuu1 and btn_mobile_yuu1: tapping the mobile one opens
 * GameCategoryRankActivity and closes this screen, while the web one has no action.
 */
package com.android.yuu1.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.yuu1.R;

public class GetMoreUBActivity extends AsyncActivity implements
        View.OnClickListener {
    private TextView webYuu1View;
    private TextView mobileYuu1View;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("获得更多");
        setLeft(R.drawable.slt_ic_back);
        setContentView(R.layout.act_earn_ub);
        initViews();
    }

    @Override
    public void onLeftClick(View v) {
        super.onLeftClick(v);
        // The left title button acts like the system back key.
        onBackPressed();
    }

    private void initViews() {
        webYuu1View = (TextView) findViewById(R.id.btn_web_yuu1);
        mobileYuu1View = (TextView) findViewById(R.id.btn_mobile_yuu1);
        webYuu1View.setOnClickListener(this);
        mobileYuu1View.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_mobile_yuu1:
                Intent intent = new Intent(this,
                        GameCategoryRankActivity.class);
                startActivity(intent);
                // finish() removes this screen, so going back from the rank screen returns to
                // whatever opened it rather than here.
                finish();
                break;
            case R.id.btn_web_yuu1:
                break;
        }
    }
}
