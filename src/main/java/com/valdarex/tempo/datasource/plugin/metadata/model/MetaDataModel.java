/*
 * Carries the options for a metadata listing: a start index for paging, a search word, whether to
 * show titles, sort settings, the data source code and a table alias mapping. It has only plain
 * getters and setters. The two boolean fields are read through isShowWithTitle() and isSortByDir()
 * and written through setShowWithTitle and setSortByDir. By JavaBeans naming, their property names
 * are therefore "showWithTitle" and "sortByDir".
 */
package com.valdarex.tempo.datasource.plugin.metadata.model;

import java.util.Map;

public class MetaDataModel {

	/**
	 * Starts at 0 rather than null, so an unset start index reads as the first position. Every
	 * other reference field starts null and both booleans start false.
	 */
	private Integer startIndex = 0;
	private String searchWord;
	private boolean isShowWithTitle;
	private String sortBy;
	private boolean isSortByDir;
	private String sortType;
	private String sortByDirType;
	private String dataSourceCode;
	private Map<String,Object> tableAliasNameMapping;
	

	public Integer getStartIndex() {
		return startIndex;
	}
	public void setStartIndex(Integer startIndex) {
		this.startIndex = startIndex;
	}
	public String getSearchWord() {
		return searchWord;
	}
	public void setSearchWord(String searchWord) {
		this.searchWord = searchWord;
	}
	public String getSortBy() {
		return sortBy;
	}
	public void setSortBy(String sortBy) {
		this.sortBy = sortBy;
	}
	public String getSortType() {
		return sortType;
	}
	public void setSortType(String sortType) {
		this.sortType = sortType;
	}
	public String getDataSourceCode() {
		return dataSourceCode;
	}
	public void setDataSourceCode(String dataSourceCode) {
		this.dataSourceCode = dataSourceCode;
	}
	public boolean isSortByDir() {
		return isSortByDir;
	}
	public void setSortByDir(boolean isSortByDir) {
		this.isSortByDir = isSortByDir;
	}
	public boolean isShowWithTitle() {
		return isShowWithTitle;
	}
	public void setShowWithTitle(boolean isShowWithTitle) {
		this.isShowWithTitle = isShowWithTitle;
	}
	public String getSortByDirType() {
		return sortByDirType;
	}
	public void setSortByDirType(String sortByDirType) {
		this.sortByDirType = sortByDirType;
	}
	public Map<String, Object> getTableAliasNameMapping() {
		return tableAliasNameMapping;
	}
	public void setTableAliasNameMapping(Map<String, Object> tableAliasNameMapping) {
		this.tableAliasNameMapping = tableAliasNameMapping;
	}

}
