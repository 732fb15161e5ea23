package com.valdarex.tempo.sql.gerator.factory;

import com.valdarex.tempo.sql.gerator.exception.SqlGeneratorException;
import com.valdarex.tempo.sql.model.core.Column;
import com.valdarex.tempo.sql.model.core.Dimension;
import com.valdarex.tempo.sql.model.core.Having;
import com.valdarex.tempo.sql.model.core.Measure;
import com.valdarex.tempo.sql.model.core.Model;
import com.valdarex.tempo.sql.model.core.PTable;
import com.valdarex.tempo.sql.model.core.Table;
import com.valdarex.tempo.sql.model.core.VModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 逻辑层模型(VModel)的 SQL 生成: 按维度分组计算度量. 物理层模型仍按 FactoryBase 生成.
 */
public class VFactoryBase extends FactoryBase {

    /**
     * 模型对象转换到SQL语句, 模型带分页时追加分页.
     */
    @Override
    @SuppressWarnings("rawtypes")
    public String modelToSQL(Model model) throws SqlGeneratorException {
        if (!(model instanceof VModel)) {
            return super.modelToSQL(model);
        }
        String sql = vModelToSQL((VModel) model);
        if (model.getLimit() != null) {
            sql = limitToSQL(model.getLimit(), sql);
        }
        return sql;
    }

    /**
     * Whether the table renders to its bare name, plain or quoted by dealTableName, so that it
     * needs no subquery and alias.
     */
    protected boolean isBareTable(Table table, String tableSql) {
        return table.getName().equals(tableSql) || (table instanceof PTable && tableSql.equals(
                dealTableName(table.getName(), ((PTable) table).getSchema(), ((PTable) table).getCatalog())));
    }

    /**
     * SELECT 度量, 维度 FROM 表(或关联的表、父模型) WHERE 过滤 GROUP BY 维度 HAVING ... ORDER BY 排序
     */
    protected String vModelToSQL(VModel model) throws SqlGeneratorException {
        if (model.getTables() == null && model.getParents() == null) {
            throw new SqlGeneratorException("模型中必须设置Tables列表,或者父模型！");
        }
        if (model.getTablesRelations() != null && model.getTablesRelations().size() > 0 && model.getParents() != null) {
            throw new SqlGeneratorException("“表间关联关系”和“父模型”不能同时出现！");
        }
        String filterSql = filterToSQL(model.getFilter());
        String measureSql = measureToSQL(model.getMeasure());
        Dimension dim = model.getDimension();
        String dimemSelSQL = "";
        String dimensionGroupSql = "";
        if (dim != null) {
            dimemSelSQL = columnsToSql(filterOnlyGroupColumn(dim.getColumns(), dim.getOnlyGroup()), ",", Column.EUNDER_TYPE.TABLE);
            if (dim.isGroup()) {
                dimensionGroupSql = dimensionToSQL(dim);
            }
        }
        String havingSQL = havingToSql(model.getHaving());
        String relationSql = relationsToSQL(model.getTablesRelations());
        String orderSql = orderToSQL(model.getOrder());

        if (measureSql.equals("") && dimemSelSQL.equals("")) {
            throw new SqlGeneratorException("缺少度量或者维度列!");
        }
        StringBuilder sb = new StringBuilder(" SELECT ");
        sb.append(measureSql);
        if (!measureSql.equals("") && !dimemSelSQL.equals("")) {
            sb.append(",");
        }
        sb.append(dimemSelSQL);
        sb.append(" FROM ");
        if (!relationSql.equals("")) {
            sb.append(relationSql);
        } else if (model.getParents() != null) {
            sb.append(" ( ").append(vModelToSQL(model.getParents())).append(" ) ").append(changeToAlias("parents"));
        } else {
            if (model.getTables().size() != 1) {
                throw new SqlGeneratorException("\"" + VModel.class.getName() + "\"" + "类对象在连接关系为空的情况下，只能有一个表对象！");
            }
            Table table = model.getTables().get(0);
            sb.append(fromTable(table, tableToSQL(table, PTable.ET_UNDER_TYPE.TABLE)));
        }
        if (!filterSql.equals("")) {
            sb.append(" WHERE ").append(filterSql);
        }
        if (!dimensionGroupSql.equals("")) {
            sb.append(" GROUP BY ").append(dimensionGroupSql);
        }
        sb.append(havingSQL);
        if (!orderSql.equals("")) {
            sb.append(" ORDER BY ").append(orderSql);
        }
        return sb.toString();
    }

    /**
     * 分组子句: 全部维度列的表达式.
     */
    public String dimensionToSQL(Dimension dimension) throws SqlGeneratorException {
        return columnsToSql(dimension.getColumns(), ",", Column.EUNDER_TYPE.DIMEMSION);
    }

    protected String measureToSQL(Measure measure) throws SqlGeneratorException {
        return measure == null ? "" : columnsToSql(measure.getColumns(), ",", Column.EUNDER_TYPE.MEASURE);
    }

    /**
     * 分组后过滤: " HAVING 条件", 没有条件时为 "".
     */
    protected String havingToSql(Having having) throws SqlGeneratorException {
        String conditions = conditionsToSql(having == null ? null : having.getColumns(), Column.EUNDER_TYPE.HAVING);
        return conditions.equals("") ? "" : " HAVING " + conditions;
    }

    /**
     * 去掉只参与分组的列(按列名).
     */
    protected List<Column> filterOnlyGroupColumn(List<Column> columns, List<Column> onlyGroup) {
        List<Column> result = new ArrayList<Column>();
        if (columns == null) {
            return result;
        }
        List<String> groupNames = new ArrayList<String>();
        if (onlyGroup != null) {
            for (Column c : onlyGroup) {
                groupNames.add(c.getName());
            }
        }
        for (Column c : columns) {
            if (!groupNames.contains(c.getName())) {
                result.add(c);
            }
        }
        return result;
    }
}
