package com.valdarex.tempo.mine.cloud.deployer;

import java.io.Serializable;
import java.util.List;

/**
 * How one sheet maps to a table: the target table name, the column and row index where data
 * starts, and the column descriptions.
 */
class MineSheetMetaData implements Serializable  {
	private static final long serialVersionUID = -8955379030124471680L;
	
	private String tableName;
	private int dataColumnStartIndex;
	private int dataLineStartIndex;
	private List<MineColumnMetaData> columns;
	/**
	 * @return the tableName
	 */
	public String getTableName() {
		return tableName;
	}
	/**
	 * @param tableName the tableName to set
	 */
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	/**
	 * @return the dataColumnStartIndex
	 */
	public int getDataColumnStartIndex() {
		return dataColumnStartIndex;
	}
	/**
	 * @param dataColumnStartIndex the dataColumnStartIndex to set
	 */
	public void setDataColumnStartIndex(int dataColumnStartIndex) {
		this.dataColumnStartIndex = dataColumnStartIndex;
	}
	/**
	 * @return the dataLineStartIndex
	 */
	public int getDataLineStartIndex() {
		return dataLineStartIndex;
	}
	/**
	 * @param dataLineStartIndex the dataLineStartIndex to set
	 */
	public void setDataLineStartIndex(int dataLineStartIndex) {
		this.dataLineStartIndex = dataLineStartIndex;
	}
	/**
	 * @return the columns
	 */
	public List<MineColumnMetaData> getColumns() {
		return columns;
	}
	/**
	 * @param columns the columns to set
	 */
	public void setColumns(List<MineColumnMetaData> columns) {
		this.columns = columns;
	}
	
	
}
