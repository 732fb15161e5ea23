package com.valdarex.tempo.mine.cloud.deployer;

import java.io.Serializable;
import java.util.Map;

/**
 * One sheet column: its index, its type name and its column name.
 */
class MineColumnMetaData implements Serializable  {
	private static final long serialVersionUID = -7715101902090929414L;

	private int colIndex;
	private String type;
	private String columnName;
	
	/**
	 * Type names set by ExcelUtil; they are the keys looked up in getColumnType.
	 */
	public static final String TYPE_STRING = "STRING";
	public static final String TYPE_NUMBER = "DOUBLE";
	public static final String TYPE_DATE = "DATE";
	public static final String TYPE_BOOL = "BOOL";
	public static final String TYPE_FORMULA = "FORMULA";
	/**
	 * @return the colIndex
	 */
	public int getColIndex() {
		return colIndex;
	}
	/**
	 * @param colIndex the colIndex to set
	 */
	public void setColIndex(int colIndex) {
		this.colIndex = colIndex;
	}
	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}
	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}
	
	/**
	 * Maps this column's type name to a database column type through the given map. Types with no
	 * entry become VARCHAR(500); the map must not be null.
	 */
	public String getColumnType(Map<String, String> types, String dbType) {
		if(types.get(type) != null)
			return types.get(type);
		else
			return "VARCHAR(500)";
	}
	/**
	 * @return the columnName
	 */
	public String getColumnName() {
		return columnName;
	}
	/**
	 * @param columnName the columnName to set
	 */
	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}	
	
}
