package com.valdarex.tempo.bi.report.core.model.data;

/**
 * 数据集的一列：名称(场景列的别名)、标题、类型与其在场景列中的位置
 */
public class Column {

	public enum ETYPE {
		CHAR, NUMBER, DOUBLE, FLOAT, INT, LONG, DATE, TIMESTAMP
	}

	private String name;

	private String title;

	private ETYPE type = ETYPE.CHAR;

	private int index;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public ETYPE getType() {
		return type;
	}

	public void setType(ETYPE type) {
		this.type = type;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}
