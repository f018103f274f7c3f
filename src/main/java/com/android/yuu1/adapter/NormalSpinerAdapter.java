/*
 * String spinner adapter that only passes the context to its parent class.
 */
package com.android.yuu1.adapter;

import android.content.Context;

public class NormalSpinerAdapter extends AbstractSpinerAdapter<String> {
	public NormalSpinerAdapter(Context context){
		super(context);
	} 
}
