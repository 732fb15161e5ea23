package com.valdarex.tempo.bi.report.core.builder;

import com.valdarex.tempo.bi.report.core.builder.agg.EAGGTYPE;
import com.valdarex.tempo.bi.report.core.builder.expr.ExpressionUtils;
import com.valdarex.tempo.bi.report.core.builder.expr.model.ExprContext;
import com.valdarex.tempo.bi.report.core.builder.expr.model.IExpression;
import com.valdarex.tempo.bi.report.core.builder.expr.parse.ExpressionVisitor;
import com.valdarex.tempo.bi.report.core.builder.expr.parse.Values;
import com.valdarex.tempo.bi.report.core.exception.ReportException;
import com.valdarex.tempo.bi.report.core.model.Cell;
import com.valdarex.tempo.bi.report.core.model.DataSetCell;
import com.valdarex.tempo.bi.report.core.model.Sheet;
import com.valdarex.tempo.bi.report.core.model.data.DataSet;
import com.valdarex.tempo.bi.report.core.model.data.Row;
import com.valdarex.tempo.bi.report.core.model.value.ExpressionValue;
import com.valdarex.tempo.bi.report.core.model.value.SimpleValue;
import com.valdarex.tempo.bi.report.designer.model.utils.LinkDrillUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 报表：模板(Sheet)按数据集展开后的表格。
 * 向下扩展的分组字段单元格(取值方式为分组或列出)展开其所在的模板行：每个值一行，同一行中右边的分组在前一分组的每个值下展开；
 * 行中其它单元格在其左父格(或最内层分组)的每个值下求值，合并其跨越的行。没有分组的行按全部数据求值一次(如合计行)。
 * 汇总字段对当前分组的行汇总；表达式(见 ReportParser.g4)在当前分组下求值。
 */
public class Table {

	private final Sheet sheet;

	private final DataSet dataSet;

	private String id;

	private LinkDrill linkDrill = new LinkDrill();

	private int fixedMaxRowNum = -1;

	private final Map<String, String> cssNameMap = new HashMap<String, String>();

	private final List<String> cssNameList = new ArrayList<String>();

	private boolean sorted;

	private final Map<String, Cell> cells = new LinkedHashMap<String, Cell>();

	private final Map<String, IExpression> expressions = new HashMap<String, IExpression>();

	/** the rows after extend() */
	private List<OutRow> out;

	public Table(String id, Sheet sheet, DataSet dataSet) {
		this.id = id;
		this.sheet = sheet;
		this.dataSet = dataSet == null ? new DataSet() : dataSet;
		for (com.valdarex.tempo.bi.report.core.model.Row row : sheet.getRows()) {
			for (Cell cell : row.getCells()) {
				cells.put(cell.getName(), cell);
			}
		}
	}

	/** the groups of down-expanding cells are put in the order their sort options ask for */
	public void sort() {
		sorted = true;
	}

	/** expands the template over the data set */
	public void extend() throws ReportException {
		List<OutRow> rows = new ArrayList<OutRow>();
		int templateRow = 0;
		for (com.valdarex.tempo.bi.report.core.model.Row row : sheet.getRows()) {
			Group root = new Group(null, null, null, 1, dataSet.getRows(), null);
			List<Cell> rowCells = new ArrayList<Cell>(row.getCells());
			rowCells.sort(Comparator.comparingInt(Cell::getSheetColIdx));
			List<DataSetCell> drivers = new ArrayList<DataSetCell>();
			for (Cell c : rowCells) {
				if (isDriver(c)) {
					drivers.add((DataSetCell) c);
				}
			}
			List<Group> leaves = new ArrayList<Group>();
			expand(root, drivers, 0, leaves);
			for (Group leaf : leaves) {
				OutRow outRow = new OutRow(templateRow, leaf);
				for (Cell c : rowCells) {
					Group at = levelOf(c, leaf, drivers);
					if (!at.emitted.add(c.getName())) {
						continue;
					}
					int span = drivers.isEmpty() ? c.getRowSpan() : at.leafCount(drivers.size());
					outRow.cells.add(new OutCell(c, value(c, at), span, c.getCosSpan(), at));
				}
				rows.add(outRow);
			}
			templateRow++;
		}
		out = rows;
	}

	/** a field cell that expands down by its values */
	private static boolean isDriver(Cell c) {
		if (!(c instanceof DataSetCell) || c.getDirection() != Cell.EDIRECTION.DOWN) {
			return false;
		}
		EAGGTYPE agg = ((DataSetCell) c).getAggType();
		return agg == EAGGTYPE.GROUP || agg == EAGGTYPE.LIST || agg == EAGGTYPE.SELECT;
	}

