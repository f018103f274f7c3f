/*
 * Keeps the logged-in user as one User instance that extends UserInfo and is filled by init from a
 * UserBean. login sends a "user changed" broadcast and marks the bean's auto-login flag. When
 * auto-login is on, it also saves the bean under the key "User" before init copies the fields.
 * logout clears the login flag, the cached static mBean and the stored preferences. getInstance
 * reloads the saved bean and re-runs init when that bean has auto-login set and reports success.
 */
package com.android.yuu1.model;

import android.content.Context;
import android.content.Intent;

import com.android.yuu1.util.SharedPreferencesHelper;

import java.io.IOException;
import java.io.Serializable;

public final class User extends UserBean.UserInfo implements Serializable {
	private static final long serialVersionUID = 112957598117090548L;
	private static final User mInstance = new User();
	private boolean isLogin = false;
	public static UserBean mBean;
	private static SharedPreferencesHelper sph = new SharedPreferencesHelper();
	private User() {
		isLogin = false;
	}

	/**
	 * A null context only skips the broadcast; bean must be non-null. Without autoLogin the bean
	 * is not saved, but this process still counts as logged in after init.
	 */
	public static User login(Context context, UserBean bean, String json, boolean autoLogin) {
		if (context != null) {
			context.sendBroadcast(new Intent("action:on user changed"));
		}
		bean.setAutoLogin(autoLogin);
		if (autoLogin) {
			putUserBean(bean);
		}
		return init(bean);
	}

	/**
	 * Requires bean and bean.getInfo() to be non-null; it replaces the cached mBean with bean,
	 * which putUserBean() then saves.
	 */
	public static User init(UserBean bean) {
		mInstance.isLogin = true;
		UserBean.UserInfo info = bean.getInfo();
		mInstance.setUid(info.getUid());
		mInstance.setAccount(info.getAccount());
		mInstance.setAvatar(info.getAvatar());
		mInstance.setGoods_pwd(info.getGoods_pwd());
		mInstance.setMygame(info.getMygame());
		mInstance.setMygift(info.getMygift());
		mInstance.setMygoods(info.getMygoods());
		mInstance.setMyhd(info.getMyhd());
		mInstance.setMymsg(info.getMymsg());
		mInstance.setNickname(info.getNickname());
		mInstance.setPhone(info.getPhone());
		mInstance.setSignin(info.getSignin());
		mInstance.setUsername(info.getUsername());
		mInstance.setAddress(info.getAddress());
		mInstance.setRname(info.getRname());
		mInstance.setCity(info.getCity());
		mInstance.setProvince(info.getProvince());
		mBean = bean;
		return mInstance;
	}

	/**
	 * Unlike login, this needs a non-null context. Clearing mBean makes the next getInstance read
	 * storage again, and that storage has just been cleared.
	 */
	public static User logout(Context context) {
		mInstance.isLogin = false;
		mBean = null;
		context.sendBroadcast(new Intent("action:on user changed"));
		sph.clearall(true);
		return mInstance;
	}

	public boolean isLogin() {
		return isLogin;
	}

	/**
	 * If no bean is found, or it lacks auto-login or fails isSuccess, the instance is returned
	 * with whatever state it already had.
	 */
	public static User getInstance() {
		mBean = getUserBean();
		if (mBean != null) {
			if (mBean.isAutoLogin() && mBean.isSuccess()) {
				init(mBean);
			}
		}
		return mInstance;
	}

	/**
	 * IOExceptions are printed and swallowed, so a failed save goes unnoticed by the caller.
	 */
	private static void putUserBean(UserBean mBean) {
		try {
			sph.putObject("User", mBean, true);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves the cached bean, for example after fields on it were changed; it saves whatever mBean
	 * holds at that moment.
	 */
	public static void putUserBean() {
		putUserBean(mBean);
	}

	/**
	 * Storage is read only while the cache is empty. Read errors are printed and leave mBean null.
	 */
	private static UserBean getUserBean() {
		if (mBean == null) {
			try {
				mBean = (UserBean) sph.getObject("User", mBean, true);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		return mBean;
	}
}
