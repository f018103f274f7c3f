/*
 * Holds an update-check response as a list of UpdateInfo, with success meaning the base check plus
 * a non-empty list. Each entry keeps its version, flags, text and source as strings, and
 * mustUpdate turns the update flag into a boolean.
 */
package com.android.yuu1.model;

import java.util.List;

public class UpdateBean extends BaseBean {
	private static final long serialVersionUID = 1969674712462944618L;
	private List<UpdateInfo> info;

	public List<UpdateInfo> getInfo() {
		return info;
	}

	@Override
	public boolean isSuccess() {
		// Reads as "non-null and non-empty"; the null test short-circuits before isEmpty is
		// called.
		return super.isSuccess() && !(info == null || info.isEmpty());
	}

	public void setInfo(List<UpdateInfo> info) {
		this.info = info;
	}

	/**
	 * Declared as a non-static inner class, so every UpdateInfo instance is tied to an enclosing
	 * UpdateBean instance.
	 */
	public class UpdateInfo extends BaseInfo {
		private static final long serialVersionUID = 1L;
		private String hasNewVersion;
		private String ver;
		private String update;
		private String text;
		private String src;

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public String getVer() {
			return ver;
		}

		public void setVer(String ver) {
			this.ver = ver;
		}

		public String getUpdate() {
			return update;
		}

		public void setUpdate(String update) {
			this.update = update;
		}

		public String getSrc() {
			return src;
		}

		public void setSrc(String src) {
			this.src = src;
		}

		/**
		 * Only the exact string "1" forces an update, so "0" and null both give false.
		 */
		public boolean mustUpdate() {
			return "1".equals(update);
		}

		/**
		 * Unlike update, this flag has no boolean helper and comes back as the raw string.
		 */
		public String getHasNewVersion() {
			return hasNewVersion;
		}

		public void setHasNewVersion(String hasNewVersion) {
			this.hasNewVersion = hasNewVersion;
		}

	}

}
