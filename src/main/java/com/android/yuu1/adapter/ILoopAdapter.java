/*
 * Loop adapters map padded pager positions back to real item indexes.
 */
package com.android.yuu1.adapter;

public interface ILoopAdapter {

	/**
	 * 取得实际的数量，不是getCount()的数量
	 */
	public abstract int getRealCount();

	/**
	 * 转化 Adapter 的数值，得到的是实际的数量位置
	 */
	public abstract int getRealPosition(int position);

}
