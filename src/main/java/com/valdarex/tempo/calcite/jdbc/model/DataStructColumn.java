package com.valdarex.tempo.calcite.jdbc.model;

/**
 * 数据结构模型的一列：名称、类型(string、number、int、boolean、date)、日期格式、描述(标题)、
 * 在返回数据中的路径(JSON 为 JSONPath 如 .rows.name，XML 为 /root/row/name，CSV 为列序号)。
 */
public class DataStructColumn {

	private String name;

	private String type;

	private String format;

	private String desc;

	private String pathExpr;

	public DataStructColumn() {
	}

	public DataStructColumn(String name, String desc, String type, String pathExpr, String format) {
		this.name = name;
		this.desc = desc;
		this.type = type;
		this.pathExpr = pathExpr;
		this.format = format;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getPathExpr() {
		return pathExpr;
	}

	public void setPathExpr(String pathExpr) {
		this.pathExpr = pathExpr;
	}
}
