/*
 * Runs a prize-draw screen. onCreate queues three lottery requests (prize list, today's free-draw
 * count, recent winners), and onResponse handles each reply by its tag number. Tapping the start
 * image posts a draw request. Its reply gives a prize id that LuckyRun turns into a stop position.
 * A Timer then posts step messages every 200 ms to the handler built by LuckyHandelr, which moves
 * the highlight around the eight tiles until it stops on that position and opens the matching
 * dialog. Separately, MyThread feeds the three TextSwitchers one winner entry every five seconds
 * while is_run stays true.
 */
package com.android.yuu1.ui;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.android.yuu1.R;
import com.android.yuu1.model.GetGiftBean;
import com.android.yuu1.model.LotteryBean;
import com.android.yuu1.model.LuckyDrawBean;
import com.android.yuu1.model.User;
import com.android.yuu1.util.Cache;
import com.android.yuu1.util.DialogHelper;
import com.android.yuu1.util.L;
import com.android.yuu1.util.New;
import com.android.yuu1.util.T;
import com.android.yuu1.util.Tag;
import com.android.yuu1.util.ViewHelper;
import com.lidroid.xutils.http.RequestParams;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/** @[抽奖] */
public class LuckyDraw extends AsyncActivity implements View.OnClickListener {
	/**
	 * Stop position 1 to 8 worked out from the last draw reply: prize id 10 gives 1 and prize id
	 * 17 gives 8.
	 */
	public static int luckycallback = 0;// 回调中奖

	// 循环变色背景LinearLayout
	private LinearLayout[] linearLayout = new LinearLayout[8];
	private ImageView start;
	private RequestParams params;
	/**
	 * True when a free draw is available. The tag 2 reply sets it ("1" means true), message 13
	 * updates it after each draw, and a failed draw reply clears it. It starts true, so a tap
	 * before the tag 2 reply takes the free-draw path.
	 */
	private Boolean is_lucky = true;
	/**
	 * Cleared when a free draw request is sent, and set again by the result paths
	 * (LuckyKingDialog, messages 12 and 15), so taps during a spin only show a toast.
	 */
	private Boolean is_startluck = true;// 判断拉杆是否可以点击
	/**
	 * luckyDrawBean holds the eight prizes; the handler indexes it by stop position minus one.
	 * luckyDrawBean_y holds the winner list that message 14 reads.
	 */
	private LuckyDrawBean luckyDrawBean, luckyDrawBean_y;
	private String luckycount_count;
	/**
	 * Code 1 to 8 of the next tile to light. Each step message moves it to the following code
	 * through setAllBack, and LuckyRun puts it back to 1 after stopping.
	 */
	private int zhuan_code = 1;
	/**
	 * Counts how many times a tick has seen code 1; at 5 the timer starts testing for the stop
	 * position.
	 */
	private int quan_code = 0;
	private Handler handler;
	private Message msg;
	/**
	 * Non-null only while a spin runs; onClick ignores every tap until LuckyRun cancels the timer
	 * and clears this field.
	 */
	private Timer time;
	private TimerTask timeTask;
	/** 中奖提示 */
	private DialogHelper dh;
	/** 变色图片 */
	private ImageView luckycount_img;

