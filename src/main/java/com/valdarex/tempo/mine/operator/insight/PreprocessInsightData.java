/*
 * Collects a preprocessing result for display: a map of overview descriptions, locale-key lists
 * for child and profile descriptions, a profile string and a list of titled tables. The lists and
 * the map start empty, so the add and put methods work on a new instance. putViewDesc rejects a
 * null key or value with IllegalArgumentException. TitleTable is a plain holder of title, header
 * row, body rows and description.
 */
package com.valdarex.tempo.mine.operator.insight;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PreprocessInsightData extends InsightData {
	private static final long serialVersionUID = -4199060769740935699L;

	/**
	 * This is a HashMap, so a repeated descKey in putViewDesc overwrites the earlier description.
	 */
	private Map<String, String> overViewDesc = new HashMap<String, String>();

	public List<String> getChildLocaleKeyList() {
		return childLocaleKeyList;
	}

	/**
	 * 用于存放子过程每个结果的概述描述key
	 */
	private List<String> childLocaleKeyList = new ArrayList<String>();
	
	private List<TitleTable> titleTables = new ArrayList<TitleTable>();
	
	private String profile;
	
	private List<String> profileLocaleKeyList = new ArrayList<String>();
	
	public List<String> getProfileLocaleKeyList() {
		return profileLocaleKeyList;
	}
	
	/**
	 * The table is not stored until addTitleTable is called.
	 */
	public TitleTable createTitleTable(){
		// Each call returns a new table with all fields null.
		return new TitleTable();
	}
	
	public void addTitleTable(TitleTable tT){
		titleTables.add(tT);
	}
	
	public List<TitleTable> getTitleTables() {
		return titleTables;
	}

	/**
	 * The given list becomes the one addTitleTable appends to, so it must be modifiable.
	 */
	public void setTitleTables(List<TitleTable> titleTables) {
		this.titleTables = titleTables;
	}

	public void addProfileLocaleKeyLabel(String i18nLabel){
		profileLocaleKeyList.add(i18nLabel);
	}

	public PreprocessInsightData() {
	}

	public PreprocessInsightData(String port) {
		super(port);
	}

	public Map<String, String> getOverViewDesc() {
		return overViewDesc;
	}

	public void putViewDesc(String descKey, String descValue) {
		if (descKey == null || descValue == null)
			throw new IllegalArgumentException(
					"overViewDesc key or value can't be null!");
		overViewDesc.put(descKey, descValue);
	}

	public void addChildLocaleKey(String childLocaleKey) {
		childLocaleKeyList.add(childLocaleKey);
	}

	public String getProfile() {
		return profile;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}

	public static class TitleTable {
		/**
		 * These fields are package-private, so classes in this package can also read them directly
		 * without the accessors.
		 */
		String title;
		List<String> head;
		List<ArrayList<String>> body;
		String describ;

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public List<String> getHead() {
			return head;
		}

		public void setHead(List<String> head) {
			this.head = head;
		}

		public List<ArrayList<String>> getBody() {
			return body;
		}

		public void setBody(List<ArrayList<String>> body) {
			this.body = body;
		}

		public String getDescrib() {
			return describ;
		}

		public void setDescrib(String descirb) {
			this.describ = descirb;
		}
		
	}
}
