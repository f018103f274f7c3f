/*
 * Serves as the common Serializable parent of the result beans, carrying state, msg, page,
 * addscore, md5Code and content, and deciding success by comparing state to a fixed string.
 * Subclasses add their own info field and override isSuccess and getList so those calls reflect
 * it. The nested Page and BaseInfo types are the shared pieces for paging data and for the entry
 * types.
 */
package com.android.yuu1.model;

import com.android.yuu1.util.New;

import java.io.Serializable;
import java.util.List;

public class BaseBean implements Serializable{

	/**
	 * Changing this value makes earlier serialized forms of the class fail to deserialize.
	 */
	private static final long serialVersionUID = 8690614434476187660L;
	
	public static final String STATE_SUCCESS = "success";
	public static final String STATE_LAST = "lastest";
	
	private String state;
	private Page page;
	private String msg;
	private String addscore;
	private String md5Code;
	private String content;
	
	public static final String LINK_TO_GAME_DETAIL = "1";
	public static final String LINK_TO_GIFT_DETAIL = "2";
	public static final String LINK_TO_ARTICLE_DETAIL = "3";
	public static final String LINK_TO_CUSTOM = "4";
	public static final String LINK_TO_GIFT_LIST = "5";
	public static final String LINK_TO_GAME_CATEGORY = "6";
	public static final String LINK_TO_EVENT_DETAIL = "7";
	public static final String LINK_TO_COLLECT_DETAIL = "8";
	public static final String LINK_TO_DAY_RECOMMEND = "9";
	public static final String LINK_TO_EXPLORE_LIST = "10";
	public static final String LINK_TO_EVENT_LIST = "11";
	
	public String getAddscore() {
		return addscore;
	}
	public void setAddscore(String addscore) {
		this.addscore = addscore;
	}
	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
	public Page getPage() {
		return page;
	}
	public void setPage(Page page) {
		this.page = page;
	}
	
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	
	/**
	 * Calling equals on the constant keeps this null-safe, so a null state yields false rather
	 * than throwing.
	 */
	public boolean isSuccess(){
		return STATE_SUCCESS.equals(state);
	}
	
	public boolean isLastest(){
		return STATE_LAST.equals(state);
	}
	public String getMd5Code() {
		return md5Code;
	}
	public void setMd5Code(String md5Code) {
		this.md5Code = md5Code;
	}
	
	public String getContent() {
		return content;
	}
	
	public void setContent(String mContent) {
		this.content = mContent;
	}
	
	/**
	 * Treats null the same as an empty list, so callers need no separate null check.
	 */
	public static boolean isEmpty(List list){
		return list == null || list.isEmpty();
	}
	
	/**
	 * Fallback for beans with no list of their own; subclasses that hold an info list override
	 * this to return it.
	 */
	public List getList(){
		return New.list();
	}
	
	/**
	 * Yields 0 when no Page object was set, so callers get a number even for results without
	 * paging.
	 */
	public int getCurrentPage(){
		return page == null ? 0 : page.getPage();
	}
	
	public static class Page implements Serializable{

		private static final long serialVersionUID = -4293060599762318771L;
		
		private int page;
		private int total;
		private int size;
		
		public int getPage() {
			return page;
		}
		public void setPage(int page) {
			this.page = page;
		}
		public int getTotal() {
			return total;
		}
		public void setTotal(int total) {
			this.total = total;
		}
		public int getSize() {
			return size;
		}
		public void setSize(int size) {
			this.size = size;
		}
		
	}
	
	public static class BaseInfo implements Serializable{

		private static final long serialVersionUID = -6143086327622716344L;
		
	}
}
