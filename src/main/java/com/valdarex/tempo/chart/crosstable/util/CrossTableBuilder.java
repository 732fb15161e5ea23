/*
 * Holds the column lists, aliases, properties and precomputed total and subtotal grids needed to
 * render one cross table. Each call to buildChartXMl hands them to a new XMLDataBuilder. Fields
 * are set through the constructor or the setters and are read only when a build runs, so a setter
 * change affects the next build. Getters return the stored collections themselves, so changes made
 * through them also reach later builds.
 */
package com.valdarex.tempo.chart.crosstable.util;

import com.valdarex.tempo.cube.TempoDataGrid;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;

//构建建交叉表数据用的中间对象
public class CrossTableBuilder {
    public static final String ALIAS = "alias"; 
    public static final String DATA_TYPE = "data_type";
    public static final String DATA_FORMAT = "data_format";
    //页面功能参数
	//设置全部维度
	private ArrayList<String> allXColumn;
	private ArrayList<String> allYColumn;
	//设置全部量度
	private ArrayList<String> allMColumn;
	//设置全部量度数据类型 Map M_name,m_property,type
	private Map<String, Map<String,String>> allM_Name_Type_Mapping;
	
	/**
	 * allXAlias and allYAlias are passed to createXML, not to the XMLDataBuilder constructor.
	 */
	private Map<String, String> allXAlias;
	private Map<String, String> allYAlias;
	//设置全部属性
	private Map<String, Map<String,String>> dimXProperties;
	private Map<String, Map<String,String>> dimYProperties;
	//设置量度属性
	private Map<String, Map<String,String>> measureProperties;

	//行总计
	private TempoDataGrid rowTotalInfo;
	//列总计
	private TempoDataGrid colTotalInfo;
	//分组总计(按列)
	private Map<Integer, TempoDataGrid> rowSubTotalsTotalInfo;
	//分组总计(按行)
	private Map<Integer, TempoDataGrid> colSubTotalsTotalInfo;
	//小计
	private Map<String, TempoDataGrid> subsubInfo;
	
	/**
	 * Arguments are positional, and colTotalInfo comes before rowTotalInfo, the reverse of the
	 * field order; swapping them would exchange row and column totals without any error. All
	 * references are stored as given.
	 */
	public CrossTableBuilder(ArrayList<String> allXColumn,
			ArrayList<String> allYColumn, ArrayList<String> allMColumn,
			Map<String, Map<String, String>> allMNameTypeMapping,
			Map<String, String> allXAlias,
			Map<String, String> allYAlias,
			Map<String, Map<String, String>> dimXProperties,
			Map<String, Map<String, String>> dimYProperties, Map<String, Map<String, String>> measureProperties,
			TempoDataGrid colTotalInfo, TempoDataGrid rowTotalInfo, 
			Map<Integer, TempoDataGrid> rowSubTotalsTotalInfo,Map<Integer, TempoDataGrid> colSubTotalsTotalInfo,Map<String, TempoDataGrid> subsubInfo){
		this.allXColumn = allXColumn;
		this.allYColumn = allYColumn;
		this.allMColumn = allMColumn;
		this.allM_Name_Type_Mapping = allMNameTypeMapping;
		this.allXAlias = allXAlias;
		this.allYAlias = allYAlias;
		this.dimXProperties = dimXProperties;
		this.dimYProperties = dimYProperties;
		this.measureProperties = measureProperties;
		this.colTotalInfo = colTotalInfo;
		this.rowTotalInfo = rowTotalInfo;
		this.rowSubTotalsTotalInfo = rowSubTotalsTotalInfo;
		this.colSubTotalsTotalInfo = colSubTotalsTotalInfo;
		this.subsubInfo = subsubInfo;
	}
	//构建交叉表
	public Map<String, String> buildChartXMl(TempoDataGrid dataGrid, int pageNum, int colMaxNum, Boolean colSumShow, Boolean rowSumShow)
			throws SQLException, OverMaxCellException {
		// A new XMLDataBuilder is built for each call, so no state carries over between builds.
		// The dimension lists, properties and sum flags configure the builder; the data, aliases,
		// measure types, totals, page number and colMaxNum go to createXML. SQLException and
		// OverMaxCellException from it pass through unchanged.
		return new XMLDataBuilder(allXColumn,allYColumn,allMColumn,dimXProperties,dimYProperties,measureProperties,colSumShow,rowSumShow).createXML(
				dataGrid, allXAlias, allYAlias, allM_Name_Type_Mapping, colTotalInfo, rowTotalInfo, pageNum, rowSubTotalsTotalInfo,
				colSubTotalsTotalInfo,subsubInfo,colMaxNum);
	}

    
	public Map<String, TempoDataGrid> getSubsubInfo() {
		return subsubInfo;
	}


