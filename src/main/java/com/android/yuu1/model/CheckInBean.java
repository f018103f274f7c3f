/*
 * Carries a single CheckinInfo object rather than a list, holding string fields for signin,
 * lea_signinday, credit, time, checktime and addscore.
 */
package com.android.yuu1.model;

/**
 * Neither isSuccess nor getList is overridden, so success depends only on state, info may still be
 * null when isSuccess is true, and getList falls back to BaseBean's version.
 */
public class CheckInBean extends BaseBean {

	private static final long serialVersionUID = 3022217170385890488L;
	
	private CheckinInfo info;

	public CheckinInfo getInfo() {
		return info;
	}

	public void setInfo(CheckinInfo info) {
		this.info = info;
	}

	public static class CheckinInfo extends BaseInfo{
		
		private static final long serialVersionUID = 8919950949939650621L;
		private String signin;
		private String lea_signinday;
		private String credit;
		private String time;
		private String checktime;
		/**
		 * This addscore is separate from the addscore field BaseBean declares; the two are set and
		 * read independently.
		 */
		private String addscore;
		
		
		public String getSignin() {
			return signin;
		}
		public void setSignin(String signin) {
			this.signin = signin;
		}
		public String getLea_signinday() {
			return lea_signinday;
		}
		public void setLea_signinday(String lea_signinday) {
			this.lea_signinday = lea_signinday;
		}
		public String getCredit() {
			return credit;
		}
		public void setCredit(String credit) {
			this.credit = credit;
		}
		public String getTime() {
			return time;
		}
		public void setTime(String time) {
			this.time = time;
		}
		public String getChecktime() {
			return checktime;
		}
		public void setChecktime(String checktime) {
			this.checktime = checktime;
		}
		public String getAddscore() {
			return addscore;
		}
		public void setAddscore(String addscore) {
			this.addscore = addscore;
		}
		
		
	}

}
