package com.android.yuu1.util;

import com.lidroid.xutils.HttpUtils;

/** Downloads files for DownloadService (HttpUtils.download, resuming what is already there). */
public class Downloader extends HttpUtils {
}
