/*
 * Holds the string codes that report model fields take, grouped by field. Comparisons against them
 * are plain string matches, so the exact value, case included, matters.
 */
package com.valdarex.tempo.bi.report.designer.model;

/**
 * <p>
 * 描述：报表描述类,报表中所有的描述常量<br>
 * </p>
 * 
 */
public class ReportConst {

	// 父节点类型：空，默认，自定义
	public static final String PARENT_CELL_TYPE_EMPTY = "empty";
	/**
	 * CellConfig.leftRelType starts as "default", which equals PARENT_CELL_TYPE_DEFAULT.
	 */
	public static final String PARENT_CELL_TYPE_DEFAULT = "default";
	public static final String PARENT_CELL_TYPE_UDF = "udf";

	// 配置项插入类型：字段插入，文本插入，表达式插入
	public static final String INSERT_CELL_TYPE_FIELD = "field";
	/**
	 * The text insert type is "normalText", the same word as the CellConfig field that holds the
	 * text.
	 */
	public static final String INSERT_CELL_TYPE_TEXT = "normalText";
	public static final String INSERT_CELL_TYPE_EXPRESSION = "expression";

	// 聚合类型
	public static final String AGG_TYPE_GROUP = "group";
	public static final String AGG_TYPE_LIST = "list";
	public static final String AGG_TYPE_SELECT = "select";
	public static final String AGG_TYPE_SUM = "sum";
	public static final String AGG_TYPE_MAX = "max";
	public static final String AGG_TYPE_MIN = "min";
	public static final String AGG_TYPE_AVG = "avg";
	public static final String AGG_TYPE_COUNT = "count";
	public static final String AGG_TYPE_UNIQUECOUNT = "uniqueCount";

	// 扩展类型，其中none代表无扩展,down代表竖向扩展，right代表横向扩展
	public static final String EXTEND_TYPE_NONE = "none";
	/**
	 * EXTEND_TYPE_DOWN is the default extendType of every new CellConfig.
	 */
	public static final String EXTEND_TYPE_DOWN = "down";
	public static final String EXTEND_TYPE_RIGHT = "right";

	// 排序类型
	public static final String SORT_TYPE_NONE = "none";
	public static final String SORT_TYPE_ASC = "asc";
	public static final String SORT_TYPE_DESC = "desc";

	// 条件格式规则类型，普通模式或表达式模式
	public static final String CONDITION_TYPE_NORMAL = "normal";
	public static final String CONDITION_TYPE_EXPRESSION = "expression";
	// 多个条件之间关联方式：与和或
	public static final String CONDITION_RELATION_AND = "and";
	public static final String CONDITION_RELATION_OR = "or";

	// 普通模式规则比较符号：等于、不等于、大于、小于
	public static final String FILTER_RULE_OPERA_EQUAL = "==";
	/**
	 * Each operator code is the symbol itself, such as "!=", rather than a word.
	 */
	public static final String FILTER_RULE_OPERA_NOT_EQUAL = "!=";
	public static final String FILTER_RULE_OPERA_GREATER = ">";
	public static final String FILTER_RULE_OPERA_LESS = "<";

}
