/*
 * Shows one event's details fetched from the server: its poster, description, participant count,
 * vote results, the next event and a first-comment preview, with entry points to apply, comment,
 * see the draw and open the next event. onCreate queues three POST requests tagged 0, 1 and 4, and
 * onResponse fills a different part of the screen for each tag; tag 2 is sent later from the apply
 * button. The tag 0 response stores imActivityBean and eventsinfo, and the click handlers, the
 * vote binder and onActivityResult all read that shared state. Child screens are started with one
 * request code and answer through result codes, which either refresh the comment preview or mark
 * the user as joined.
 */
package com.android.yuu1.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.yuu1.R;
import com.android.yuu1.adapter.QuickAdapter;
import com.android.yuu1.model.CommentBean;
import com.android.yuu1.model.EventApplyBean;
import com.android.yuu1.model.EventsBean;
import com.android.yuu1.model.User;
import com.android.yuu1.util.DataController;
import com.android.yuu1.util.DialogHelper;
import com.android.yuu1.util.New;
import com.android.yuu1.util.T;
import com.android.yuu1.util.ViewHelper;
import com.android.yuu1.view.MyListView;
import com.lidroid.xutils.http.RequestParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventsDetailsActivity extends AsyncActivity implements View.OnClickListener,
        QuickAdapter.ViewBinder {

    private ImageView iv_eximg, iv_topimg, iv_elseimg;
    private MyListView mListView;
    private LinearLayout ll_vote;
    /**
     * Reassigned to a fresh RequestParams before each request, so parameters from one request
     * never leak into the next.
     */
    private RequestParams params;
    private TextView winning, tv_topname, tv_topperson,
            tv_content, tv_cyfs, tv_elsename, tv_elsprize,
            tv_elsget, tv_apply_btn, tv_more, cm_name, cm_content,
            cm_time;
    private LinearLayout comment_layout;
    
    /**
     * Rows backing the vote list adapter, one map per vote option, rebuilt from scratch by
     * refreshdata.
     */
    private List<Map<String, Object>> mData;
    private QuickAdapter mAdapter;

    /**
     * Used as the request code for comments (onRightClick), for the apply page and for the
     * comment list. onActivityResult tells them apart only by the result code.
     */
    public static final int COMMENT_REQUST_CODE = 0x1001;
    /**
     * Result code a child screen returns when it hands back a newly posted comment in the
     * "CommendInfo" extra.
     */
    public static final int COMMENT_RESULT_CODE = 0x1002;
    /**
     * Result code meaning the user has just joined the event; onActivityResult then updates the
     * count, the button and the vote display locally.
     */
    public static final int EVENTS_RESULT_CODE = 0x1004;
    //活动类型2,3,4需先申请,5直接启动报名页面
    private String actid, actorder, uid;
    private EventApplyBean applyBean;
    /**
     * Copy of eventsinfo.getIsact(); setViewValue reads it to decide whether real vote percentages
     * are shown or 0%.
     */
    private boolean isJoin;
    /**
     * Parsed tag 1 response for the next event; it is read when other_events_layout is clicked,
     * and that layout only gets its listener once this is set.
     */
    private EventsBean eventsBean;
    /**
     * Parsed tag 0 response for this event; it is passed whole to EventsApplyActivity and supplies
     * the vote list.
     */
    private EventsBean imActivityBean;
    private List<EventsBean.EventsVoteInfo> voteList = New.list();
    /**
     * First entry of imActivityBean.getInfo(), taken from the tag 0 response; onClick and
     * onActivityResult dereference it.
     */
    private EventsBean.EventsInfo eventsinfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_activitydetails);
        setTitle("活动详情");
        setLeft(R.drawable.slt_ic_back);
        setRight(R.drawable.slt_ic_comment);

        actid = this.getIntent().getStringExtra("id");
        actorder = this.getIntent().getStringExtra("actorder");

        tv_apply_btn = (TextView) findViewById(R.id.tv_apply_btn);
        // The button stays disabled until allRequestFinished, so a tap cannot reach onClick while
        // eventsinfo is still null.
        tv_apply_btn.setEnabled(false);
        tv_apply_btn.setOnClickListener(this);

        winning = (TextView) findViewById(R.id.linear_win);//开奖
        winning.setOnClickListener(this);

        tv_more = (TextView) findViewById(R.id.cm_more);
        tv_more.setOnClickListener(this);
        cm_name = (TextView) findViewById(R.id.cm_name);
        cm_content = (TextView) findViewById(R.id.cm_content);
        cm_time = (TextView) findViewById(R.id.cm_time);
        comment_layout = (LinearLayout) findViewById(R.id.comment_layout);
        comment_layout.setOnClickListener(this);

        //活动图片
        iv_eximg = (ImageView) findViewById(R.id.iv_eximg);

        //投票布局
        ll_vote = (LinearLayout) findViewById(R.id.ll_vote);
        //投票listview
        mListView = (MyListView) findViewById(R.id.lv_vote);
        mData = New.list();
        mAdapter = new QuickAdapter(this,
                mData,
                R.layout.item_list_events_vote,
                new String[]{"tppic", "tpmc", "pb", "count"},
                new int[]{R.id.iv_tppic, R.id.tv_tpmc, R.id.pb_count, R.id.tv_count});
        mListView.setAdapter(mAdapter);

        // uid stays null for a guest, and that null is sent as the "uid" body parameter of the
        // content request.
        if (User.getInstance().isLogin()) {
            uid = User.getInstance().getUid();
        }
        params = new RequestParams();
        params.addBodyParameter("op", "actcon");//活动内容
        params.addBodyParameter("actid", actid);//活动ID
        params.addBodyParameter("uid", uid);//用户ID
        addRequestPost("http://app.events-portal.example/index.php?tp=actinfo", params, 0);

        params = new RequestParams();
        params.addBodyParameter("op", "relact");
        params.addBodyParameter("actorder", actorder);
        addRequestPost("http://app.events-portal.example/index.php?tp=actinfo", params, 1);

        //加载第一条评论
        params = new RequestParams();
        params.addBodyParameter("op", "comment");//取一条评论
        params.addBodyParameter("actid", actid);//活动ID
        params.addBodyParameter("attr", "one");//的第一条评论
        // request() is called only on the last of the three addRequestPost calls; the progress bar
        // shown next stays up until allRequestFinished hides it.
        addRequestPost("http://app.events-portal.example/index.php?tp=actinfo", params, 4).request();
        showPbar();

    }

    @Override
    public void allRequestFinished(Map<Object, IAsync.ResponseData> requestData) {
        // Runs once the queued batch has finished; it clears the loading state and enables the
        // apply button.
        super.allRequestFinished(requestData);
        hidePbar();
        tv_apply_btn.setEnabled(true);
    }

    @Override
    public void onResponse(IAsync.ResponseData data) {
        super.onResponse(data);
        // The tag is the number given to addRequestPost: 0 content, 1 next event, 2 apply, 4 first
        // comment.
        int tag = (int) data.getTag();
        switch (tag) {
            case 0:
                //活动内容
                imActivityBean = New.parse(data.getContent(), EventsBean.class);
                // Assumes the info list has at least one entry; the same object later serves
                // onClick, the draw button and the result handling.
                eventsinfo = imActivityBean.getInfo().get(0);
                iv_topimg = (ImageView) findViewById(R.id.iv_img);
                ViewHelper.display(iv_topimg, eventsinfo.getHotpic());

                tv_topname = (TextView) findViewById(R.id.tv_text01);
                tv_topname.setText(eventsinfo.getBname());

                tv_content = (TextView) findViewById(R.id.tv_text2);
                tv_content.setText(eventsinfo.getContent());

                tv_cyfs = (TextView) findViewById(R.id.tv_text4);
                tv_cyfs.setText(eventsinfo.getCyfs());


                // The example image is shown only when a URL is present; tapping it opens
                // ImageViewActivity with a one-element image array.
                if (!TextUtils.isEmpty(eventsinfo.getExpimg())) {
                    ViewHelper.display(iv_eximg, eventsinfo.getExpimg());
                    iv_eximg.setVisibility(View.VISIBLE);
                    iv_eximg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(EventsDetailsActivity.this, ImageViewActivity.class);
                            String str[] = {eventsinfo.getExpimg()};
                            intent.putExtra("images",str);
                            startActivity(intent);
                        }
                    });
                }

                tv_topperson = (TextView) findViewById(R.id.tv_text02);
                // When getUsinginp() is true, the value of getInp() is placed in front of the
                // total in the label.
                if (eventsinfo.getUsinginp()) {
                    tv_topperson.setText(eventsinfo.getInp() + eventsinfo.getTotal() + "人报名");
                } else {
                    tv_topperson.setText(eventsinfo.getTotal() + "人报名");
                }

                //用来判断是否参加活动
                isJoin = eventsinfo.getIsact();

                //投票
                voteList = imActivityBean.getTpinfo();
                // refreshdata computes percentages against getTotal(), the participant count, and
                // the binder is attached before notifying, so setViewValue controls the percent
                // text, image and bar.
                if (!voteList.isEmpty()) {
                    ll_vote.setVisibility(View.VISIBLE);
                    refreshdata(voteList, eventsinfo.getTotal());
                    mAdapter.setViewBinder(this);
                    mAdapter.notifyDataSetChanged();
                } else {
                    ll_vote.setVisibility(View.GONE);
                }

                // The button shows "已参加" once joined, otherwise the event's bname.
                if (eventsinfo.getIsact()) {
                    tv_apply_btn.setText("已参加");
                } else {
                    tv_apply_btn.setText(imActivityBean.getInfo().get(0).getBname());
                }
                tv_apply_btn.setClickable(true);
                //活动是否已经开奖
                if(imActivityBean.getInfo().get(0).getIsopen()){
                    winning.setVisibility(View.VISIBLE);
                }
                break;
            case 1:
                //下期活动
                eventsBean = New.parse(data.getContent(), EventsBean.class);
                // Only the first returned event is shown; the layout gets its click listener here,
                // so eventsBean is already set whenever that click runs.
                EventsBean.EventsInfo info = eventsBean.getInfo().get(0);
                LinearLayout layout = (LinearLayout) findViewById(R.id.other_events_layout);
                layout.setOnClickListener(this);
                iv_elseimg = (ImageView) findViewById(R.id.iv_img2);
                ViewHelper.setViewValue(iv_elseimg, info.getApic());
                tv_elsename = (TextView) findViewById(R.id.tv_text08);
                tv_elsename.setText(info.getAname());
                tv_elsprize = (TextView) findViewById(R.id.tv_text09);
                tv_elsprize.setText(info.getShortname());
                tv_elsget = (TextView) findViewById(R.id.tv_text11);
                tv_elsget.setText(info.getTotal() + "人已参加");
                break;
            case 2:
                //申请活动
                applyBean = New.parse(data.getContent(), EventApplyBean.class);
                // On success the apply page receives the server's apply bean plus the event, and
                // is started with COMMENT_REQUST_CODE so an EVENTS_RESULT_CODE reply can mark the
                // user as joined.
                if (applyBean.isSuccess()) {
                    Intent intent = new Intent(this, EventsApplyActivity.class);
                    intent.putExtra("EventApplyBean", applyBean);
                    intent.putExtra("actid",actid);
                    intent.putExtra("EventsBean",imActivityBean);
                    startActivityForResult(intent, COMMENT_REQUST_CODE);
                } else {
                    // Only this exact server message opens the download dialog; any other failure
                    // message is just shown as a toast.
                    if (applyBean.getMsg().equals("请下载对应游戏后再参加活动")) {
                        final DialogHelper.ThreeButtonDialog dh = new DialogHelper.ThreeButtonDialog(this, "温馨提示", "去下载", "算了吧");
                        dh.setMessage(applyBean.getMsg());
                        dh.setOnButtonClickListener(new DialogHelper.ThreeButtonDialog.OnButtonClickListener() {
                            @Override
                            public void onClick(View v, int which) {
                                // Button 0 is "去下载". It opens the game page only when a glid is
                                // present. Every button dismisses the dialog.
                                if (which == 0) {
                                    if(!TextUtils.isEmpty(eventsinfo.getGlid())){
                                        Intent intent = new Intent(EventsDetailsActivity.this, GameDetailActivity1.class);
                                        intent.putExtra("id", eventsinfo.getGlid());
                                        startActivity(intent);
                                    }
                                }
                                dh.dismiss();
                            }
                        });
                        dh.show();
                    } else {
                        T.toast(applyBean.getMsg());
                    }
                }
                break;
            case 4:
                CommentBean commentBean = New.parse(data.getContent(), CommentBean.class);
                // The preview appears only when the call succeeded and returned at least one
                // comment; otherwise the whole block is hidden.
                if (commentBean.isSuccess() && !commentBean.getInfo().isEmpty()) {
                    CommentBean.CommendInfo commendInfo = commentBean.getInfo().get(0);
                    cm_name.setText( commendInfo.getUsername());
                    cm_content.setText(commendInfo.getContent());
                    cm_time.setText(commendInfo.getCommentTime());
                    comment_layout.setVisibility(View.VISIBLE);
                }else{
                    comment_layout.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public void onLeftClick(View v) {
        super.onLeftClick(v);
        onBackPressed();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == COMMENT_REQUST_CODE) {
            if (resultCode == COMMENT_RESULT_CODE) {
                // The preview text is replaced with the returned comment, and comment_layout's
                // visibility is left as it was.
                CommentBean.CommendInfo info = (CommentBean.CommendInfo) data.getExtras().get("CommendInfo");
                cm_name.setText(info.getUsername());
                cm_content.setText(info.getContent());
                cm_time.setText(info.getCommentTime());
            }else if(resultCode == EVENTS_RESULT_CODE){
                //更新参与人数
                eventsinfo.setIsact("1");
                if (eventsinfo.getUsinginp()) {
                    tv_topperson.setText(eventsinfo.getInp() + eventsinfo.getTotal()+1 + "人报名");
                } else {
                    // The count shown is getTotal() + 1 in the label, but refreshdata below still
                    // divides by the unchanged getTotal().
                    tv_topperson.setText(eventsinfo.getTotal()+1 + "人报名");
                }
                //用来判断是否参加活动
                isJoin = eventsinfo.getIsact();

                //投票
                voteList = imActivityBean.getTpinfo();
                if (!voteList.isEmpty()) {
                    ll_vote.setVisibility(View.VISIBLE);
                    refreshdata(voteList, eventsinfo.getTotal());
                    mAdapter.setViewBinder(this);
                    mAdapter.notifyDataSetChanged();
                } else {
                    ll_vote.setVisibility(View.GONE);
                }

                if (eventsinfo.getIsact()) {
                    tv_apply_btn.setText("已参加");
                } else {
                    tv_apply_btn.setText(imActivityBean.getInfo().get(0).getBname());
                }
                tv_apply_btn.setClickable(true);
                //活动是否已经开奖
                if(imActivityBean.getInfo().get(0).getIsopen()){
                    winning.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onRightClick(View v) {
        super.onRightClick(v);
        // Guests are sent to LoginActivity instead of the comment page.
        if (User.getInstance().isLogin()) {
            Intent intent = new Intent(this, CommentActivity.class);
            intent.putExtra("url", "http://app.events-portal.example/index.php?tp=actinfo");
            intent.putExtra("title", "活动评论");
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("op", "wcomment");
            map.put("uid", User.getInstance().getUid());
            map.put("actid", actid);
            // CommentActivity receives the URL and the map of POST fields, including op
            // "wcomment", this user's uid and actid.
            intent.putExtra("params", map);
            // A posted comment comes back as COMMENT_RESULT_CODE in onActivityResult.
            startActivityForResult(intent, COMMENT_REQUST_CODE);
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

    @Override
    public void onUserChanged(User user) {
        super.onUserChanged(user);
        // Re-requests the content with the new uid so that the isact and vote display reflect the
        // account now signed in; the tag 0 handler rebuilds the views.
        uid = user.getUid();
        params = new RequestParams();
        params.addBodyParameter("op", "actcon");//活动内容
        params.addBodyParameter("actid", actid);//活动ID
        params.addBodyParameter("uid", uid);
        addRequestPost("http://app.events-portal.example/index.php?tp=actinfo", params, 0).request();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Checks run in this order: login first, then already joined, then getIsopen()
            // (treated as expired), and only after that does agtype choose the path.
            case R.id.tv_apply_btn:
                if (!User.getInstance().isLogin()) {
                    startActivity(new Intent(this, LoginActivity.class));
                } else if (eventsinfo.getIsact()) {
                    T.toast("您已经参加过该活动了");
                } else if (eventsinfo.getIsopen()) {
                    T.toast("活动已过期，看看其他活动吧！");
                } else {
                    int acttype = eventsinfo.getAgtype();
                    // Types 2, 3 and 4 first ask the server through a tag 2 request, with a code
                    // made by T.addKey from uid; type 5 opens the apply page directly; any other
                    // type is routed by DataController from href and flag.
                    if (acttype == 2 || acttype == 3 || acttype == 4) {
                        params = new RequestParams();
                        params.addBodyParameter("op", "campaign");//活动参与
                        params.addBodyParameter("uid", uid);
                        params.addBodyParameter("actid", actid);
                        params.addBodyParameter("code", T.addKey(uid));
                        addRequestPost("http://app.events-portal.example/index.php?tp=actinfo", params, 2).request();
                    } else if (acttype == 5) {
                        Intent intent = new Intent(this, EventsApplyActivity.class);
                        intent.putExtra("EventsBean",imActivityBean);
                        intent.putExtra("actid",actid);
                        startActivityForResult(intent, COMMENT_REQUST_CODE);
                    } else {
                        startActivity(DataController.getClassByEvents(this, eventsinfo.getHref(), eventsinfo.getFlag()));
                    }
                }
                break;
            case R.id.linear_win:
                // The draw screen opens only once getIsopen() is true.
                EventsBean.EventsInfo info = imActivityBean.getInfo().get(0);
                if (!info.getIsopen()) {
                    T.toast("还未到开奖时间！");
                }else {
                    Intent intent = new Intent();
                    intent.putExtra("actid", info.getId());
                    intent.putExtra("img", info.getHotpic());//activity顶部海报
                    intent.putExtra("bname", info.getBname());
                    // This first "total" is overwritten by the putExtra in the branch below; with
                    // getUsinginp(), inp is added to it, for example total 40 and inp 10 give 50.
                    intent.putExtra("total", info.getTotal());//参加数量
                    if (eventsinfo.getUsinginp()) {
                        intent.putExtra("total", info.getTotal() + info.getInp());//参加数量
                    } else {
                        intent.putExtra("total", info.getTotal());//参加数量
                    }

                    intent.setClass(this, WinningActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.other_events_layout:
                //下期活动
                Intent i = new Intent(EventsDetailsActivity.this, EventsDetailsActivity.class);
                i.putExtra("id", eventsBean.getInfo().get(0).getId());
                i.putExtra("actorder", eventsBean.getInfo().get(0).getActorder());
                startActivity(i);
                finish();
                break;
            case R.id.comment_layout:
                gototActivity("CommentMoreActivity");
                break;
            case R.id.cm_more:
                gototActivity("CommentMoreActivity");
                break;

        }
    }
    /**
     * Only the string "CommentMoreActivity" does anything; it starts that page with actid under
     * COMMENT_REQUST_CODE, and any other value is ignored.
     */
    private void gototActivity(String str){
        if(str.equals("CommentMoreActivity")){
            Intent intent = new Intent(EventsDetailsActivity.this,CommentMoreActivity.class);
            intent.putExtra("actid",actid);
            startActivityForResult(intent, COMMENT_REQUST_CODE);
        }
    }

    /**
     * Turns each vote option into an adapter row; "pb" holds the integer progress and "count" the
     * same number with "%", both as strings.
     */
    private void refreshdata(List<EventsBean.EventsVoteInfo> list, int total) {
        mData.clear();
        for (EventsBean.EventsVoteInfo info : list) {
            Map<String, Object> map = New.map();
            map.put("id", info.getId());
            map.put("tpmc", info.getTpmc());
            map.put("tppic", info.getTppic());
            // Percent is count / total * 100, rounded: count "30" with total 120 gives 25.0,
            // stored as "25" and "25%". A count of "0" or a total of 0 gives 0 and avoids dividing
            // by zero.
            if (!info.getCount().equals("0") && total != 0) {
                long count = Math.round((Double.valueOf(info.getCount()) / total) * 100);
                map.put("pb", count + "");
                map.put("count", count + "%");
            } else {
                map.put("pb", 0 + "");
                map.put("count", 0 + "%");
            }
            mData.add(map);
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean setViewValue(View parent, View view, Object data, int position) {
        boolean ret = true;
        switch (view.getId()) {
            case R.id.tv_count://投票百分比
                String sum = (String) data;
                TextView tv = (TextView) view;
                // A user who has not joined sees 0% for every option, whatever the real result is.
                if (isJoin) {
                    tv.setText(sum);
                } else {
                    tv.setText("0%");
                }
                break;
            case R.id.iv_tppic://投票的图片
                final String url = (String) data;
                final ImageView iv = (ImageView) view;
                ViewHelper.display(iv, url);
                // Each vote image opens full screen on tap, carrying its own URL as a one-element
                // array.
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(EventsDetailsActivity.this, ImageViewActivity.class);
                        String str[] = {url};
                        intent.putExtra("images",str);
                        startActivity(intent);
                    }
                });
                break;
            case R.id.pb_count://投票百分比进度
                ProgressBar pb = (ProgressBar) view;
                // Parses the "pb" string made by refreshdata, so the value is always a whole
                // number from that method; the colour is chosen by row before the progress is set.
                int count = Integer.valueOf((String) data);
                setDrawable(pb,position);
                if (isJoin) {
                    pb.setProgress(count);
                } else {
                    pb.setProgress(0);
                }
                break;
            default:
                ret = false;
                break;
        }
        return ret;
    }

    /**
     * Colours the bar by row position in a repeating cycle of five: red, green, blue, violet,
     * orange. Position 7 gives 7 % 5 = 2, so blue. It returns the same bar it was given.
     */
    public ProgressBar setDrawable(ProgressBar pb,int pos) {
        switch (pos % 5) {
            case 0:
                pb.setProgressDrawable(getResources().getDrawable(R.drawable.layer_progressbar_red));
                break;
            case 1:
                pb.setProgressDrawable(getResources().getDrawable(R.drawable.layer_progressbar_green));
                break;
            case 2:
                pb.setProgressDrawable(getResources().getDrawable(R.drawable.layer_progressbar_blue));
                break;
            case 3:
                pb.setProgressDrawable(getResources().getDrawable(R.drawable.layer_progressbar_violet));
                break;
            case 4:
                pb.setProgressDrawable(getResources().getDrawable(R.drawable.layer_progressbar_orange));
                break;
        }
        return pb;
    }

}
