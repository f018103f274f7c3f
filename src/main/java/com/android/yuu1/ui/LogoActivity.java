/*
 * Runs the splash screen. It initializes ShareSDK and JPush and sends an upgrade check tagged 6.
 * When the reply shows hasNewVersion equal to "1", or the reply is unsuccessful, checkIsFirst
 * runs. Any other hasNewVersion value shows an update dialog instead. checkIsFirst either opens
 * the guide when the stored version code differs, or queues three index requests (tags 0, 1, 2)
 * and starts the logo animation. MainActivity opens only after both isAnimator (set when the
 * animation ends) and isRequest (set when the base class reports requests finished) are true.
 */
package com.android.yuu1.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.widget.ImageView;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.ShareSDK;

import com.android.yuu1.App;
import com.android.yuu1.R;
import com.android.yuu1.model.UpdateBean;
import com.android.yuu1.util.New;
import com.android.yuu1.util.SharedPreferencesHelper;
import com.android.yuu1.util.T;
import com.android.yuu1.util.UpdateHelp;
import com.lidroid.xutils.http.RequestParams;

import java.util.Map;

public class LogoActivity  extends AsyncActivity {

    private ImageView iv_font;

    private ImageView iv_actor;

    /**
     * The two flags gate checkGoToActivty; each is set by its own event, in either order.
     */
    private boolean isAnimator;
    private boolean isRequest;

    /**
     * These fields are filled from the upgrade reply and passed on to UpdateHelp.
     */
    private String src;
    private String msg;
    private String i_update;
    private String ver;

    public boolean isRequest() {
        return isRequest;
    }
    public void setRequest(boolean isRequest) {
        this.isRequest = isRequest;
    }
    public boolean isAnimator() {
        return isAnimator;
    }
    public void setAnimator(boolean isAnimator) {
        this.isAnimator = isAnimator;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.act_logo);
        // Android环境的SDK初始化
        ShareSDK.initSDK(this);
        // 调用init接口
        JPushInterface.setDebugMode(false);
        // Push debug logging is turned off before the push service starts.
        JPushInterface.init(LogoActivity.this);
        
