package com.valdarex.tempo.designer.bicommon.datasource.adapter;

import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.plugin.dataprivilege.model.TempoDataPrivilege;
import com.valdarex.tempo.datasource.plugin.dataprivilege.model.TempoDataPrivilegeItem;
import com.valdarex.tempo.datasource.plugin.sqldataset.model.SqlDataset;
import com.valdarex.tempo.datasource.plugin.sqldataset.util.SQLSetUtil;
import com.valdarex.tempo.designer.bicommon.dataset.builder.DataSetBuilder;
import com.valdarex.tempo.designer.bicommon.datasource.model.DataColumn;
import com.valdarex.tempo.sql.gerator.PModelGenerator;
import com.valdarex.tempo.sql.gerator.exception.SqlGeneratorException;
import com.valdarex.tempo.sql.model.core.Column;
import com.valdarex.tempo.sql.model.core.Expression;
import com.valdarex.tempo.sql.model.core.Filter;
import com.valdarex.tempo.sql.model.core.Limit;
import com.valdarex.tempo.sql.model.core.PModel;
import com.valdarex.tempo.sql.model.core.PTable;
import com.valdarex.tempo.sql.model.core.SQLTable;
import com.valdarex.tempo.sql.model.core.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 在一个数据源上生成物理层模型(PModel)的 SQL, 可带分页; 并构建带行级权限规则的表. 场景参数与 SQL 数据集由调用方
 * 以 ModelUtil.compile(sql, appId, ds) 编译.
 */
public class ModelAdapter {

	private static final Set<String> NUMBER_TYPES = new HashSet<String>(
			Arrays.asList("INT", "DOUBLE", "NUMBER", "FLOAT", "LONG", "DECIMAL"));

	private final DataSourceModel dataSource;
	private final String appId;
	private Map<String, Integer> pager;

	public ModelAdapter(DataSourceModel dataSource, String appId) {
		this.dataSource = dataSource;
		this.appId = appId;
	}

	/** 分页 {start, end}(从 1 开始, 包含两端); null 为不分页 */
	public void setPager(Map<String, Integer> pager) {
		this.pager = pager;
	}

	/** 模型的 SQL, 设了分页时模型带分页 */
	public String getSql(PModel model) throws SqlGeneratorException {
		if (pager != null) {
			Limit limit = new Limit();
			List<Column> columns = new ArrayList<Column>();
			columns.add(new Column("s", "s", new Expression("limit(" + pager.get("start") + "," + pager.get("end") + ")"), 0));
			limit.setColumns(columns);
			model.setLimit(limit);
		}
		return new PModelGenerator(dataSource.getType(), "11").doGen(model).getSql();
	}

	/**
	 * 规则所在的表(或 MSQL 类型的 SQL 数据集), 带规则各行条件(字段 运算符 值, 以 AND 连接)的过滤;
	 * columns 为表的字段(以结果列名为键).
	 */
	public PTable buildRuleSetTable(TempoDataPrivilege rule, Map<String, DataColumn> columns) throws SqlGeneratorException {
		PTable source = new PTable();
		source.setName(rule.getTableName());
		if ("MSQL".equalsIgnoreCase(rule.getTableType())) {
			Map<String, SqlDataset> sets = SQLSetUtil.getByDataSourceCode(dataSource.getCode());
			SqlDataset set = sets == null ? null : sets.get(rule.getTableName());
			if (set == null) {
				throw new SqlGeneratorException("SQL数据集[" + rule.getTableName() + "]不存在");
			}
			source.setType(SQLTable.EPTableType.SQL);
			source.setSql(set.getSql());
		} else {
			source.setSchema(rule.getSchema());
			source.setCatalog(rule.getCatalog());
		}
		Filter filter = new Filter();
		if (rule.getPriviItems() != null) {
			for (TempoDataPrivilegeItem item : rule.getPriviItems()) {
				String type = item.getFilterFieldType();
				DataColumn dc = columns == null ? null : columns.get(item.getFilterField());
				if (type == null && dc != null) {
					type = dc.getType();
				}
				String condition = DataSetBuilder.condition(item.getFilterField(), item.getRegOperator(),
						item.getFilterFieldValue(), type != null && NUMBER_TYPES.contains(type.toUpperCase()));
				if (condition != null) {
					Column c = new Column();
					c.setName(item.getFilterField());
					c.setExpression(new Expression(condition));
					filter.addColumn(c);
				}
			}
		}
		PTable table = new PTable();
		table.setName(rule.getTableName());
		List<Table> tables = new ArrayList<Table>();
		tables.add(source);
		table.setTables(tables);
		if (!filter.getColumns().isEmpty()) {
			table.setFilter(filter);
		}
		return table;
	}
}