	public void setSubsubInfo(Map<String, TempoDataGrid> subsubInfo) {
		this.subsubInfo = subsubInfo;
	}


	public TempoDataGrid getRowTotalInfo() {
		return rowTotalInfo;
	}


	public void setRowTotalInfo(TempoDataGrid rowTotalInfo) {
		this.rowTotalInfo = rowTotalInfo;
	}


	public TempoDataGrid getColTotalInfo() {
		return colTotalInfo;
	}


	public void setColTotalInfo(TempoDataGrid colTotalInfo) {
		this.colTotalInfo = colTotalInfo;
	}


	/**
	 * Returns rowSubTotalsTotalInfo, the same map that getRowSubTotalsTotalInfo returns.
	 */
	public Map<Integer, TempoDataGrid> getRowTotalsTotalInfo() {
		return rowSubTotalsTotalInfo;
	}


	/**
	 * Assigns colSubTotalsTotalInfo, whatever the parameter is called.
	 */
	public void setColSubTotalsTotalInfo(Map<Integer, TempoDataGrid> rowTotalsTotalInfo) {
		this.colSubTotalsTotalInfo = rowTotalsTotalInfo;
	}


	public Map<Integer, TempoDataGrid> getRowSubTotalsTotalInfo() {
		return rowSubTotalsTotalInfo;
	}


	public void setRowSubTotalsTotalInfo(
			Map<Integer, TempoDataGrid> rowSubTotalsTotalInfo) {
		this.rowSubTotalsTotalInfo = rowSubTotalsTotalInfo;
	}


	public Map<Integer, TempoDataGrid> getColSubTotalsTotalInfo() {
		return colSubTotalsTotalInfo;
	}
	
	public ArrayList<String> getAllXColumn() {
		return allXColumn;
	}
	
	public void setAllXColumn(ArrayList<String> allXColumn) {
		this.allXColumn = allXColumn;
	}
	
	public ArrayList<String> getAllYColumn() {
		return allYColumn;
	}
	
	public void setAllYColumn(ArrayList<String> allYColumn) {
		this.allYColumn = allYColumn;
	}
	
	public ArrayList<String> getAllMColumn() {
		return allMColumn;
	}
	
	public void setAllMColumn(ArrayList<String> allMColumn) {
		this.allMColumn = allMColumn;
	}
	
	public Map<String, Map<String, String>> getAllMNameTypeMapping() {
		return allM_Name_Type_Mapping;
	}



	public void setAllMNameTypeMapping(
			Map<String, Map<String, String>> allMNameTypeMapping) {
		this.allM_Name_Type_Mapping = allMNameTypeMapping;
	}



	public Map<String, String> getAllXAlias() {
		return allXAlias;
	}
	
	public void setAllXAlias(Map<String, String> allXAlias) {
		this.allXAlias = allXAlias;
	}
	
	public Map<String, String> getAllYAlias() {
		return allYAlias;
	}
	
	public void setAllYAlias(Map<String, String> allYAlias) {
		this.allYAlias = allYAlias;
	}
	
	public Map<String, Map<String,String>> getDimXProperties() {
		return dimXProperties;
	}
	
	public void setDimXProperties(Map<String, Map<String,String>> dimXProperties) {
		this.dimXProperties = dimXProperties;
	}
	
	public Map<String, Map<String,String>> getDimYProperties() {
		return dimYProperties;
	}
	
	public void setDimYProperties(Map<String, Map<String,String>> dimYProperties) {
		this.dimYProperties = dimYProperties;
	}
	
	public Map<String, Map<String,String>> getMeasureProperties() {
		return measureProperties;
	}
	
	public void setMeasureProperties(Map<String, Map<String,String>> measureProperties) {
		this.measureProperties = measureProperties;
	}
	
}