        RequestParams params = new RequestParams();
        params.addBodyParameter("op", "android");
        params.addBodyParameter("ver", T.getVersionName());
        // Unlike the index requests in checkIsFirst, this post is sent at once with its own
        // request() call.
        addRequestPost("http://api.example/index.php?tp=upgrade", params, 6).request();
    };

    @Override
    public void allRequestFinished(Map<Object, IAsync.ResponseData> requestData) {

        // Marks isRequest on every such report, and then checks whether the animation is also
        // done.
        super.allRequestFinished(requestData);
        setRequest(true);
        checkGoToActivty();

    }

    /**
     * Compares the running version code with the stored "VersionCode", which defaults to 0. For
     * example, stored 0 and current 5 leads to the guide, while equal codes continue to the main
     * flow. A current code of 0 never opens the guide.
     */
    public void checkIsFirst() {
        //判断是不是第一次打开应用
        int versionCode = App.getVersionCode();
        int oldversionCode = SharedPreferencesHelper.getInt("VersionCode", 0);

        if (versionCode != oldversionCode && versionCode != 0) {

            startActivity(new Intent(this, GuideActivity.class));
            finish();

        } else {

            RequestParams params = new RequestParams();
            params.addBodyParameter("op", "banner");
            params.addBodyParameter("pos", "1");
            // These posts are only queued; the single request() call below sends all three. Their
            // tags 0 to 2 fall to the default branch of onResponse here.
            addRequestPost("http://api.example/index.php?tp=index", params, 0);

            RequestParams params2 = new RequestParams();
            params2.addBodyParameter("op", "recommand");
            addRequestPost("http://api.example/index.php?tp=index", params2, 1);

            RequestParams params1 = new RequestParams();
            params1.addBodyParameter("op", "tuijian");
            addRequestPost("http://api.example/index.php?tp=index", params1, 2);
            
            request();
            // The animation starts alongside the queued requests, so the two run in parallel.
            gotoActivity();
        }
    }

    /**
     * The font image slides in from 300dp to the left and fades in over 800ms. Then the actor
     * image drops from 300dp above with a bounce over 1000ms, about 1.8s in total before
     * isAnimator is set.
     */
    public void gotoActivity(){

        iv_actor = (ImageView) findViewById(R.id.iv_logo_actor);
        iv_font = (ImageView) findViewById(R.id.iv_logo_font);
        
        AnimatorSet actorAnimator = new AnimatorSet();
        actorAnimator.playTogether( 
                                   ObjectAnimator.ofFloat(iv_actor,"translationY",T.dip2px(-300.0f),0.0f),
                                   ObjectAnimator.ofFloat(iv_actor,"alpha",0.5f,1.0f)
                                 );
        actorAnimator.setInterpolator(new BounceInterpolator());
        actorAnimator.setDuration(1000);
        actorAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Each image is made visible only when its own part of the animation begins.
                iv_actor.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animator animation) {            }
            @Override
            public void onAnimationEnd(Animator animation) {            }
            @Override
            public void onAnimationCancel(Animator animation) {            }
            });
        
        AnimatorSet fontAnimator = new AnimatorSet();
        fontAnimator.playTogether(ObjectAnimator.ofFloat(iv_font,"translationX",T.dip2px(-300.0f),0.0f),
                ObjectAnimator.ofFloat(iv_font,"alpha",0.0f,1.0f)
                );
        fontAnimator.setInterpolator(new AnticipateOvershootInterpolator());
        fontAnimator.setDuration(800);
        fontAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                iv_font.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animator animation) {            }
            @Override
            public void onAnimationEnd(Animator animation) {            }
            @Override
            public void onAnimationCancel(Animator animation) {            }
            });
        AnimatorSet animatorSet = new AnimatorSet();
        // Sequential play makes the actor animation start only after the font animation finishes.
        animatorSet.playSequentially(fontAnimator,actorAnimator);
        animatorSet.addListener(new Animator.AnimatorListener() {
            
            @Override
            public void onAnimationStart(Animator animation) {            }
            
            @Override
            public void onAnimationRepeat(Animator animation) {            }
            
            @Override
            public void onAnimationEnd(Animator animation) {
                setAnimator(true);
                checkGoToActivty();
            }
            
            @Override
            public void onAnimationCancel(Animator animation) {            }
        });
        animatorSet.start();
    }
    
    
    
    /**
     * 动画和请求都完成后进入主界面
     */
    public void checkGoToActivty(){
        // Both flags must be true. Resetting them right away means a later call cannot start
        // MainActivity a second time.
        if(isAnimator && isRequest) {
            isAnimator = false;
            isRequest = false;
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            // The extra tells MainActivity that it was opened from this splash screen.
            intent.putExtra("isFromLogo", true);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onResponse(IAsync.ResponseData data) {
        super.onResponse(data);

        int tag = data.getTag();
        switch (tag) {
        case 6: {
            UpdateBean updateBean = New.parseInfo(data.getContent(), UpdateBean.class);
            if (updateBean.isSuccess()) {           
                // Only the first entry of the info list is read.
                UpdateBean.UpdateInfo updateInfo = updateBean.getInfo().get(0);
                // A value of "1" continues startup. For any other value, an update value of "0"
                // shows the optional update dialog, any other non-empty value shows the forced
                // update, and an empty value shows nothing. This branch does not call
                // checkIsFirst.
                if(updateInfo.getHasNewVersion().equals("1")) {
                    
                    checkIsFirst();
                    
                }else {
                    
                    i_update = updateInfo.getUpdate();
                    msg = updateInfo.getText();
                    ver = updateInfo.getVer();
                    src = updateInfo.getSrc();
                    if(!TextUtils.isEmpty(i_update)){
                        if(i_update.equals("0")){
                            UpdateHelp.Update_DialogHelpr(LogoActivity.this,ver,msg,src,true);
                        }else{
                            UpdateHelp.Must_update(LogoActivity.this,ver,msg,src,true);
                        }
                    }
                    
                }
                
            } else {
                // An unsuccessful upgrade reply continues startup as if no update were offered.
                checkIsFirst();
            }
            
            }
            break;
        default:
            break;
        }
    }

}