	/** the groups under g of each value of the drivers from i on, depth first */
	private void expand(Group g, List<DataSetCell> drivers, int i, List<Group> leaves) throws ReportException {
		if (i == drivers.size()) {
			leaves.add(g);
			return;
		}
		DataSetCell d = drivers.get(i);
		int index = columnIndex(d);
		List<Row> rows = filtered(d, g);
		List<Object> values = new ArrayList<Object>();
		Map<Object, List<Row>> byValue = new LinkedHashMap<Object, List<Row>>();
		List<List<Row>> each = new ArrayList<List<Row>>();
		for (Row r : rows) {
			Object v = r.get(index);
			if (d.getAggType() == EAGGTYPE.GROUP) {
				if (!byValue.containsKey(v)) {
					byValue.put(v, new ArrayList<Row>());
					values.add(v);
				}
				byValue.get(v).add(r);
			} else {
				values.add(v);
				List<Row> one = new ArrayList<Row>();
				one.add(r);
				each.add(one);
			}
		}
		List<Integer> order = new ArrayList<Integer>();
		for (int k = 0; k < values.size(); k++) {
			order.add(k);
		}
		String sortType = d.getSortOpt() == null ? null : d.getSortOpt().getSortType();
		if (sorted && ("asc".equals(sortType) || "desc".equals(sortType))) {
			final boolean asc = "asc".equals(sortType);
			order.sort((a, b) -> (asc ? 1 : -1) * Values.compare(values.get(a), values.get(b)));
		}
		List<Group> siblings = new ArrayList<Group>();
		for (int k = 0; k < order.size(); k++) {
			Object v = values.get(order.get(k));
			List<Row> groupRows = d.getAggType() == EAGGTYPE.GROUP ? byValue.get(v) : each.get(order.get(k));
			siblings.add(new Group(g, d.getName(), v, k + 1, groupRows, siblings));
		}
		for (Group child : siblings) {
			g.children.add(child);
			expand(child, drivers, i + 1, leaves);
		}
	}

	/** the group a cell of an expanded row is valued in: its own level for a driver, its left parent's, else the leaf */
	private static Group levelOf(Cell c, Group leaf, List<DataSetCell> drivers) {
		String name = drivers.contains(c) ? c.getName()
				: c.getLeftParentCell() != null ? c.getLeftParentCell().getName() : null;
		if (name != null) {
			for (Group g = leaf; g != null; g = g.parent) {
				if (name.equals(g.cell)) {
					return g;
				}
			}
		}
		return leaf;
	}

	private int columnIndex(DataSetCell c) throws ReportException {
		if (c.getDataColumn() == null || dataSet.indexOf(c.getDataColumn().getName()) < 0) {
			throw new ReportException("Column of cell " + c.getName() + " not found!");
		}
		return dataSet.indexOf(c.getDataColumn().getName());
	}

	/** the group's rows that pass the cell's filter */
	private List<Row> filtered(Cell c, Group g) throws ReportException {
		if (c.getFilterExpr() == null || c.getFilterExpr().trim().isEmpty()) {
			return g.rows;
		}
		IExpression filter = parse(c.getFilterExpr());
		List<Row> rows = new ArrayList<Row>();
		for (Row r : g.rows) {
			List<Row> one = new ArrayList<Row>();
			one.add(r);
			if (Values.truth(filter.evaluate(g.withRows(one)))) {
				rows.add(r);
			}
		}
		return rows;
	}

	private IExpression parse(String expression) throws ReportException {
		IExpression e = expressions.get(expression);
		if (e == null) {
			e = ExpressionUtils.parseExpression(expression, new ExpressionVisitor(ExpressionUtils.getValidBuilder())).first;
			expressions.put(expression, e);
		}
		return e;
	}

	/** the value of a cell in a group */
	private Object value(Cell c, Group g) throws ReportException {
		for (Group a = g; a != null; a = a.parent) {
			if (c.getName().equals(a.cell)) {
				return a.value;
			}
		}
		if (c instanceof DataSetCell) {
			DataSetCell d = (DataSetCell) c;
			int index = columnIndex(d);
			List<Object> values = new ArrayList<Object>();
			for (Row r : filtered(c, g)) {
				values.add(r.get(index));
			}
			switch (d.getAggType()) {
			case GROUP:
			case LIST:
			case SELECT:
				return values.isEmpty() ? null : values.get(0);
			default:
				return aggregate(d.getAggType(), values);
			}
		}
		if (c.getValue() instanceof ExpressionValue) {
			return Values.single(parse(((ExpressionValue) c.getValue()).getExpression()).evaluate(g));
		}
		if (c.getValue() instanceof SimpleValue) {
			return ((SimpleValue) c.getValue()).getText();
		}
		return null;
	}

