/*
 * Runs the main screen, which keeps five tab fragments in one container and switches between them
 * from a bottom radio group. A footer tap goes through onCheckedChanged to setTabSelection, which
 * hides every fragment created so far, then adds the chosen one under its tag the first time or
 * shows it on later visits, and commits. Static fields (mInstance, the dot views, index,
 * BEFORE_INDEX) let other code switch tabs or toggle badge dots from outside, and onResume applies
 * a pending index. On create it also records the statistics channel and, on create and on each new
 * intent, opens the notification target carried by the intent.
 */
package com.android.yuu1.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.yuu1.App;
import com.android.yuu1.R;
import com.android.yuu1.util.Animation;
import com.android.yuu1.util.DataController;
import com.android.yuu1.util.DialogHelper;
import com.android.yuu1.util.SharedPreferencesHelper;
import com.baidu.mobstat.StatService;

/*
 * 主页
 */
public class MainActivity extends AsyncActivity implements
		RadioGroup.OnCheckedChangeListener {
	/**
	 * Set in onCreate; the static setCurrentTab relies on it, so calling that before any
	 * MainActivity is created throws a NullPointerException.
	 */
	public static MainActivity mInstance;
	public static final int TAB_HOME = 0;
	public static final int TAB_FIND = 1;
	public static final int TAB_ASSISTANT = 2;
	public static final int TAB_EXCHANGE = 3;
	public static final int TAB_EVENTS = 4;

	public static final String CHANNEL_360 = "360market";
	public static final String CHANNEL_YUU1 = "yuu1.com";
	public static final String CHANNEL_265G = "265g.com";
	public static final String CHANNEL_TENCENT = "应用宝";
	public static final String CHANNEL_BAIDU = "百度渠道";
	public static final String CHANNEL_WECHAT = "微信渠道";
	public static final String CHANNEL_BAISHITONG = "百事通渠道";
	public static final String CHANNEL_FENSITONG = "粉丝通渠道";
	/**
	 * Default channel, used only when no channel has been saved yet.
	 */
	public static String CHANNEL = CHANNEL_TENCENT;
	
	/**
	 * Pending tab number as text, applied once and then cleared in onResume; it must parse as an
	 * integer or Integer.valueOf throws.
	 */
	public static String index;
	
	/**
	 * Last selected tab, kept to pick the slide direction; starting at -1 means the first
	 * selection always counts as moving forward.
	 */
	public static int BEFORE_INDEX = -1;


	private TabHost mTabHost;

	private RadioGroup footer;
	/**
	 * Static so setShowDot can reach the badges without an instance; null until onCreate runs.
	 */
	public static TextView dot01;
	public static TextView dot02;
	public static TextView dot03;
	public static TextView dot04;
	public static TextView dot05;

	private boolean is_jpush = false;
	private int type_jpush = 0;

	public static final int TARGET_DEFAULT = -1;
	public static final int TARGET_GAME_DETAIL = 1;

	private HomeFragment homeFragment = null;
	private EventsIndexFragment eventsFragment = null;
	private MyAssistantFragment myAssistantFragment = null;
	private FindFragment findFragment = null;
	private ExPrizeCenterFragment exPrizeCenterFragment = null;
	private FragmentManager fragmentManager = null;
	private DialogHelper dh;
	/**
	 * Taken from the launch intent; when true, the first tab selection skips its animation.
	 */
	private boolean isFromLogo = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_main);

		fragmentManager = this.getSupportFragmentManager();
		// After a recreation the manager has restored the tabs' fragments; take them back so that
		// none is added a second time.
		homeFragment = (HomeFragment) fragmentManager.findFragmentByTag("home");
		findFragment = (FindFragment) fragmentManager.findFragmentByTag("find");
		myAssistantFragment = (MyAssistantFragment) fragmentManager.findFragmentByTag("assistant");
		exPrizeCenterFragment = (ExPrizeCenterFragment) fragmentManager.findFragmentByTag("exchange");
		eventsFragment = (EventsIndexFragment) fragmentManager.findFragmentByTag("events");

		footer = (RadioGroup) findViewById(R.id.footer);
		dot01 = (TextView) findViewById(R.id.menu01_dot);
		dot02 = (TextView) findViewById(R.id.menu02_dot);
		dot03 = (TextView) findViewById(R.id.menu03_dot);
		dot04 = (TextView) findViewById(R.id.menu04_dot);
		dot05 = (TextView) findViewById(R.id.menu05_dot);

		footer.setOnCheckedChangeListener(this);

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mInstance = this;
		
		// 统计渠道：首次运行时保存默认渠道
		new SharedPreferencesHelper();
		// On first run the stored value is empty, so the default CHANNEL is registered and saved;
		// later runs reuse the saved value, so changing CHANNEL does not affect existing installs.
		String channel = SharedPreferencesHelper.getString("channel", "");
		if (TextUtils.isEmpty(channel)) {
			StatService.setAppChannel(this, CHANNEL, true);
			SharedPreferencesHelper.putString("channel", CHANNEL);
		} else {
			StatService.setAppChannel(this, channel, true);
		}
		StatService.setDebugOn(false);
		// Must be read before setTabSelection below, which consumes and clears this flag.
		isFromLogo = getIntent().getBooleanExtra("isFromLogo", false);
		
		setTabSelection(TAB_HOME);
		initJpush();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without setIntent, getIntent would still return the launching intent and initJpush would
		// read stale extras.
		setIntent(intent);
		initJpush();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		App.isDestroy = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!TextUtils.isEmpty(index)) {
			// Example: index "3" selects TAB_EXCHANGE; clearing it afterwards stops the same tab
			// being forced on every resume.
			setTabSelection(Integer.valueOf(index));
			index = "";
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// 每当点击不同的按钮的时候，对对应的标签和fragment进行切换
		switch (checkedId) {
		case R.id.menu01:
			setTabSelection(TAB_HOME);
			break;
		case R.id.menu02:
			setTabSelection(TAB_FIND);
			break;
		case R.id.menu03:
			setTabSelection(TAB_ASSISTANT);
			// Opening the assistant tab also hides its badge dot.
			setShowDot(TAB_ASSISTANT, false);
			break;
		case R.id.menu04:
			setTabSelection(TAB_EXCHANGE);
			break;
		case R.id.menu05:
			setTabSelection(TAB_EVENTS);
			break;
		default:
			break;
		}
	}

	public void setTabSelection(int index) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		if(!isFromLogo){
			// Direction comes from comparing tab numbers: going from TAB_HOME (0) to TAB_EXCHANGE
			// (3) gives 3 > 0 and animation 2, going back gives animation 3.
			if (index > BEFORE_INDEX) {
				Animation.changeV4FragmentAnimation(transaction, 2);
			} else {
				Animation.changeV4FragmentAnimation(transaction, 3);
			}
		} else {
			// Clearing the flag means only this first selection is unanimated.
			isFromLogo = false;
		}
		// Hiding every existing fragment first leaves only the one shown or added below visible.
		hideFragments(transaction);
		// Updated before the switch so the next call compares against this tab.
		BEFORE_INDEX = index;
		mTabHost.setCurrentTab(index);

		switch (index) {
		case TAB_HOME:
			footer.check(R.id.menu01);
			if (homeFragment == null) {
				homeFragment = new HomeFragment();
				// The tag must match the one looked up in onCreate so the fragment can be
				// recovered after recreation.
				transaction.add(R.id.main_content, homeFragment, "home");
			} else {
				transaction.show(homeFragment);
			}
			break;

		case TAB_FIND:
			footer.check(R.id.menu02);

			if (findFragment == null) {
				findFragment = new FindFragment();
				transaction.add(R.id.main_content, findFragment, "find");
			} else {
				transaction.show(findFragment);
			}
			break;

		case TAB_ASSISTANT:
			footer.check(R.id.menu03);
			if (myAssistantFragment == null) {
				myAssistantFragment = new MyAssistantFragment();
				transaction.add(R.id.main_content, myAssistantFragment, "assistant");
			} else {
				transaction.show(myAssistantFragment);
			}
			break;
		case TAB_EXCHANGE:
			footer.check(R.id.menu04);
			if (exPrizeCenterFragment == null) {
				exPrizeCenterFragment = new ExPrizeCenterFragment();
				transaction.add(R.id.main_content, exPrizeCenterFragment, "exchange");
			} else {
				transaction.show(exPrizeCenterFragment);
			}
			break;
		case TAB_EVENTS:
			footer.check(R.id.menu05);
			if (eventsFragment == null) {
				eventsFragment = new EventsIndexFragment();
				transaction.add(R.id.main_content, eventsFragment, "events");
			} else {
				transaction.show(eventsFragment);
			}
			break;
		default:
			break;
		}
		// Every tab change is pushed onto the back stack.
		transaction.addToBackStack(null);
		transaction.commit();
	}

	private void hideFragments(FragmentTransaction transaction) {
		// Null fields are fragments not yet created, so there is nothing to hide.
		if (homeFragment != null) {
			transaction.hide(homeFragment);
		}
		if (eventsFragment != null) {
			transaction.hide(eventsFragment);
		}
		if (exPrizeCenterFragment != null) {
			transaction.hide(exPrizeCenterFragment);
		}
		if (myAssistantFragment != null) {
			transaction.hide(myAssistantFragment);
		}
		if (findFragment != null) {
			transaction.hide(findFragment);
		}
	}

	/**
	 * Only checks the footer button; the fragment switch follows through onCheckedChanged, and
	 * only if the checked button actually changes.
	 */
	public static void setCurrentTab(int position) {
		switch (position) {
		case TAB_HOME:
			mInstance.footer.check(R.id.menu01);
			break;
		case TAB_FIND:
			mInstance.footer.check(R.id.menu02);
			break;
		case TAB_ASSISTANT:
			mInstance.footer.check(R.id.menu03);
			break;
		case TAB_EXCHANGE:
			mInstance.footer.check(R.id.menu04);
			break;
		case TAB_EVENTS:
			mInstance.footer.check(R.id.menu05);
			break;
		default:
			break;
		}

	}

	/**
	 * Positions outside the five tab constants are ignored; GONE also frees the dot's layout
	 * space.
	 */
	public static void setShowDot(int position, boolean isShow) {
		switch (position) {
		case TAB_HOME:
			if (isShow) {
				dot01.setVisibility(View.VISIBLE);
			} else {
				dot01.setVisibility(View.GONE);
			}
			break;
		case TAB_FIND:
			if (isShow) {
				dot02.setVisibility(View.VISIBLE);
			} else {
				dot02.setVisibility(View.GONE);
			}
			break;
		case TAB_ASSISTANT:
			if (isShow) {
				dot03.setVisibility(View.VISIBLE);
			} else {
				dot03.setVisibility(View.GONE);
			}
			break;
		case TAB_EXCHANGE:
			if (isShow) {
				dot04.setVisibility(View.VISIBLE);
			} else {
				dot04.setVisibility(View.GONE);
			}
			break;
		case TAB_EVENTS:
			if (isShow) {
				dot05.setVisibility(View.VISIBLE);
			} else {
				dot05.setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}
	}

	/** JPush设置 */
	public void initJpush() {
		// Read fresh on every call so each new intent is judged by its own extras.
		is_jpush = getIntent().getBooleanExtra("is_jpush", false);

		// 从通知打开
		if (is_jpush) {
			type_jpush = getIntent().getIntExtra("type_jpush", 0);
			String id = getIntent().getStringExtra("id");

			// The numeric type is turned into text and passed with the id; when no target intent
			// comes back, nothing is started.
			Intent intent = DataController.getClassByLinkTo(this, type_jpush
					+ "", id);
			if (intent != null) {
				this.startActivity(intent);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Replaces the default back behaviour, so back shows this bottom dialog instead of popping
		// the fragment back stack or closing the screen.
		dh = new DialogHelper(this);
		dh.setCancel(true);
		dh.setGravity(Gravity.BOTTOM);
		dh.setAnimation(R.style.DialogExitAnim);
		dh.setView(R.layout.dialog_quit_layout);
		dh.show();
		final TextView tv_cancel = (TextView) dh.findViewById(R.id.tv_cancel);
		// Tapping the view with id tv_cancel finishes the activity.
		tv_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
