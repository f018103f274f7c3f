/*
 * Holds a list of EventApplyInfo entries, each with zdmc, an integer zdlx, actid and a
 * comma-joined svalue string that getValues splits into separate strings.
 */
package com.android.yuu1.model;

import com.android.yuu1.util.New;

import java.util.Arrays;
import java.util.List;

public class EventApplyBean extends BaseBean{
	
	private static final long serialVersionUID = 1127000876274038937L;
	
	/**
	 * Starts as the list New.list() returns, but setInfo can replace it with null, which is why
	 * isSuccess still checks for null.
	 */
	private List<EventApplyInfo> info = New.list();

	public List<EventApplyInfo> getInfo() {
		return info;
	}

	public void setInfo(List<EventApplyInfo> info) {
		this.info = info;
	}
	
	@Override
	public boolean isSuccess() {
		
		return super.isSuccess() && null != info && info.size() > 0;
	}

	public static class EventApplyInfo extends BaseInfo{

		
		private static final long serialVersionUID = 4330628419767032076L;
		
		private String zdmc;
		private int zdlx;
		private String svalue;
		private String actid;
		private List<String> values;
		
		/**
		 * Re-splits svalue on every call and overwrites values; "a,b," gives [a, b] because split
		 * drops trailing empty strings, a null svalue throws NullPointerException, and the
		 * Arrays.asList result is fixed-size, so add or remove throw.
		 */
		public List<String> getValues() {
			values = Arrays.asList(svalue.split(","));
			return values;
		}
		
		public String getActid() {
			return actid;
		}
		public void setActid(String actid) {
			this.actid = actid;
		}
		
		public String getZdmc() {
			return zdmc;
		}
		public void setZdmc(String zdmc) {
			this.zdmc = zdmc;
		}
		public int getZdlx() {
			return zdlx;
		}
		public void setZdlx(int zdlx) {
			this.zdlx = zdlx;
		}
		public String getSvalue() {
			return svalue;
		}
		public void setSvalue(String svalue) {
			this.svalue = svalue;
		}
		
	}
	
	
}
