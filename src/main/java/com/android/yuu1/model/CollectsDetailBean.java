/*
 * Holds a list of CollectsInfo entries, each with id, ztname, description, glid, pubdate, issub
 * and its own list of GameBean.GameInfo items. Callers get only the first entry through
 * getFirstInfo, and the bean counts as successful only when the list has at least one entry.
 */
package com.android.yuu1.model;

import java.util.List;

public class CollectsDetailBean extends BaseBean{

	private static final long serialVersionUID = 3832489964465947208L;
	
	private List<CollectsInfo> info;
	
	/**
	 * Returns null rather than throwing when info is null or empty, so callers must check the
	 * result before use.
	 */
	public CollectsInfo getFirstInfo()
	{
		return info!=null && !info.isEmpty()?info.get(0):null;
	}
	
	
	
	@Override
	public boolean isSuccess() {
		return super.isSuccess() && info != null && !info.isEmpty();
	}



	public static class CollectsInfo extends BaseInfo{

		private static final long serialVersionUID = -9094089377810910020L;
		
		private String id;
		private String ztname;
		private String description;
		private String glid;
		private List<GameBean.GameInfo> list;
		private String pubdate;
		private String issub;
		
		public String getIssub() {
			return issub;
		}
		public void setIssub(String issub) {
			this.issub = issub;
		}
		public String getPubdate() {
			return pubdate;
		}
		public void setPubdate(String pubdate) {
			this.pubdate = pubdate;
		}
		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		public String getZtname() {
			return ztname;
		}
		public void setZtname(String ztname) {
			this.ztname = ztname;
		}
		public String getDescription() {
			return description;
		}
		public void setDescription(String description) {
			this.description = description;
		}
		public String getGlid() {
			return glid;
		}
		public void setGlid(String glid) {
			this.glid = glid;
		}
		/**
		 * This nested game list is unrelated to BaseBean.getList, which this bean does not
		 * override.
		 */
		public List<GameBean.GameInfo> getList() {
			return list;
		}
		public void setList(List<GameBean.GameInfo> list) {
			this.list = list;
		}
		
		
		
	}
}
