/*
 * Bean describing one report cell: its name and parent links, how content is inserted (field, text
 * or expression) and aggregated, its grid position and span. It also holds optional style, number
 * format, paging, filter, conditional format, sort, drill, link, slant header, merge extension,
 * range and fill-in component settings. Only setComponentPro does more than store a value. A
 * property map that names a class also replaces cellComponent with an instance built from that
 * map.
 */
package com.valdarex.tempo.bi.report.designer.model;

import com.valdarex.tempo.bi.report.core.Range;
import com.valdarex.tempo.bi.report.core.model.format.DecimalFormator;
import com.valdarex.tempo.bi.report.designer.datafill.model.CellComponent;
import com.valdarex.tempo.bi.report.designer.model.condition.CellConditionFilter;
import com.valdarex.tempo.bi.report.designer.model.condition.CellConditionFormatter;
import com.valdarex.tempo.bi.report.designer.model.drill.CellDrill;
import com.valdarex.tempo.bi.report.designer.model.link.CellLink;
import com.valdarex.tempo.bi.report.designer.model.order.SortOpt;
import com.valdarex.tempo.bi.report.designer.model.page.PageOpt;
import com.valdarex.tempo.utils.BeanToMapUtil;

import java.util.List;
import java.util.Map;

/**
 * 
 * <p>
 * 描述：单元格配置项<br>
 * 
 * </p>
 */
public class CellConfig {
	// 单元格名称，单元格唯一标识符
	private String cellName;

	// 与标头单元的关联方式
	private String leftRelType = "default";

	// 左父单元格名称
	private String leftParentName = "";

	/**
	 * Starts as an empty string, as leftParentName does, and stays non-null unless a setter passes
	 * null.
	 */
	private String topParentName = "";

	// 单元格绑定类型，包括插入表字段，直接插入文本，插入表达式
	private String cellInsertType;

	// 字段的信息
	private FieldInfo fieldInfo;

	// 聚合类型，包括分组，列表，求和，求最大最小值，平均值，计数以及去重计数
	private String aggType;

	// 表达式
	private String expression;

	// 表达式字段信息
	private List<FieldInfo> expFieldInfos;

	// 如果是直接输入文本，则普通文本值
	private String normalText = "";

	/**
	 * Row and column start at -1, below any valid index, until they are set. Spans start at 1, a
	 * single unmerged cell.
	 */
	private int rnum = -1;
	private int cnum = -1;
	private int rowspan = 1;
	private int colspan = 1;

	// 样式配置项
	private CellStyle style;
	// 数字格式化
	private DecimalFormator decimalFormatter;
	// 分页相关配置项
	private PageOpt pageOpt;

	// 单元格扩展类型，包括不扩展、竖向扩展、横向扩展
	private String extendType = ReportConst.EXTEND_TYPE_DOWN;

	// 单元格过滤规则
	private CellConditionFilter cellConditionFilter;

	// 单元格样式规则
	private CellConditionFormatter cellConditionFormatter;

	// 排序配置项
	private SortOpt sortOpt;

	// 单元格钻取配置
	protected CellDrill cellDrill;

	// 单元格链接配置
	private CellLink cellLink;

	// 斜头表实体类
	private SlantHeadOpt slantHeadOpt;

	// 合并单元格扩展配置（是否可以在横或竖方向上扩展）
	private CellExtend cellExtend;

	// 范围选择单元格
	private Range range;

	/**
	 * The accessors are named isContentWrap and setContentWrap, so bean tools see this property as
	 * contentWrap.
	 */
	private boolean isContentWrap;

	// 报表插入的数据填报组件（如果有）
	private CellComponent cellComponent;

	// 数据填报组件相关属性（如果有）
	private Map<String, Object> componentPro;

	public String getCellName() {
		return cellName;
	}

	public void setCellName(String cellName) {
		this.cellName = cellName;
	}

	public String getLeftRelType() {
		return leftRelType;
	}

	public void setLeftRelType(String leftRelType) {
		this.leftRelType = leftRelType;
	}

	public String getLeftParentName() {
		return leftParentName;
	}

	public void setLeftParentName(String leftParentName) {
		this.leftParentName = leftParentName;
	}

	public String getTopParentName() {
		return topParentName;
	}

	public void setTopParentName(String topParentName) {
		this.topParentName = topParentName;
	}

	public String getCellInsertType() {
		return cellInsertType;
	}

	/**
	 * The ReportConst insert types are "field", "normalText" and "expression". This setter stores
	 * any string without checking it.
	 */
	public void setCellInsertType(String cellInsertType) {
		this.cellInsertType = cellInsertType;
	}

	public FieldInfo getFieldInfo() {
		return fieldInfo;
	}

	public void setFieldInfo(FieldInfo fieldInfo) {
		this.fieldInfo = fieldInfo;
	}

	public String getAggType() {
		return aggType;
	}

	/**
	 * The ReportConst.AGG_TYPE_* strings, such as "sum" or "uniqueCount", name the aggregations.
	 * This setter stores any string without checking it.
	 */
	public void setAggType(String aggType) {
		this.aggType = aggType;
	}

