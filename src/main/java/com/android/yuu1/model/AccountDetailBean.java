/*
 * Holds a server result whose info field is a list of AccountDetailInfo entries, each with a task,
 * an account and a long createtime. It tightens BaseBean's success check so the list must also be
 * non-empty, and returns that same list from getList so code typed against BaseBean can reach the
 * entries.
 */
package com.android.yuu1.model;

import java.util.List;

public class AccountDetailBean extends BaseBean {

	private static final long serialVersionUID = -5884768038950212416L;
	
	private List<AccountDetailInfo> info;

	public List<AccountDetailInfo> getInfo() {
		return info;
	}

	public void setInfo(List<AccountDetailInfo> info) {
		this.info = info;
	}
	
	/**
	 * Example: state "success" with an empty or null info list gives false.
	 */
	@Override
	public boolean isSuccess() {
		return super.isSuccess() && info != null && info.size() > 0;
	}
	
	public static class AccountDetailInfo extends BaseInfo{

		private static final long serialVersionUID = -2293954681076395440L;

		private String task;
		private long createtime;
		private String account;
		
		public String getTask() {
			return task;
		}
		public void setTask(String task) {
			this.task = task;
		}
		public long getCreatetime() {
			return createtime;
		}
		public void setCreatetime(long createtime) {
			this.createtime = createtime;
		}
		public String getAccount() {
			return account;
		}
		public void setAccount(String account) {
			this.account = account;
		}
		
	}
	
	@Override
	public List<AccountDetailInfo> getList() {
		return info;
	}
}
