/*
 * Builds the home screen: a pull-to-refresh scroll view that hosts a separately inflated child
 * layout with a banner carousel, a recommended grid, a hot game list, shortcut tiles and a search
 * box. initViews wires the views and runs the first refresh. refresh queues three POSTs tagged 0,
 * 1 and 2 and sends them as one batch, and onResponse routes each reply by its tag to fill the
 * banner, the grid or the list. allRequestFinished closes the pull-down spinner when the batch
 * ends. The click handlers read the stored row maps and build Intents for the detail, search,
 * category, gift, exchange, lottery or login screens.
 */
package com.android.yuu1.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.yuu1.App;
import com.android.yuu1.R;
import com.android.yuu1.adapter.BannerAdapter;
import com.android.yuu1.adapter.QuickAdapter;
import com.android.yuu1.model.BannerBean;
import com.android.yuu1.model.GameBean;
import com.android.yuu1.model.SubscriptionBean;
import com.android.yuu1.model.User;
import com.android.yuu1.util.DataController;
import com.android.yuu1.util.New;
import com.android.yuu1.util.T;
import com.android.yuu1.util.ViewHelper;
import com.android.yuu1.view.ExpandableHeightGridView;
import com.android.yuu1.view.ImageCycleView;
import com.android.yuu1.view.MyListView;
import com.android.yuu1.view.pullrefresh.PullToRefreshBase;
import com.android.yuu1.view.pullrefresh.PullToRefreshScrollView;
import com.lidroid.xutils.http.RequestParams;

import java.util.List;
import java.util.Map;

/**
 * 首页
 */