	public String getNormalText() {
		return normalText;
	}

	public void setNormalText(String normalText) {
		this.normalText = normalText;
	}

	public int getRnum() {
		return rnum;
	}

	public void setRnum(int rnum) {
		this.rnum = rnum;
	}

	public int getCnum() {
		return cnum;
	}

	public void setCnum(int cnum) {
		this.cnum = cnum;
	}

	/**
	 * Defaults to ReportConst.EXTEND_TYPE_DOWN ("down"). The other extend codes are "none" and
	 * "right".
	 */
	public String getExtendType() {
		return extendType;
	}

	public void setExtendType(String extendType) {
		this.extendType = extendType;
	}

	public int getRowspan() {
		return rowspan;
	}

	public void setRowspan(int rowspan) {
		this.rowspan = rowspan;
	}

	public int getColspan() {
		return colspan;
	}

	public void setColspan(int colspan) {
		this.colspan = colspan;
	}

	public CellStyle getStyle() {
		return style;
	}

	public void setStyle(CellStyle style) {
		this.style = style;
	}

	public DecimalFormator getDecimalFormatter() {
		return decimalFormatter;
	}

	public void setDecimalFormatter(DecimalFormator decimalFormatter) {
		this.decimalFormatter = decimalFormatter;
	}

	public PageOpt getPageOpt() {
		return pageOpt;
	}

	public void setPageOpt(PageOpt pageOpt) {
		this.pageOpt = pageOpt;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public List<FieldInfo> getExpFieldInfos() {
		return expFieldInfos;
	}

	public void setExpFieldInfos(List<FieldInfo> expFieldInfos) {
		this.expFieldInfos = expFieldInfos;
	}

	public CellConditionFilter getCellConditionFilter() {
		return cellConditionFilter;
	}

	public void setCellConditionFilter(CellConditionFilter cellConditionFilter) {
		this.cellConditionFilter = cellConditionFilter;
	}

	public CellConditionFormatter getCellConditionFormatter() {
		return cellConditionFormatter;
	}

	public void setCellConditionFormatter(CellConditionFormatter cellConditionFormatter) {
		this.cellConditionFormatter = cellConditionFormatter;
	}

	public SortOpt getSortOpt() {
		return sortOpt;
	}

	public void setSortOpt(SortOpt sortOpt) {
		this.sortOpt = sortOpt;
	}

	public CellLink getCellLink() {
		return cellLink;
	}

	public void setCellLink(CellLink cellLink) {
		this.cellLink = cellLink;
	}

	public CellDrill getCellDrill() {
		return cellDrill;
	}

	public void setCellDrill(CellDrill cellDrill) {
		this.cellDrill = cellDrill;
	}

	public SlantHeadOpt getSlantHeadOpt() {
		return slantHeadOpt;
	}

	public void setSlantHeadOpt(SlantHeadOpt slantHeadOpt) {
		this.slantHeadOpt = slantHeadOpt;
	}

	public CellExtend getCellExtend() {
		return cellExtend;
	}

	public void setCellExtend(CellExtend cellExtend) {
		this.cellExtend = cellExtend;
	}

	public Range getRange() {
		return range;
	}

	public void setRange(Range range) {
		this.range = range;
	}

	public boolean isContentWrap() {
		return isContentWrap;
	}

	public void setContentWrap(boolean isContentWrap) {
		this.isContentWrap = isContentWrap;
	}

	public CellComponent getCellComponent() {
		return cellComponent;
	}

	/**
	 * A later setComponentPro call with a usable className replaces whatever is set here, so
	 * whichever of the two runs last wins.
	 */
	public void setCellComponent(CellComponent cellComponent) {
		this.cellComponent = cellComponent;
	}

	public Map<String, Object> getComponentPro() {
		return componentPro;
	}

	/**
	 * Keeps the map as given. When className is present and not "none", it also builds
	 * cellComponent from the map. For example, className "Foo" is loaded as Foo in the
	 * datafill.model package, and BeanToMapUtil copies the map's entries onto a new instance. A
	 * null map, an absent className or "none" leaves cellComponent untouched.
	 */
	public void setComponentPro(Map<String, Object> componentPro) {
		this.componentPro = componentPro;
		// 按className在datafill.model包下反射创建填报组件，并用属性填充
		if (componentPro != null && componentPro.get("className") != null
				&& !componentPro.get("className").toString().equals("none")) {
			try {
				// className must be a simple class name, because it is appended directly to this
				// package prefix.
				String packageName = "com.valdarex.tempo.bi.report.designer.datafill.model.";
				this.cellComponent = (CellComponent) BeanToMapUtil
						.convertMap2Bean(Class.forName(packageName + componentPro.get("className").toString()),
								componentPro);
			} catch (Exception e) {
				// Any failure is only printed: an unknown class, a class that is not a
				// CellComponent, or a conversion error. componentPro stays stored and
				// cellComponent keeps its previous value.
				e.printStackTrace();
			}
		}
	}

}