	private static Object aggregate(EAGGTYPE type, List<Object> values) {
		for (com.valdarex.tempo.bi.report.core.builder.expr.parse.builder.IExpressionBuilder b : ExpressionUtils
				.getValidBuilder()) {
			if (b.getName().equalsIgnoreCase(type.name())) {
				try {
					final List<Object> v = values;
					List<IExpression> args = new ArrayList<IExpression>();
					args.add(ctx -> v);
					return b.build(args).evaluate(null);
				} catch (ReportException e) {
					return null;
				}
			}
		}
		return null;
	}

	private List<OutRow> rows() throws ReportException {
		if (out == null) {
			sort();
			extend();
		}
		return out;
	}

	/** the rows as HTML: "table" all of them, "fixedTable" those up to the fixed header row */
	public Map<String, Object> toHtml() throws ReportException {
		Map<String, Object> res = new HashMap<String, Object>();
		StringBuilder table = new StringBuilder();
		StringBuilder fixed = new StringBuilder();
		for (OutRow r : rows()) {
			String html = rowHtml(r);
			table.append(html);
			if (fixedMaxRowNum > -1 && r.templateRow <= fixedMaxRowNum) {
				fixed.append(html);
			}
		}
		res.put("table", table.toString());
		res.put("fixedTable", fixed.toString());
		return res;
	}

	/** the rows as HTML */
	public String toPureHtmlString() throws ReportException {
		return (String) toHtml().get("table");
	}

	/** one expanded row as HTML */
	public String rowHtml(OutRow r) {
		StringBuilder s = new StringBuilder("<tr>");
		for (OutCell c : r.cells) {
			s.append("<td class='").append(c.cell.getName()).append(c.colspan == 1 ? " notcolspan" : "").append("'");
			if (c.rowspan > 1) {
				s.append(" rowspan='").append(c.rowspan).append("'");
			}
			if (c.colspan > 1) {
				s.append(" colspan='").append(c.colspan).append("'");
			}
			if (c.cell instanceof DataSetCell) {
				DataSetCell d = (DataSetCell) c.cell;
				if (LinkDrillUtils.hasDrillOrLink(d.getCellLink(), d.getCellDrill())) {
					if (d.getCellLink() != null && d.getCellLink().getUrl() != null) {
						s.append(" data-link='").append(escape(d.getCellLink().getUrl())).append("'");
					}
					if (d.getCellDrill() != null && d.getCellDrill().getTarget() != null) {
						s.append(" data-drill='").append(escape(d.getCellDrill().getTarget())).append("'");
					}
					s.append(" data-params='").append(escape(linkParams(c))).append("'");
				}
			}
			s.append(">").append(escape(c.text())).append("</td>");
		}
		return s.append("</tr>").toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;")
				.replace("\"", "&quot;");
	}

	/** the values of the cell's link and drill parents, and of the cell itself, as JSON */
	private String linkParams(OutCell c) {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		for (Group g = c.group; g != null; g = g.parent) {
			if (g.cell != null && (linkDrill.getLinkDrillRelCell().containsKey(g.cell) || g.cell.equals(c.cell.getName()))) {
				params.put(g.cell, g.value);
			}
		}
		params.put(c.cell.getName(), c.value);
		return com.valdarex.tempo.utils.JSONUtils.object2String(params);
	}

	/** the rows for an export: each cell's text (value), name (cellname), rowspan and colspan */
	public List<List<Map<String, Object>>> exportData() throws ReportException {
		List<List<Map<String, Object>>> data = new ArrayList<List<Map<String, Object>>>();
		for (OutRow r : rows()) {
			List<Map<String, Object>> row = new ArrayList<Map<String, Object>>();
			for (OutCell c : r.cells) {
				Map<String, Object> m = new HashMap<String, Object>();
				m.put("value", c.text());
				m.put("cellname", c.cell.getName());
				m.put("rowspan", c.rowspan);
				m.put("colspan", c.colspan);
				row.add(m);
			}
			data.add(row);
		}
		return data;
	}

	/** the expanded rows */
	public List<OutRow> getOutRows() throws ReportException {
		return rows();
	}

	/** the number of columns of the template */
	public int getMaxColSize() {
		int max = 0;
		for (Cell c : cells.values()) {
			max = Math.max(max, c.getSheetColIdx() + c.getCosSpan() - 1);
		}
		return max;
	}