	private TextSwitcher text_name, text_score, text_time;
	/**
	 * One map per winner from the tag 5 reply; only its size is used, to wrap the marquee index.
	 */
	private ArrayList<Map<String, Object>> luckymember;
	/** 电话号码 */
	private String phonenumber;
	/** 循环及现状态 */
	private int i_member = 0;
	/** 线程开关 */
	private boolean is_run = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_luckydraw);
		setTitle("抽奖");
		setLeft(R.drawable.slt_ic_back);
		// 跑马灯滚动数据
		luckymember = new ArrayList<Map<String, Object>>();
		// 初始化变色背景页面
		linearLayout[0] = (LinearLayout) findViewById(R.id.linear01);
		linearLayout[1] = (LinearLayout) findViewById(R.id.linear02);
		linearLayout[2] = (LinearLayout) findViewById(R.id.linear03);
		linearLayout[3] = (LinearLayout) findViewById(R.id.linear04);
		linearLayout[4] = (LinearLayout) findViewById(R.id.linear05);
		linearLayout[5] = (LinearLayout) findViewById(R.id.linear06);
		linearLayout[6] = (LinearLayout) findViewById(R.id.linear07);
		linearLayout[7] = (LinearLayout) findViewById(R.id.linear08);
		start = (ImageView) findViewById(R.id.act_luckytrain_img05);
		luckycount_img = (ImageView) findViewById(R.id.act_luckytrain_count);
		start.setOnClickListener(this);
		// 获取礼物图片
		params = new RequestParams();
		params.addBodyParameter("op", "lotpic");
		// The tag number sends each reply to its branch in onResponse: 1 for prize tiles, 2 for
		// the free-draw count, 5 for the winner list.
		addRequestPost("http://app.example/index.php?tp=lottery", params, Tag.create(1));

		// 判断能否抽奖,0为不可以，1为可以抽奖
		params = new RequestParams();
		params.addBodyParameter("op", "todaytimes");
		params.addBodyParameter("uid", User.getInstance().getUid());
		addRequestPost("http://app.example/index.php?tp=lottery", params, Tag.create(2));
		// 跑马灯滚动
		params = new RequestParams();
		params.addBodyParameter("op", "lotinfo");
		addRequestPost("http://app.example/index.php?tp=lottery", params, Tag.create(5));
		// Called once after all three requests are queued; the later draw and phone requests call
		// request() on their own returned object.
		request();
		// 转盘动画处理器
		LuckyHandelr();
		// 启动跑马灯数据
		initTextSwitcher();
	}

	/** @[跑马灯] */
	public void initTextSwitcher() {

		text_name = (TextSwitcher) findViewById(R.id.name_txt);
		text_score = (TextSwitcher) findViewById(R.id.score_txt);
		text_time = (TextSwitcher) findViewById(R.id.minute_txt);

		// A TextSwitcher needs a factory before setText can be used; each factory builds a plain
		// TextView in a fixed colour.
		text_name.setFactory(new ViewSwitcher.ViewFactory() {

			@Override
			public View makeView() {
				TextView tv = new TextView(LuckyDraw.this);
				tv.setTextColor(Color.parseColor("#fbe0ba"));
				return tv;
			}
		});

		text_score.setFactory(new ViewSwitcher.ViewFactory() {

			@Override
			public View makeView() {
				TextView tv = new TextView(LuckyDraw.this);
				tv.setTextColor(Color.parseColor("#fef455"));
				return tv;
			}
		});

		text_time.setFactory(new ViewSwitcher.ViewFactory() {

			@Override
			public View makeView() {
				TextView tv = new TextView(LuckyDraw.this);
				tv.setTextColor(Color.parseColor("#fbe0ba"));
				return tv;
			}
		});
	}

	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		Tag tag = data.getTag();
		switch (tag.what) {
		case 1:// 抽奖图片
			luckyDrawBean = New.parse(data.getContent(), LuckyDrawBean.class);
			if (luckyDrawBean.isSuccess()) {
				// Tiles are filled only when exactly eight prizes come back. List index i fills
				// the tiles in ring order img01, 02, 03, 06, 09, 08, 07, 04, and the handler reads
				// the same index as stop position i+1. Index 6 sets an image but no name.
				if (luckyDrawBean != null && luckyDrawBean.getInfo().size() == 8) {
					ImageView imageView01 = (ImageView) findViewById(R.id.act_luckytrain_img01);
					ViewHelper.setViewValue(imageView01, luckyDrawBean.getInfo().get(0).getImg());
					TextView textView01 = (TextView) findViewById(R.id.act_luckytrain_txt01);
					textView01.setText(luckyDrawBean.getInfo().get(0).getName());

					ImageView imageView02 = (ImageView) findViewById(R.id.act_luckytrain_img02);
					ViewHelper.setViewValue(imageView02, luckyDrawBean.getInfo().get(1).getImg());
					TextView textView02 = (TextView) findViewById(R.id.act_luckytrain_txt02);
					textView02.setText(luckyDrawBean.getInfo().get(1).getName());

					ImageView imageView03 = (ImageView) findViewById(R.id.act_luckytrain_img03);
					ViewHelper.setViewValue(imageView03, luckyDrawBean.getInfo().get(2).getImg());
					TextView textView03 = (TextView) findViewById(R.id.act_luckytrain_txt03);
					textView03.setText(luckyDrawBean.getInfo().get(2).getName());

					ImageView imageView04 = (ImageView) findViewById(R.id.act_luckytrain_img06);
					ViewHelper.setViewValue(imageView04, luckyDrawBean.getInfo().get(3).getImg());
					TextView textView04 = (TextView) findViewById(R.id.act_luckytrain_txt06);
					textView04.setText(luckyDrawBean.getInfo().get(3).getName());

					ImageView imageView05 = (ImageView) findViewById(R.id.act_luckytrain_img09);
					ViewHelper.setViewValue(imageView05, luckyDrawBean.getInfo().get(4).getImg());
					TextView textView05 = (TextView) findViewById(R.id.act_luckytrain_txt09);
					textView05.setText(luckyDrawBean.getInfo().get(4).getName());

					ImageView imageView06 = (ImageView) findViewById(R.id.act_luckytrain_img08);
					ViewHelper.setViewValue(imageView06, luckyDrawBean.getInfo().get(5).getImg());
					TextView textView06 = (TextView) findViewById(R.id.act_luckytrain_txt08);
					textView06.setText(luckyDrawBean.getInfo().get(5).getName());

					ImageView imageView07 = (ImageView) findViewById(R.id.act_luckytrain_img07);
					ViewHelper.setViewValue(imageView07, luckyDrawBean.getInfo().get(6).getImg());

					ImageView imageView08 = (ImageView) findViewById(R.id.act_luckytrain_img04);
					ViewHelper.setViewValue(imageView08, luckyDrawBean.getInfo().get(7).getImg());
					TextView textView08 = (TextView) findViewById(R.id.act_luckytrain_txt04);
					textView08.setText(luckyDrawBean.getInfo().get(7).getName());
				}
			}
			break;
		case 2:// 获取当前可以抽奖
			LuckyDrawBean luckyDrawBean2 = New.parse(data.getContent(), LuckyDrawBean.class);
			if (luckyDrawBean2.isSuccess()) {
				// Only the first entry's times is read. "1" allows a free draw; any other value,
				// "0" included, turns taps into the paid-draw prompt.
				luckycount_count = luckyDrawBean2.getInfo().get(0).getTimes();
				if (luckycount_count.equals("1")) {
					is_lucky = true;
					luckycount_img.setBackgroundResource(R.drawable.one);
				} else {
					is_lucky = false;
					luckycount_img.setBackgroundResource(R.drawable.zero);
				}
			}
			break;
		case 3:// 抽奖
			LotteryBean lotteryBean = New.parse(data.getContent(), LotteryBean.class);
			if (lotteryBean.isSuccess()) {
				String luckycount_change = lotteryBean.getInfo().getTimes();
				String luckypid = lotteryBean.getInfo().getPid();
				// Converts the prize id to a stop position. For pid "12": 12 - 10 + 1 = 3, so the
				// spin stops on position 3, which selects prize index 2. Integer.parseInt throws
				// on a non-numeric pid.
				luckycallback = Integer.parseInt(luckypid) - 10 + 1;
				// The timer starts first; message 13 then updates is_lucky and the count image
				// from the remaining times.
				LuckyRun(luckycallback);
				Bundle bundle = new Bundle();
				bundle.putString("count", luckycount_change);
				msg = handler.obtainMessage();
				msg.setData(bundle);
				msg.what = 13;
				handler.sendMessage(msg);
			} else {
				is_lucky = false;
			}
			break;
		case 4:// 手机号绑定
			// Closes the progress dialog that was opened when the phone number was submitted.
			DialogHelper.hidePbarDialog();
			GetGiftBean getGiftBean = New.parse(data.getContent(), GetGiftBean.class);
			if (getGiftBean.isSuccess()) {
				T.toast("兑换成功");
			} else {
				T.toast("兑换失败");
			}
			break;
		case 5:// 排行榜
			luckyDrawBean_y = New.parse(data.getContent(), LuckyDrawBean.class);
			if (luckyDrawBean_y.isSuccess()) {
				// Each winner becomes one map in luckymember. The marquee thread starts only after
				// the loop, so its size bound covers every entry.
				for (LuckyDrawBean.LuckyInfo lucky : luckyDrawBean_y.getInfo()) {
					Map<String, Object> item = New.map();
					item.put("username", lucky.getUsername());
					item.put("action", lucky.getTask());
					item.put("pubdate", lucky.getPubdate());
					luckymember.add(item);
				}
				// 设置线程开始
				new Thread(new MyThread()).start();
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void onClick(View v) {
		// Taps do nothing while a spin timer exists. With a free draw, the request goes out once,
		// and is_startluck blocks repeats until a result resets it. Without one, a confirm dialog
		// offers a paid draw.
		if (time == null) {
			if (is_lucky) {
				if (is_startluck) {
					is_startluck = false;
					params = new RequestParams();
					params.addBodyParameter("op", "setprize");
					params.addBodyParameter("uid", User.getInstance().getUid());
					params.addBodyParameter("code", T.addKey(User.getInstance().getUid()));
					// Tag 3 sends the reply to the draw branch; the code field carries T.addKey
					// applied to the uid.
					addRequestPost(Cache.getRequestModel("http://app.example/index.php?tp=lottery", params), params, Tag.create(3), false, true).request();
				} else {
					T.toast("正在抽奖中，大奖马上就来了哦~");
				}
			} else {
				// 不可以抽奖
				final DialogHelper dh = new DialogHelper(this, R.style.Mydialog);
				dh.setView(R.layout.dialog_mustupdate);
				TextView tv_name = (TextView) dh.findViewById(R.id.tv_name);
				TextView tv_content = (TextView) dh.findViewById(R.id.tv_content);
				TextView v_tv01 = (TextView) dh.findViewById(R.id.tv_text01);
				TextView v_tv02 = (TextView) dh.findViewById(R.id.tv_text02);
				v_tv01.setText("取消");
				v_tv02.setText("确定");
				tv_name.setText("温馨提示");
				tv_content.setText("您今天的免费抽奖机会已经用完了，继续抽奖每次将消耗50u币哦！");
				dh.setViewValue(R.id.tv_text01, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dh.dismiss();
					}
				});

				dh.setViewValue(R.id.tv_text02, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						params = new RequestParams();
						params.addBodyParameter("op", "setprize");
						params.addBodyParameter("uid", User.getInstance().getUid());
						params.addBodyParameter("code", T.addKey(User.getInstance().getUid()));
						// Confirming sends the same tag 3 setprize request as the free path, then
						// closes the dialog.
						addRequestPost(Cache.getRequestModel("http://app.example/index.php?tp=lottery", params), params, Tag.create(3), false, true).request();
						dh.dismiss();
					}
				});
				dh.show();
			}
		}
	}

	/** @[转速] */
	private void LuckyRun(final int point_id) {
		// Runs on the Timer thread and only posts messages; all view changes happen in the
		// handler.
		timeTask = new TimerTask() {
			@Override
			public void run() {
				// A lap is counted each time a tick sees code 1. quan_code starts at 0, so the
				// first tick makes it 1, and the fifth arrival at code 1 makes it 5, after four
				// full laps.
				if (zhuan_code == 1) {
					quan_code++;
				}
				// From then on, each tick still posts its step and also checks whether the current
				// code is the target.
				if (quan_code == 5) {
					Message msg = handler.obtainMessage();
					msg.what = zhuan_code;
					handler.sendMessage(msg);
					// On a match, the timer is cancelled and cleared so onClick accepts taps
					// again. The counters are reset for the next spin, and a result message
					// carrying point_id is posted.
					if (zhuan_code == point_id) {
						synchronized (this) {
							if (time != null) {
								time.cancel();
								time = null;
							}
						}
						zhuan_code = 1;
						quan_code = 0;
						Bundle bundle = new Bundle();
						bundle.putString("point_id", point_id + "");
						// 传送指定id
						if (point_id == 1) {
							// Positions 1, 3 and 5 post messages 9 to 11 (a thanks dialog with
							// that prize name), position 7 posts 12, and even positions post 15 (a
							// prize dialog with phone entry).
							msg = handler.obtainMessage();
							msg.setData(bundle);
							msg.what = 9;
							handler.sendMessage(msg);
						} else if (point_id == 3) {
							msg = handler.obtainMessage();
							msg.setData(bundle);
							msg.what = 10;
							handler.sendMessage(msg);
						} else if (point_id == 5) {
							msg = handler.obtainMessage();
							msg.setData(bundle);
							msg.what = 11;
							handler.sendMessage(msg);
						} else if (point_id == 7) {
							msg = handler.obtainMessage();
							msg.setData(bundle);
							msg.what = 12;
							handler.sendMessage(msg);
						} else if (point_id == 2 || point_id == 4 || point_id == 6 || point_id == 8) {
							msg = handler.obtainMessage();
							msg.setData(bundle);
							msg.what = 15;
							handler.sendMessage(msg);
						}
					}
				} else {
					Message msg = handler.obtainMessage();
					msg.what = zhuan_code;
					handler.sendMessage(msg);
				}
			}
		};
		// The Timer runs as a daemon thread. The first tick comes after 50 ms, then one every 200
		// ms, so one lap of eight tiles takes 1.6 s.
		time = new Timer(true);
		time.schedule(timeTask, 50, 200);
	}

	/** @[转速哈那德] */
	@SuppressLint("HandlerLeak")
	private void LuckyHandelr() {
		// Built with the no-argument constructor on the main thread, so messages from the timer
		// and from MyThread are handled on that thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle mBundle = msg.getData();
				super.handleMessage(msg);
				switch (msg.what) {
				// Codes 1 to 8 light linearLayout indexes 0, 1, 2, 4, 7, 6, 5, 3 in turn, and each
				// sets zhuan_code to the next code, with 8 wrapping to 1. For example, message 4
				// lights index 4 and sets the code to 5.
				case 1:
					setAllBack(0, 2);
					break;
				case 2:
					setAllBack(1, 3);
					break;
				case 3:
					setAllBack(2, 4);
					break;
				case 4:
					setAllBack(4, 5);
					break;
				case 5:
					setAllBack(7, 6);
					break;
				case 6:
					setAllBack(6, 7);
					break;
				case 7:
					setAllBack(5, 8);
					break;
				case 8:
					setAllBack(3, 1);
					break;
				// 第Id个数
				case 9:
					// point_id counts from 1, so the prize index is point_id - 1; position 3 shows
					// the third prize's name.
					int point_id = Integer.parseInt(mBundle.getString("point_id"));
					// 中奖函数
					LuckyDrawBean.LuckyInfo lucky = luckyDrawBean.getInfo().get(point_id - 1);
					LuckyKingDialog(lucky.getName());
					break;
				case 10:
					point_id = Integer.parseInt(mBundle.getString("point_id"));
					// 中奖函数
					lucky = luckyDrawBean.getInfo().get(point_id - 1);
					LuckyKingDialog(lucky.getName());
					break;
				case 11:
					point_id = Integer.parseInt(mBundle.getString("point_id"));
					// 中奖函数
					lucky = luckyDrawBean.getInfo().get(point_id - 1);
					LuckyKingDialog(lucky.getName());
					break;
				case 12:
					// Position 7 builds a dialog from two resource strings instead of a prize
					// name, and re-enables the start image.
					L.e("!!!!再接再厉!!!!!!1111");
					new DialogHelper(LuckyDraw.this, getResources().getString(R.string.luckymessage2),
							getResources().getString(R.string.luckycontent3));
					is_startluck = true;
					L.e("!!!!再接再厉!!!!!!22222");
					break;
				case 13:
					// 抽奖可以次数变色方法
					String count02 = mBundle.getString("count");
					// "0" blocks free draws and "1" allows them; any other count leaves is_lucky
					// and the image unchanged.
					if (count02.equals("0")) {
						is_lucky = false;
						luckycount_img.setBackgroundResource(R.drawable.zero);
					} else {
						if (count02.equals("1")) {
							is_lucky = true;
							luckycount_img.setBackgroundResource(R.drawable.one);
						}
					}
					break;
				case 14:
					// 加载动画
					Animation in = AnimationUtils.loadAnimation(LuckyDraw.this, R.anim.push_up_in);
					Animation out = AnimationUtils.loadAnimation(LuckyDraw.this, R.anim.push_up_out);
					text_name.setInAnimation(in);
					text_name.setOutAnimation(out);
					text_score.setInAnimation(in);
					text_score.setOutAnimation(out);
					text_time.setInAnimation(in);
					text_time.setOutAnimation(out);
					LuckyDrawBean.LuckyInfo lucky1 = luckyDrawBean_y.getInfo().get(msg.arg1);
					text_name.setText(lucky1.getUsername());
					text_score.setText(lucky1.getTask());
					text_time.setText(lucky1.getPubdate());
					break;
				case 15://中奖
					// Even positions open the phone-entry prize dialog, re-enable the start image,
					// and put the user's own win into the marquee using whatever animations the
					// switchers already have.
					point_id = Integer.parseInt(mBundle.getString("point_id"));
					// 中奖函数
					lucky = luckyDrawBean.getInfo().get(point_id - 1);
					LuckyPrizeDialog(lucky.getName());
					is_startluck = true;
					text_name.setText(User.getInstance().getNickname());
					text_score.setText("中奖" + lucky.getName());
					text_time.setText("刚刚");
					break;

				default:
					break;
				}
			}
		};
	}

	/** @[背景变色] */
	public void setAllBack(int point_id, int point_back) {
		// 初始化背景
		SetBackground_All();
		// 切换背景
		linearLayout[point_id].setBackgroundResource(R.drawable.prize_check);
		// 设置当期位置
		zhuan_code = point_back;
	}

	/** @[抽到感谢] */
	public void LuckyKingDialog(String king) {
		// The DialogHelper is built with the prize name placed between two resource strings, and
		// no reference to it is kept.
		new DialogHelper(this, getResources().getString(R.string.luckymessage), getResources().getString(R.string.luckycontent1) + king
				+ getResources().getString(R.string.luckycontent2));
		is_startluck = true;
		// 加载动画
		Animation in = AnimationUtils.loadAnimation(this, R.anim.push_up_in);
		Animation out = AnimationUtils.loadAnimation(this, R.anim.push_up_out);
		text_name.setInAnimation(in);
		text_name.setOutAnimation(out);
		text_score.setInAnimation(in);
		text_score.setOutAnimation(out);
		text_time.setInAnimation(in);
		text_time.setOutAnimation(out);

		text_name.setText(User.getInstance().getNickname());
		text_score.setText("中奖" + king);
		text_time.setText("刚刚");
	}

	/** @[中奖提示] */
	private void LuckyPrizeDialog(String prizename) {
		// Kept in dh so the click listener can read the phone field from it.
		dh = new DialogHelper(this);
		dh.setView(R.layout.item_dialog_luckydraw);
		dh.setCancel(true);
		dh.setViewValue(R.id.linear, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				phonenumber = dh.getViewValue(R.id.et_phone);
				// Nothing is sent until T.matchesPhone accepts the input. A valid number posts
				// insTel with tag 4 and opens a progress dialog that the tag 4 reply closes.
				if (!T.matchesPhone(phonenumber)) {
					T.toast("请输入正确手机号码");
				} else {
					params = new RequestParams();
					params.addBodyParameter("op", "insTel");
					params.addBodyParameter("uid", User.getInstance().getUid());
					params.addBodyParameter("telphone", phonenumber);
					addRequestPost("http://app.example/index.php?tp=lottery", params, Tag.create(4), false).request();
					DialogHelper.showPbarDialog(LuckyDraw.this);
					dh.dismiss();
				}
			}
		});
		// The prize name goes into the message, and the group number is copied to the clipboard as
		// soon as the dialog opens, before the user taps anything.
		dh.setViewValue(R.id.txt_giftname, "恭喜你抽中了" + prizename + "," + "请加手游伴侣官方QQ群：123456789，联系阿星领奖");
		// 拷贝QQ群号码
		T.copyToClipboard("123456789");
		dh.show();
	}

	/** @[背景全变色必需方法] */
	private void SetBackground_All() {
		// Clears all eight tiles, so only the tile that setAllBack lights afterwards stays
		// highlighted.
		linearLayout[0].setBackgroundResource(R.drawable.prize_background);
		linearLayout[1].setBackgroundResource(R.drawable.prize_background);
		linearLayout[2].setBackgroundResource(R.drawable.prize_background);
		linearLayout[3].setBackgroundResource(R.drawable.prize_background);
		linearLayout[4].setBackgroundResource(R.drawable.prize_background);
		linearLayout[5].setBackgroundResource(R.drawable.prize_background);
		linearLayout[6].setBackgroundResource(R.drawable.prize_background);
		linearLayout[7].setBackgroundResource(R.drawable.prize_background);
	}

	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
		// is_run is cleared after onBackPressed. MyThread only checks it after its current
		// five-second sleep, so one more message 14 can still follow.
		is_run = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Repeat events are skipped, so holding the key calls onBackPressed only once.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			onBackPressed();
			is_run = false;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Also stops the marquee loop when the activity is destroyed without the back or left
		// button.
		is_run = false;
	}

	/** @[循环拆线程] */
	class MyThread implements Runnable {

		public void run() {
			// Sleeps five seconds before each post, so the first entry appears five seconds after
			// the winner list arrives. The index wraps to 0 at luckymember's size, so with 3
			// winners it posts 0, 1, 2, 0, and so on.
			while (is_run) {
				try {
					Thread.sleep(5000);
					Message msg = handler.obtainMessage();
					msg.what = 14;
					msg.arg1 = i_member;
					handler.sendMessage(msg);
					i_member++;
					if (i_member >= luckymember.size()) {
						i_member = 0;
					}
				} catch (InterruptedException e) {
					// An interrupt only prints the stack trace; the loop keeps going while is_run
					// is true.
					e.printStackTrace();
				}
			}
		}
	}

}
