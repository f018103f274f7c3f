/*
 * Plain holder for one custom share entry: its label, icon bitmap and click listener.
 */
package com.android.onekeyshare;

import android.graphics.Bitmap;
import android.view.View;

/**
 * 该类表示一个自定义平台的信息
 */
public class CustomerLogo {

	public View.OnClickListener listener;
	public String label;
	public Bitmap logo;
	
}
