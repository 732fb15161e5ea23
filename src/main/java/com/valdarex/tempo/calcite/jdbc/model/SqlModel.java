/*
 * Holds a query: the SQL text, a begin and an end limit, and two SqlParams sets. One set holds
 * query parameters and the other HTTP header values, each keyed by model key and parameter key.
 */
package com.valdarex.tempo.calcite.jdbc.model;

/**
 * 数据查询模型，可以增加 参数以及sql
 */
public class SqlModel {

	/**
	 * Both limits start at -1 and keep that value unless set.
	 */
	int limitBegin = -1;
	int limitEnd = -1;

	public void addParam(String modelKey, String parmKey, String paramValue) {
		params.addParam(modelKey, parmKey, paramValue);
	}

	public void addHttpHeadParam(String modelKey, String parmKey,
			String paramValue) {
		httpHeads.addParam(modelKey, parmKey, paramValue);
	}

	String sql;
	/**
	 * Both sets are created with the object, so addParam and addHttpHeadParam work right after
	 * construction.
	 */
	SqlParams params = new SqlParams();
	SqlParams httpHeads = new SqlParams();

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public SqlParams getParams() {
		return params;
	}

	public void setParams(SqlParams params) {
		this.params = params;
	}

	public SqlParams getHttpHeads() {
		return httpHeads;
	}

	public void setHttpHeads(SqlParams httpHeads) {
		this.httpHeads = httpHeads;
	}

	public int getLimitBegin() {
		return limitBegin;
	}

	public void setLimitBegin(int limitBegin) {
		this.limitBegin = limitBegin;
	}

	public int getLimitEnd() {
		return limitEnd;
	}

	public void setLimitEnd(int limitEnd) {
		this.limitEnd = limitEnd;
	}

}