public class HomeFragment extends AsyncFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Both context fields are set in onCreateView from the static MainActivity.mInstance, not from
     * the fragment's own attached activity, so that static must already be set when this view is
     * inflated.
     */
    private Activity mActivity;
    private ImageCycleView mAdView;
    private View mContentLayout;
    private Context mContext;
    private BannerAdapter mBannerAdapter;
    private TextView tv_search;
    private TextView tv_more_hot;
    private TextView tv_more_tuijian;
    private LinearLayout ll_game;
    private LinearLayout ll_gift;
    private LinearLayout ll_exchange;
    private LinearLayout ll_lottery;
    private ExpandableHeightGridView mGridView;
    private EditText edt_text;
    private QuickAdapter mAdapter;
    /**
     * Row maps that back mHotAdapter; a new list replaces this one on each successful tag 2 reply.
     */
    private List<Map<String, Object>> scoreData;
    private QuickAdapter mHotAdapter;
    private MyListView mListView;
    private PullToRefreshScrollView mPullScrollView;
    private ScrollView mScrollView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.act_home, container, false);
        mContext = MainActivity.mInstance;
        mActivity = MainActivity.mInstance;
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Shows the top-right icon; taps on it reach onRightClick, which opens the QR scanner.
        setRight(R.drawable.slt_erweima_ic);
        initViews();

    }

    /**
     * All three requests go to the same endpoint and differ only by the "op" body parameter and by
     * their tags: 0 for the banner (with pos 1), 1 for the recommended grid and 2 for the hot
     * list. request() then sends the queued batch.
     */
    private void refresh() {
        RequestParams params = new RequestParams();// 广告
        params.addBodyParameter("op", "banner");
        params.addBodyParameter("pos", "1");
        addRequestPost("http://api.example/index.php?tp=index", params, 0);

        // A new RequestParams is assigned instead of reusing the old one, so each queued request
        // keeps its own body.
        params = new RequestParams();//  TUIJIAN 
        params.addBodyParameter("op", "recommand");
        addRequestPost("http://api.example/index.php?tp=index", params, 1);

        // GAME HOT
        params = new RequestParams();
        params.addBodyParameter("op", "tuijian");
        addRequestPost("http://api.example/index.php?tp=index", params, 2);


        request();
    }

    /**
     * Kept in fields because the banner click listener and onResume read them after this response
     * has been handled.
     */
    private BannerBean mBannerBean;
    private List<String> imgUrls;

    @Override
    public void onResponse(IAsync.ResponseData data) {
        super.onResponse(data);
        // This is the tag that was passed to addRequestPost in refresh, so it picks the branch for
        // this reply.
        int tag = data.<Integer>getTag();
        switch (tag) {
            case 0:// 广告
                mBannerBean = New.parse(data.getContent(), BannerBean.class);
                if (mBannerBean != null && mBannerBean.isSuccess()) {
                    // Image URLs are kept in the order of getInfo(), so slide n of the carousel
                    // matches entry n of mBannerBean.
                    imgUrls = New.list();
                    for (int i = 0; i < mBannerBean.getInfo().size(); i++) {
                        imgUrls.add(mBannerBean.getInfo().get(i).getBimg());
                    }
                    mAdView.setImageResources(imgUrls, new ImageCycleView.ImageCycleViewListener() {
                        @Override
                        public void onImageClick(int position, View imageView) {
                            // The tapped slide is found from the carousel's current index, which
                            // works because imgUrls and getInfo() share the same order.
                            BannerBean.FocusPictureInfo fpInfo = mBannerBean.getInfo().get(
                                    mAdView.mImageIndex);
                            // DataController turns linkto, id and name into an Intent; a null
                            // result means no screen matches, so the tap does nothing.
                            Intent intent = DataController.getClassByLinkTo(getActivity(),
                                    fpInfo.getLinkto(),
                                    fpInfo.getLid(), fpInfo.getBname());
                            if (intent != null)
                                startActivity(intent);
                        }

                        @Override
                        public void displayImage(String imageURL, ImageView imageView) {
                            ViewHelper.display(imageView, imageURL);
                        }

                    });

                }

                break;

            case 1:// Subscription
                SubscriptionBean subBean = New.parse(data.getContent(),
                        SubscriptionBean.class);
                if (subBean != null && subBean.isSuccess()) {

                    // Each grid row stores linkto, id and name so that onItemClick can rebuild the
                    // link Intent; the whole info object is stored as well under "info".
                    List<Map<String, Object>> beanData = New.list();
                    for (SubscriptionBean.SubscriptionInfo info : subBean.getInfo()) {
                        Map<String, Object> map = New.map();
                        map.put("img", info.getBimg());
                        map.put("name", info.getBname());
                        map.put("id", info.getLid());
                        map.put("linkto", info.getLinkto());
                        // hold
                        map.put("info", info);
                        beanData.add(map);
                    }
                    QuickAdapter adapter = new QuickAdapter(mContext, beanData,
                            R.layout.item_grid_subscription, new String[]{"img", "name"},
                            new int[]{R.id.iv_img, R.id.tv_name});
                    mGridView.setAdapter(adapter);
                    mGridView.setOnItemClickListener(this);
                    adapter.setViewBinder(new QuickAdapter.ViewBinder() {

                        @Override
                        public boolean setViewValue(View parent, View view,
                                                    Object data, int position) {
                            // Loads the image URL into iv_img and returns false every time, unlike
                            // the hot list binder, which returns true for the view it handles
                            // itself.
                            if (view.getId() == R.id.iv_img)
                                ViewHelper.display(view, String.valueOf(data));
                            return false;
                        }
                    });
                }
                break;

            case 2:// 热门游戏
                GameBean gameBean = New.parse(data.getContent(), GameBean.class);
                if (gameBean != null && gameBean.isSuccess()) {
                    scoreData = New.list();
                    for (GameBean.GameInfo info : gameBean.getInfo()) {
                        Map<String, Object> map = New.map();
                        map.put("name", info.getName());
                        map.put("icon", info.getIcon());
                        map.put("escore", info.getEscore());
                        map.put("size", info.getSize());
                        // The download count gets the suffix "次下载" ("downloads"), so tv_count
                        // shows, for example, "120次下载".
                        map.put("mdown", info.getMdown() + "次下载");
                        map.put("score", info.getIntegral());
                        map.put("id", info.getId());
                        scoreData.add(map);
                    }
                    mHotAdapter = new QuickAdapter(mContext, scoreData,
                            R.layout.item_game_list, new String[]{"name", "icon",
                            "escore", "size", "mdown", "score"}, new int[]{
                            R.id.tv_name, R.id.iv_icon, R.id.rb_score,
                            R.id.tv_size, R.id.tv_count, R.id.tv_gold});
                    mListView.setAdapter(mHotAdapter);
                    mHotAdapter.setViewBinder(new QuickAdapter.ViewBinder() {

                        @Override
                        public boolean setViewValue(View parent, View view,
                                                    Object data, int position) {
                            if (view.getId() == R.id.rb_score) {
                                RatingBar rb = (RatingBar) view;
                                // escore is parsed as a float and halved, so a score of 8 shows 4
                                // stars; a value that isn't a number throws NumberFormatException
                                // here.
                                rb.setRating(Float.valueOf(data.toString()) / 2);
                                return true;
                            } else {
                                return false;
                            }
                        }
                    });
                    mListView.setOnItemClickListener(this);
                    T.setListViewHeightBasedOnChildren(mListView);

                }
                break;

            default:
                break;
        }
    }

    private void initViews() {
        // 初始化控件
        mPullScrollView = find(R.id.pull_scrollview);
        // mContentLayout is added to this inner ScrollView at the end of initViews, so the pull
        // gesture scrolls the whole home content.
        mScrollView = mPullScrollView.getRefreshableView();
        tv_search = find(R.id.v_search);
        edt_text = find(R.id.edt_text);
        edt_text.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search key action is consumed and returns true; other editor actions
                // return false. Text that is empty or only spaces opens the plain search screen;
                // otherwise the trimmed text is passed as "SearchKey".
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String key = edt_text.getText().toString().trim();
                    if (TextUtils.isEmpty(key)) {
                        startActivity(new Intent(mContext, SearchActivity.class));
                    } else {
                        Intent intent = new Intent(mContext, SearchResultActivity.class);
                        intent.putExtra("SearchKey", key);
                        startActivity(intent);

                    }
                    return true;
                }
                return false;
            }
        });
        // These child views are found on mContentLayout, not with find, because this layout comes
        // from App.getView and only joins the fragment's hierarchy at addView.
        mContentLayout = App.getView(R.layout.layout_home_child);
        mAdView = (ImageCycleView) mContentLayout.findViewById(R.id.home_viewpager);
        ll_game = (LinearLayout) mContentLayout.findViewById(R.id.ll_game);
        ll_gift = (LinearLayout) mContentLayout.findViewById(R.id.ll_gift);
        ll_exchange = (LinearLayout) mContentLayout.findViewById(R.id.ll_exchange);
        ll_lottery = (LinearLayout) mContentLayout.findViewById(R.id.ll_lottery);
        mGridView = (ExpandableHeightGridView) mContentLayout
                .findViewById(R.id.gv_home_tuijian);
        tv_more_hot = (TextView) mContentLayout.findViewById(R.id.tv_more_hot);
        tv_more_tuijian = (TextView) mContentLayout
                .findViewById(R.id.tv_more_tuijian);
        mListView = (MyListView) mContentLayout.findViewById(R.id.list_home_hot);
        tv_more_hot.setOnClickListener(this);
        tv_more_tuijian.setOnClickListener(this);
        ll_game.setOnClickListener(this);
        ll_exchange.setOnClickListener(this);
        ll_gift.setOnClickListener(this);
        ll_lottery.setOnClickListener(this);
        tv_search.setOnClickListener(this);
        mGridView.setEnabled(true);
        mGridView.setOnItemClickListener(this);
        mPullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                refresh();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {

            }
        });
        mScrollView.addView(mContentLayout);
        // The first load happens here, once every view that onResponse fills has been assigned.
        refresh();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Both adapters hold Map rows, so this cast serves either view; the parent check then
        // decides which keys are read.
        Map<String, Object> map = (Map<String, Object>) parent.getItemAtPosition(position);
        // A hot list row opens GameDetailActivity1 with the game id passed as a string.
        if (parent.equals(mListView)) {
            String mId = String.valueOf(map.get("id"));
            Intent intent = new Intent();
            intent.setClass(mContext, GameDetailActivity1.class);
            intent.putExtra("id", mId);
            startActivity(intent);
        } else if (parent.equals(mGridView)) {
            // String.valueOf turns a missing key into the text "null", not null, before
            // DataController sees it.
            String linkto = String.valueOf(map.get("linkto"));
            String mId = String.valueOf(map.get("id"));
            String name = String.valueOf(map.get("name"));
            Intent intent = DataController.getClassByLinkTo(getActivity(), linkto, mId, name);
            if (intent != null)
                startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Same branching as the keyboard search action: empty text opens SearchActivity,
            // otherwise the key goes to SearchResultActivity.
            case R.id.v_search:
                // 搜索框
                String key = edt_text.getText().toString().trim();
                if (TextUtils.isEmpty(key)) {
                    startActivity(new Intent(mContext, SearchActivity.class));
                } else {
                    Intent intent = new Intent(mContext, SearchResultActivity.class);
                    intent.putExtra("SearchKey", key);
                    startActivity(intent);

                }
                break;
            case R.id.ll_game:
                // 游戏

                startActivity(new Intent(mContext, GameCategoryRankActivity.class));
                break;
            case R.id.ll_gift:
                // 礼包
                startActivity(new Intent(mContext, GiftBagActivity.class));
                break;
            case R.id.ll_exchange:
                // 兑换
                MainActivity.index = String.valueOf(MainActivity.TAB_EXCHANGE);
                startActivity(new Intent(mContext, MainActivity.class));
                break;
            case R.id.ll_lottery:
                // 抽奖
                if (User.getInstance().isLogin()) {
                    startActivity(new Intent(mContext, LuckyDraw.class));
                } else {
                    startActivity(new Intent(mContext, LoginActivity.class));
                }
                break;
            // No break here: "more recommended" falls through and opens the same category ranking
            // screen as "more hot".
            case R.id.tv_more_tuijian:
                // 更多 推荐
            case R.id.tv_more_hot:
                // 更多 热门
                startActivity(new Intent(mContext, GameCategoryRankActivity.class));

                break;

            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The carousel restarts only after a successful banner reply has filled it; before the
        // first reply there are no images to cycle.
        if (mBannerBean != null && mBannerBean.isSuccess())
            mAdView.startImageCycle();
    }

    /**
     * 扫描二维码
     */
    @Override
    public void onRightClick(View v) {
        super.onRightClick(v);
        Intent openCameraIntent = new Intent(mContext, CaptureActivity.class);
        // Launched for a result with request code 0.
        startActivityForResult(openCameraIntent, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the carousel cycling while the fragment is paused.
        mAdView.pushImageCycle();
    }

    @Override
    public void allRequestFinished(Map<Object, IAsync.ResponseData> requestData) {
        super.allRequestFinished(requestData);
        // Closes the pull-down spinner once the batch queued by refresh reports that it has
        // finished.
        mPullScrollView.onPullDownRefreshComplete();
    }

}
