/*
 * Generates SQL for physical models and tables. Each derived row set carries a ROW_NUMBER column
 * aliased INCEPTOR_INNER_RN, so paging can filter on it. pTableToSQL returns either a qualified
 * table name or a SELECT that puts an unordered row number first. pModelToSQL compares the
 * tableToSQL result with the table name, then either adds a row number around a bare name or swaps
 * the unordered one for an ordered one. limitToSQL wraps a finished query and keeps a range of
 * that column.
 */
package com.valdarex.tempo.datasource.type.inceptor.factory;

import com.valdarex.tempo.sql.gerator.exception.SqlGeneratorException;
import com.valdarex.tempo.sql.gerator.factory.FactoryBase;
import com.valdarex.tempo.sql.model.core.Column;
import com.valdarex.tempo.sql.model.core.Limit;
import com.valdarex.tempo.sql.model.core.PModel;
import com.valdarex.tempo.sql.model.core.PTable;
import com.valdarex.tempo.sql.model.core.Relation;
import com.valdarex.tempo.sql.model.core.SQLTable;
import com.valdarex.tempo.sql.model.core.Table;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class InceptorFactoryBase extends FactoryBase {
    /**
     * pModelToSQL removes the unordered row-number text by exact match, so this alias must stay
     * identical to the strings built in pTableToSQL.
     */
    public static final String INCEPTOR_INNER_RN = "TEMPO_SP_OWER_PREFIX_INCEPTOR_RN";

    /**
     * Static so that InceptorVFactory, which extends VFactoryBase instead, can share it. The range
     * is inclusive at both ends and LIMIT repeats its width. Example: start 11 and end 20 keep
     * rows 11 to 20 and append limit 10. The inner query must expose INCEPTOR_INNER_RN for the
     * outer WHERE to resolve.
     */
    public static String limitToSQL(FactoryBase factory,Limit limit,String modelSql) throws  SqlGeneratorException {
        int[] startEnd = factory.getLimitStartEnd(limit);
        int start = startEnd[0];
        int end = startEnd[1];
        return " SELECT  *  FROM  ("+modelSql+") rows_ where rows_."+INCEPTOR_INNER_RN+" <= "+end+" and rows_."+INCEPTOR_INNER_RN+" >="+start+" limit "+(end-start+1);
    }

    @Override
    protected String pModelToSQL(PModel model) throws SqlGeneratorException {
        // Only the first table is read; an empty tables list makes get(0) throw
        // IndexOutOfBoundsException.
        PTable table = model.getTables().get(0);
        if(table.isUseBaseModel()){
            return super.pModelToSQL(model);
        }else{
            StringBuilder sb = new StringBuilder();
            // A row number is added here only for a joined table, a raw SQL table, or a table with
            // no column list. A plain table with its own columns takes the else branch and keeps
            // the tableToSQL text as it is.
            if ((table.getTablesRelations() != null && table.getTablesRelations().size() > 0) ||
                    (table.getType() == SQLTable.EPTableType.SQL) ||
                    table.getColumns() == null ||
                    table.getColumns().isEmpty())  { // 使用模型：
                // An empty order string selects the plain OVER() form below.
                String orderSql = orderToSQL(model.getOrder());
                String rowNumberStr = "ROW_NUMBER() OVER() AS " + INCEPTOR_INNER_RN;
                if(!orderSql.equals("")){
                    rowNumberStr = "ROW_NUMBER() OVER( ORDER BY "+orderSql+") AS "+INCEPTOR_INNER_RN;
                }

                String tableSql = tableToSQL(table,PTable.ET_UNDER_TYPE.MODEL);
                // A bare name means pTableToSQL returned no subquery, so the row number must be
                // added here. A subquery already carries an unordered INCEPTOR_INNER_RN; when the
                // model has an order, that column is dropped and the ordered row number added.
                if(table.getName().equals(tableSql)){
                    sb.append(" SELECT ").append(rowNumberStr+", ").append(" ").append("*").append(" ").append(" FROM ").append(" "+tableSql+" " );
                }else{
                    sb.append(" SELECT ").append(orderSql.equals("") ? "" : rowNumberStr+", ").append(" ").append("*").append(" ").append(" FROM ").append(" ( " ).append(" ");
                    // Quoting the pattern makes replaceFirst match the literal text, trailing
                    // comma included. It removes only the first occurrence, which is where
                    // pTableToSQL places it, straight after SELECT.
                    sb.append(orderSql.equals("") ? tableSql : tableSql.replaceFirst(Pattern.quote("ROW_NUMBER() OVER() AS " + INCEPTOR_INNER_RN + ","), ""));
                    sb.append(" ").append(" ) ");
                    // The wrapped subquery is aliased by changeToAlias applied to the table name.
                    sb.append(" "+changeToAlias(table.getName()));
                }
            } else{
                sb.append(tableToSQL(table,PTable.ET_UNDER_TYPE.MODEL));
            }
            return sb.toString();
        }
    }
    @Override
    public String pTableToSQL(PTable table, PTable.ET_UNDER_TYPE type) throws SqlGeneratorException {
        if(table.isUseBaseModel()){
            return super.pTableToSQL(table,type);
        }else{
            // A null name is checked first. Next, non-blank SQL text on a table whose type is not
            // SQL is rejected.
            if(table.getName() == null){
                throw new SqlGeneratorException("Table对象的名称(name)不能为空(null)!");
            }else{
                if(table.getSql() != null && !table.getSql().trim().isEmpty() && table.getType() != SQLTable.EPTableType.SQL){
                    throw new SqlGeneratorException("Table对象的类不是SQL类型，但是SQL属性值不为空，请将Table类型设置为:SQLTable.EPTableType.SQL");
                }else{
                    Map<String, Column> columns0 = table.getColumnsMap();
                    StringBuilder sbTC = new StringBuilder();
                    // SQL-type tables always become a wrapped SELECT with a row number, listing
                    // the mapped columns or * when there are none. Filters, relations and parent
                    // tables are not applied on this path.
                    if(table.getType() == SQLTable.EPTableType.SQL){
                        if(columns0 != null && columns0.size() != 0){
                            String columnsSql = mapColumnsToSql(columns0, ",", Column.EUNDER_TYPE.TABLE);
                            sbTC.append(" SELECT ").append("ROW_NUMBER() OVER() AS " + INCEPTOR_INNER_RN).append(",").append(columnsSql).append(" FROM ").append(" ( ").append(table.getSql()).append(" ) ").append(changeToAlias(table.getName()));
                        }else{
                            sbTC.append(" SELECT ").append("ROW_NUMBER() OVER() AS " + INCEPTOR_INNER_RN).append(",").append(" * ").append(" FROM ").append(" ( ").append(table.getSql()).append(" ) ").append(changeToAlias(table.getName()));
                        }

                        return sbTC.toString();
                    }else{
                        String filterSQL = filterToSQL(table.getFilter());
                        List<Relation> relations = table.getTablesRelations();
                        String relationSql = relationsToSQL(relations);
                        boolean haPTables = this.hasParentTables(table);
                        // The bare qualified name is returned only for TABLE usage with no
                        // relations, no filter and no parent tables, when isAllOrign holds for the
                        // columns. MODEL usage never takes this shortcut.
                        if(type == PTable.ET_UNDER_TYPE.TABLE && relationSql.equals("") && filterSQL.equals("") && isAllOrign(columns0) && !haPTables) {
                            return this.dealTableName(table.getName(), table.getSchema(), table.getCatalog());
                        }else {
                            // The row number comes first, followed by a comma, which is the exact
                            // prefix pModelToSQL later strips.
                            sbTC.append(" SELECT ").append("ROW_NUMBER() OVER() AS " + INCEPTOR_INNER_RN).append(",");
                            if(columns0 != null && columns0.size() != 0) {
                                String columnsSql = mapColumnsToSql(columns0, ",", Column.EUNDER_TYPE.TABLE);
                                sbTC.append(columnsSql);
                            } else {
                                sbTC.append(" * ");
                            }

                            sbTC.append(" FROM ");
                            // The FROM source is chosen in order: relation SQL, then a single
                            // parent table rendered in MODEL form as an aliased subquery, then the
                            // qualified table name.
                            if(!relationSql.equals("")) {
                                sbTC.append(relationSql);
                            } else if(haPTables) {
                                // Parent tables with no relation between them cannot be joined, so
                                // more than one is rejected.
                                if (table.getTables().size() > 1) {
                                    throw new SqlGeneratorException("多个父表间没有包含连接关系!");
                                }

                                sbTC.append(" ( ").append(this.tableToSQL(table.getTables().get(0),PTable.ET_UNDER_TYPE.MODEL)).append(" ) ");
                                sbTC.append(" " +changeToAlias(table.getName()));
                            } else {
                                sbTC.append(this.dealTableName(table.getName(), table.getSchema(), table.getCatalog()));
                            }

                            // With nesting, the whole SELECT is wrapped and filtered outside, so
                            // row numbers are assigned before the filter removes rows. Without it,
                            // WHERE is appended to the inner select and applies to the source
                            // rows. Nesting does nothing when there is no filter.
                            if(table.isFilterNest()) {
                                if(!filterSQL.equals("")) {
                                    StringBuilder selectPackBuilder = new StringBuilder();
                                    selectPackBuilder.append(" SELECT ").append(" ").append("*").append(" ").append(" FROM ").append(" ( ");
                                    selectPackBuilder.append(sbTC).append(" ) ");
                                    selectPackBuilder.append(" ");
                                    selectPackBuilder.append(changeToAlias(table.getName()));
                                    selectPackBuilder.append(" ");
                                    selectPackBuilder.append(" WHERE ").append(filterSQL);
                                    sbTC = selectPackBuilder;
                                }
                            } else if(!filterSQL.equals("")) {
                                sbTC.append(" WHERE ").append(filterSQL);
                            }

                            return sbTC.toString();
                        }
                    }
                }
            }
        }
    }
}
