/*
 * Shows one system message: the title, time and content extras that SysMsgFragment puts in the
 * intent, with the content selectable for copying; the back button closes it.
 */
package com.android.yuu1.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.yuu1.R;

/**
 * 消息详情
 */
public class MyMessageDetailActivity extends AsyncActivity {
   private TextView tv_title, tv_time, tv_content;
   private String title, content, time;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.act_msg_details);
      setTitle("消息详情");
      setLeft(R.drawable.slt_ic_back);
      title = getIntent().getStringExtra("title");
      content = getIntent().getStringExtra("content");
      time = getIntent().getStringExtra("time");
      tv_title = find(R.id.tv_title);
      tv_time = find(R.id.tv_time);
      tv_content = find(R.id.tv_content);
      tv_title.setText(title);
      tv_time.setText(time);
      tv_content.setText(content);
      // Lets the user select and copy the message body.
      tv_content.setTextIsSelectable(true);
   }

   @Override
   public void onLeftClick(View v) {
      super.onLeftClick(v);
      onBackPressed();
   }
}
