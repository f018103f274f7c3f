/*
 * Holds a list of CheckHistoryInfo entries, each a checktime and credit string, on top of
 * BaseBean's state.
 */
package com.android.yuu1.model;

import java.util.List;

/**
 * 历史签到
 * */
public class CheckHistoryBean extends BaseBean{
	
	private static final long serialVersionUID = 4617984474321511669L;

	private List<CheckHistoryInfo> info;

	public List<CheckHistoryInfo> getInfo() {
		return info;
	}

	public void setInfo(List<CheckHistoryInfo> info) {
		this.info = info;
	}

	/**
	 * Returns the info list itself, raw-typed, so BaseBean callers see these entries instead of
	 * the base fallback.
	 */
	@Override
	public List getList() {
		return info;
	}
	
	/**
	 * Success needs state "success" and at least one entry; a null or empty list gives false.
	 */
	@Override
	public boolean isSuccess() {
		return super.isSuccess() && info != null && info.size() > 0;
	}
	
	public static class CheckHistoryInfo extends BaseInfo{
		
		private static final long serialVersionUID = 109626491585618038L;
		
		private String checktime;
		private String credit;
		
		public String getChecktime() {
			return checktime;
		}
		public void setChecktime(String checktime) {
			this.checktime = checktime;
		}
		public String getCredit() {
			return credit;
		}
		public void setCredit(String credit) {
			this.credit = credit;
		}
		
		
	}

}
