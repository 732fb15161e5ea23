package com.valdarex.tempo.designer.bicommon.dataset.model;

import com.valdarex.tempo.designer.bicommon.datasource.model.DataColumn;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 图表中的一个字段.
 * <ul>
 * <li>name: 数据集中的字段(DataColumn.alias), 或一条 SQL 表达式; aliasName: 查询结果中的列名</li>
 * <li>areaType: dimension、measure、legend(图例)、filter(筛选); areaCode: 字段在图形中的位置(color、xAxis...)</li>
 * <li>type: 字段类型 STRING、INT、DOUBLE、NUMBER、DATE...; DATE 维度按 dateFormatter(如 yyyy-MM)格式化</li>
 * <li>expression: 取值规则. type 为 AGG(默认)时度量按 options.agg(SUM、AVG、COUNT、COUNT_DISTINCT、MAX、MIN、
 * STDDEV_POP、VAR_POP)聚合, 为 NONE 时不聚合; isGroup 为 false 时字段不参与分组(名称原样取值);
 * order 为 {type: ASC|DESC} 时按该字段排序; 筛选字段的条件为 options {oper, value}</li>
 * <li>calculate: 计算字段, 取值为 targetColumn 的表达式; aggExpr: 该表达式已含聚合</li>
 * </ul>
 */
public class SceneColumn implements Serializable {

	private static final long serialVersionUID = 2385017467437155880L;

	private String name;
	private String aliasName;
	private String title;
	private String aliasTitle;
	private String suffixTitle;
	private String areaType;
	private String areaCode;
	private String type;
	private Map<String, Object> expression;
	private DataColumn targetColumn;
	private List<String> tableName;
	private String dateFormatter;
	private Integer index;
	private String datasetId;
	private String originalName;
	private String flagType;
	private boolean calculate;
	private boolean aggExpr;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAliasName() {
		return aliasName;
	}

	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAliasTitle() {
		return aliasTitle;
	}

	public void setAliasTitle(String aliasTitle) {
		this.aliasTitle = aliasTitle;
	}

	public String getSuffixTitle() {
		return suffixTitle;
	}

	public void setSuffixTitle(String suffixTitle) {
		this.suffixTitle = suffixTitle;
	}

	public String getAreaType() {
		return areaType;
	}

	public void setAreaType(String areaType) {
		this.areaType = areaType;
	}

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Map<String, Object> getExpression() {
		return expression;
	}

	public void setExpression(Map<String, Object> expression) {
		this.expression = expression;
	}

	public DataColumn getTargetColumn() {
		return targetColumn;
	}

	public void setTargetColumn(DataColumn targetColumn) {
		this.targetColumn = targetColumn;
	}

	public List<String> getTableName() {
		return tableName;
	}

	public void setTableName(List<String> tableName) {
		this.tableName = tableName;
	}

	public String getDateFormatter() {
		return dateFormatter;
	}

	public void setDateFormatter(String dateFormatter) {
		this.dateFormatter = dateFormatter;
	}

	public Integer getIndex() {
		return index;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}

	public String getDatasetId() {
		return datasetId;
	}

	public void setDatasetId(String datasetId) {
		this.datasetId = datasetId;
	}

	public String getOriginalName() {
		return originalName;
	}

	public void setOriginalName(String originalName) {
		this.originalName = originalName;
	}

	public String getFlagType() {
		return flagType;
	}

	public void setFlagType(String flagType) {
		this.flagType = flagType;
	}

	public boolean isCalculate() {
		return calculate;
	}

	public void setCalculate(boolean calculate) {
		this.calculate = calculate;
	}

	public boolean isAggExpr() {
		return aggExpr;
	}

	public void setAggExpr(boolean aggExpr) {
		this.aggExpr = aggExpr;
	}
}
