/*
 * Share listener that only prints a console line for success, failure or cancel; it passes no
 * result back and updates no UI.
 */
package com.android.yuu1.ui;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import java.util.HashMap;

/**
 * 一键分享回调
 */
public class OneKeyShareCallback implements PlatformActionListener {
    @Override
    public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
        // 分享成功
        System.out.println("--------分享成功----------------");

    }

    @Override
    public void onError(Platform plat, int action, Throwable t) {
        // 分享失败
        System.out.println("--------分享失败-----------------");
    }

    @Override
    public void onCancel(Platform plat, int action) {
        System.out.println("--------取消分享----------------");
    }
}
