/*
 * Callback letting callers adjust share parameters per platform before sharing.
 */
package com.android.onekeyshare;

import cn.sharesdk.framework.Platform;

public interface ShareContentCustomizeCallback {
	void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
