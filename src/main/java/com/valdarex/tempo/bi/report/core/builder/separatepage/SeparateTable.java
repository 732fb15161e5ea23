package com.valdarex.tempo.bi.report.core.builder.separatepage;

import com.valdarex.tempo.bi.report.core.builder.Table;
import com.valdarex.tempo.bi.report.core.exception.ReportException;
import com.valdarex.tempo.bi.report.core.model.Cell;
import com.valdarex.tempo.bi.report.designer.model.BiChartReportResult;
import com.valdarex.tempo.bi.report.designer.model.header.HeaderAndFootOpt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 分页的报表：按分页单元格的每个值(或每 pageSize 行)一页。分页单元格展开之前的行作表头，
 * 设了重复表头时为重复表头的行；展开之后的行(如合计)在最后一页。页码(从1起)由参数 pageNum 给出，默认第一页。
 */
public class SeparateTable {

	private final String id;

	private final Table table;

	private final BiChartReportResult result;

	private final Map<String, Object> params;

	private Cell separateCell;

	private HeaderAndFootOpt headerAndFootOpt;

	public SeparateTable(String id, Table table, BiChartReportResult result, Map<String, Object> params) {
		this.id = id;
		this.table = table;
		this.result = result;
		this.params = params;
	}

	/** puts the pages, and the asked one as the page, into the result */
	public void buildPageSeparateRes() throws ReportException {
		List<Table.OutRow> rows = table.getOutRows();
		List<String> header = new ArrayList<String>();
		List<String> footer = new ArrayList<String>();
		Map<Object, StringBuilder> pages = new LinkedHashMap<Object, StringBuilder>();
		int pageSize = separateCell.getPageOpt() == null ? 0 : separateCell.getPageOpt().getPageSize();
		int count = 0;
		boolean after = false;
		for (Table.OutRow r : rows) {
			String html = tableHtml(r);
			boolean inExpansion = r.inGroup(separateCell.getName());
			boolean repeat = headerAndFootOpt != null && headerAndFootOpt.getRepeatHeaderRowNumMax() > -1
					&& r.templateRow >= Math.max(0, headerAndFootOpt.getRepeatHeaderRowNumMin())
					&& r.templateRow <= headerAndFootOpt.getRepeatHeaderRowNumMax();
			if (repeat || (!inExpansion && !after && pages.isEmpty())) {
				header.add(html);
			} else if (inExpansion) {
				Object key = pageSize > 0 ? Integer.valueOf(count++ / pageSize) : r.groupValue(separateCell.getName());
				pages.computeIfAbsent(key, k -> new StringBuilder()).append(html);
			} else {
				after = true;
				footer.add(html);
			}
		}
		List<String> all = new ArrayList<String>();
		int n = 0;
		for (StringBuilder body : pages.values()) {
			StringBuilder page = new StringBuilder("<table class='").append(id).append("'>");
			header.forEach(page::append);
			page.append(body);
			if (++n == pages.size()) {
				footer.forEach(page::append);
			}
			all.add(page.append("</table>").toString());
		}
		result.setPages(all);
		int asked = 1;
		Object pageNum = params == null ? null : params.get("pageNum");
		if (pageNum != null) {
			asked = Integer.parseInt(pageNum.toString());
		}
		result.setHtmlPage(all.isEmpty() ? "<table class='" + id + "'></table>" : all.get(Math.min(Math.max(asked, 1), all.size()) - 1));
	}

	private String tableHtml(Table.OutRow r) throws ReportException {
		return table.rowHtml(r);
	}

	public void setSeparateCell(Cell separateCell) {
		this.separateCell = separateCell;
	}

	public void setHeaderAndFootOpt(HeaderAndFootOpt headerAndFootOpt) {
		this.headerAndFootOpt = headerAndFootOpt;
	}
}