	/** for each template column, the topmost cell of one column there, counted once */
	public Map<String, Integer> getMaxColSizes() {
		Map<Integer, Cell> byColumn = new HashMap<Integer, Cell>();
		for (Cell c : cells.values()) {
			Cell before = byColumn.get(c.getSheetColIdx());
			if (c.getCosSpan() == 1 && (before == null || c.getSheetRowIdx() < before.getSheetRowIdx())) {
				byColumn.put(c.getSheetColIdx(), c);
			}
		}
		if (byColumn.size() < getMaxColSize()) {
			return null;
		}
		Map<String, Integer> sizes = new HashMap<String, Integer>();
		for (Cell c : byColumn.values()) {
			sizes.put(c.getName(), 1);
		}
		return sizes;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public LinkDrill getLinkDrill() {
		return linkDrill;
	}

	public void setLinkDrill(LinkDrill linkDrill) {
		this.linkDrill = linkDrill;
	}

	public int getFixedMaxRowNum() {
		return fixedMaxRowNum;
	}

	public void setFixedMaxRowNum(int fixedMaxRowNum) {
		this.fixedMaxRowNum = fixedMaxRowNum;
	}

	public Map<String, String> getCssNameMap() {
		return cssNameMap;
	}

	public List<String> getCssNameList() {
		return cssNameList;
	}

	/** an expanded row: the template row it came from, its innermost group and its cells */
	public static final class OutRow {
		public final int templateRow;
		public final Group group;
		public final List<OutCell> cells = new ArrayList<OutCell>();

		OutRow(int templateRow, Group group) {
			this.templateRow = templateRow;
			this.group = group;
		}

		/** whether the row lies in an expansion of the cell of this name */
		public boolean inGroup(String cell) {
			for (Group g = group; g != null; g = g.parent) {
				if (cell.equals(g.cell)) {
					return true;
				}
			}
			return false;
		}

		/** the value of the expanding cell of this name for the row, or null */
		public Object groupValue(String cell) {
			for (Group g = group; g != null; g = g.parent) {
				if (cell.equals(g.cell)) {
					return g.value;
				}
			}
			return null;
		}
	}

	/** a cell of an expanded row */
	public static final class OutCell {
		public final Cell cell;
		public final Object value;
		public final int rowspan;
		public final int colspan;
		final Group group;

		OutCell(Cell cell, Object value, int rowspan, int colspan, Group group) {
			this.cell = cell;
			this.value = value;
			this.rowspan = rowspan;
			this.colspan = colspan;
			this.group = group;
		}

		/** the value as shown: numbers in the cell's format */
		public String text() {
			if (value == null) {
				return "";
			}
			boolean number = value instanceof Number || value instanceof BigDecimal;
			if (number && cell.getFormator() != null) {
				return cell.getFormator().format(value);
			}
			if (value instanceof BigDecimal) {
				return ((BigDecimal) value).stripTrailingZeros().toPlainString();
			}
			return value.toString();
		}
	}

	/** a value of an expanding cell (the root: all rows), with its rows; cell values are computed in it */
	final class Group implements ExprContext {
		final Group parent;
		final String cell;
		final Object value;
		final int position;
		final List<Row> rows;
		final List<Group> siblings;
		final List<Group> children = new ArrayList<Group>();
		final java.util.Set<String> emitted = new java.util.HashSet<String>();

		Group(Group parent, String cell, Object value, int position, List<Row> rows, List<Group> siblings) {
			this.parent = parent;
			this.cell = cell;
			this.value = value;
			this.position = position;
			this.rows = rows;
			this.siblings = siblings;
		}

		/** the number of innermost groups under this one, at this depth of drivers */
		int leafCount(int depth) {
			int level = 0;
			for (Group g = this; g.parent != null; g = g.parent) {
				level++;
			}
			if (level >= depth) {
				return 1;
			}
			int n = 0;
			for (Group c : children) {
				n += c.leafCount(depth);
			}
			return n;
		}

		private Group ancestor(String name) throws ReportException {
			for (Group g = this; g != null; g = g.parent) {
				if (name.equals(g.cell)) {
					return g;
				}
			}
			throw new ReportException("Cell " + name + " does not expand around here");
		}

		@Override
		public DataSet dataSet() {
			return dataSet;
		}

		@Override
		public List<Row> rows() {
			return rows;
		}

		@Override
		public Object cellValue(String name) throws ReportException {
			Cell c = cells.get(name);
			if (c == null) {
				throw new ReportException("Cell " + name + " not found!");
			}
			return value(c, this);
		}

		@Override
		public Object groupValue(String name) throws ReportException {
			return ancestor(name).value;
		}

		@Override
		public int position(String name) throws ReportException {
			return ancestor(name).position;
		}

		@Override
		public Object offsetValue(String name, String over, int offset) throws ReportException {
			Group a = ancestor(over);
			int at = a.position - 1 + offset;
			if (a.siblings == null || at < 0 || at >= a.siblings.size()) {
				return null;
			}
			return a.siblings.get(at).cellValue(name);
		}

		@Override
		public ExprContext withRows(List<Row> only) {
			return new Group(parent, cell, value, position, only, siblings);
		}
	}
}
