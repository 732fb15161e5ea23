/*
 * Turns a view model into one SELECT, combining measures, dimensions, filter, grouping, having and
 * a single source. The source is relations, a recursively rendered parent model, or one table.
 * Every select list ends with a ROW_NUMBER column aliased INCEPTOR_INNER_RN, which
 * InceptorFactoryBase.limitToSQL filters for paging. columnToSQL decides how an expression prints
 * for each usage, and orderToSQL and columnsToSql send order columns through it. Statement
 * rendering and table naming match InceptorPFactory.
 */
package com.valdarex.tempo.datasource.type.inceptor.factory;

import com.valdarex.tempo.sql.gerator.exception.SqlGeneratorException;
import com.valdarex.tempo.sql.gerator.factory.StatementAdapter;
import com.valdarex.tempo.sql.gerator.factory.TableNameDealer;
import com.valdarex.tempo.sql.gerator.factory.VFactoryBase;
import com.valdarex.tempo.sql.model.core.Column;
import com.valdarex.tempo.sql.model.core.Dimension;
import com.valdarex.tempo.sql.model.core.Expression;
import com.valdarex.tempo.sql.model.core.Limit;
import com.valdarex.tempo.sql.model.core.Order;
import com.valdarex.tempo.sql.model.core.PTable;
import com.valdarex.tempo.sql.model.core.Table;
import com.valdarex.tempo.sql.model.core.VModel;

import java.util.List;

public class InceptorVFactory extends VFactoryBase {
    @Override
    public String statmentToSQL(Expression expr) throws SqlGeneratorException {
        InceptorStatementVisitor visitor = new InceptorStatementVisitor(expr.getParent(),this.getDbType());
        return StatementAdapter.statmentToSQL(expr,visitor,this);
    }

    @Override
    protected String dealTableName(String orign,String schema,String catelog){
        return TableNameDealer.dealHiveName(orign,schema,catelog);
    }
    @Override
    public String limitToSQL(Limit limit,String modelSql) throws SqlGeneratorException {
        return InceptorFactoryBase.limitToSQL(this,limit,modelSql);
    }
    /**
     * 模型生成sql
     */
    @Override
    protected String vModelToSQL(VModel model) throws SqlGeneratorException {

        // Either tables or parents must be set, and relations cannot be combined with parents.
        if (model.getTables() == null && model.getParents() == null) {
            throw new SqlGeneratorException("模型中必须设置Tables列表,或者父模型！");
        } else if (model.getTablesRelations() != null && model.getTablesRelations().size() > 0 && model.getParents() != null) {
            throw new SqlGeneratorException("“表间关联关系”和“父模型”不能同时出现！");
        } else {

            String filterSql = filterToSQL(model.getFilter());
            String measureSql = measureToSQL(model.getMeasure());
            String dimemSelSQL = "";
            String havingSQL = "";
            if (model.getDimension() != null) {
                dimemSelSQL = columnsToSql(filterOnlyGroupColumn(model.getDimension().getColumns(), model.getDimension().getOnlyGroup()), ",", Column.EUNDER_TYPE.TABLE);
            }

            String dimensionGroupSql = "";
            Dimension dim = model.getDimension();
            // GROUP BY is emitted only when the dimension reports isGroup. Otherwise dimension
            // columns are selected without grouping.
            if (null != dim && model.getDimension().isGroup()) {
                dimensionGroupSql = dimensionToSQL(dim);
            }

            if (model.getHaving() != null) {
                havingSQL = havingToSql(model.getHaving());
            }

            String relationSql = relationsToSQL(model.getTablesRelations());
            String parentsSql = "";
            if (model.getParents() != null) {
                // Parents are rendered by this same method, so each level carries its own
                // row-number column and becomes a subquery in FROM.
                parentsSql = vModelToSQL(model.getParents());
            }
            // The model's order appears only inside the row number's OVER clause, never as a
            // trailing ORDER BY.
            String orderSql = orderToSQL(model.getOrder());

            StringBuilder sbuilder = new StringBuilder(" SELECT ");
            // Measures come first, then dimensions, with a comma only when both exist. With
            // neither, generation fails.
            if (!measureSql.equals("") || !dimemSelSQL.equals("")) {
                if (!measureSql.equals("")) {
                    sbuilder.append(measureSql);
                }
                if (!dimemSelSQL.equals("") && !measureSql.equals("")) {
                    sbuilder.append(",");
                    sbuilder.append(dimemSelSQL);
                } else {
                    sbuilder.append(dimemSelSQL);
                }

                String rowNumberStr = "ROW_NUMBER() OVER() AS " + InceptorFactoryBase.INCEPTOR_INNER_RN;
                if(!orderSql.equals("")){
                    rowNumberStr = "ROW_NUMBER() OVER( ORDER BY "+orderSql+") AS "+InceptorFactoryBase.INCEPTOR_INNER_RN;
                }

                // The row number is always appended last. With GROUP BY, it numbers the grouped
                // rows, since window functions run after grouping.
                sbuilder.append(",").append(rowNumberStr).append(" ");

            } else {
                throw new SqlGeneratorException("缺少度量或者维度列!");
            }

            sbuilder.append(" FROM ");

            // Relations take precedence over parents; the earlier check rules out having both.
            if (!relationSql.equals("") || !parentsSql.equals("")) {
                if (!relationSql.equals("")) {
                    sbuilder.append(relationSql);
                } else if (!parentsSql.equals("")) {
                    sbuilder.append(" ( ").append(parentsSql).append(" ) ");
                }
            } else {
                // With no relations and no parent SQL, there must be exactly one table; zero or
                // several tables throw.
                if (model.getTables().size() <= 1 && model.getTables().size() != 0) {
                    String tableName = model.getTables().get(0).getName();
                    String tableSql = tableToSQL(model.getTables().get(0), PTable.ET_UNDER_TYPE.TABLE);
                    // isBareTable decides whether tableSql is a plain name to use directly or a
                    // query to wrap in parentheses and alias.
                    if(isBareTable(model.getTables().get(0), tableSql)){
                        sbuilder.append(" "+tableSql+" ");
                    } else{
                        sbuilder.append(" ( ").append(tableToSQL(model.getTables().get(0), PTable.ET_UNDER_TYPE.TABLE)).append(" ) ");
                        sbuilder.append(" "+changeToAlias(tableName)+" ");
                    }
                } else {
                    throw new SqlGeneratorException("\"" + VModel.class.getName() + "\"" + "类对象在连接关系为空的情况下，只能有一个表对象！");
                }
            }

            if (!filterSql.equals("")) {
                sbuilder.append(" WHERE ").append(filterSql);
            }

            if (!dimensionGroupSql.equals("")) {
                sbuilder.append(" GROUP BY ").append(dimensionGroupSql);
            }

            if (!havingSQL.equals("")) {
                // No HAVING keyword or space is added here, so the text from havingToSql is used
                // as-is.
                sbuilder.append(havingSQL);
            }

            return sbuilder.toString();
        }

    }

    @Override
    public String orderToSQL(Order order) throws SqlGeneratorException {

        // A null order or an empty column list gives "", which vModelToSQL reads as no ordering.
        if (order == null) {
            return "";
        } else {
            List<Column> columns = order.getColumns();
            if (columns != null && columns.size() > 0) {
                return columnsToSql(columns, ",", Column.EUNDER_TYPE.ORDER);
            } else {
                return "";
            }
        }
    }


    /**
     * Separators are padded with spaces, e.g. a and b joined by "," give "a , b". An empty list
     * gives "", and a null list throws NullPointerException in the loop.
     */
    protected String columnsToSql(List<Column> columns, String joinedBy, Column.EUNDER_TYPE uType) throws SqlGeneratorException {
        StringBuilder sbSql = new StringBuilder("");
        boolean isFirst = true;
        for (Column c : columns) {
            if (isFirst) {
                sbSql.append(columnToSQL(c, uType));
                isFirst = false;
            } else {
                sbSql.append(" ").append(joinedBy).append(" ").append(columnToSQL(c, uType));
            }
        }
        return sbSql.toString();
    }
    @Override
    public String columnToSQL(Column column, Column.EUNDER_TYPE type) throws SqlGeneratorException {
        // Columns with no expression or no statement print their bare name for every usage type,
        // before the type is examined.
        if (column.getExpression() == null || column.getExpression().getStatment() == null) {
            return column.getName();
        }
        String statement = statmentToSQL(column.getExpression());

        // In select lists, DBSQL columns get their name appended after the expression as an alias;
        // other columns print the expression alone.
        if(type == Column.EUNDER_TYPE.MEASURE || type == Column.EUNDER_TYPE.TABLE){
            if(column.getcType() == Column.ECOLUMN_TYPE.DBSQL){
                return statement + " " + column.getName();
            }else{
                return statement;
            }
        }else if(type == Column.EUNDER_TYPE.FILTER){
            return statement;
        }else if(type == Column.EUNDER_TYPE.RELATION){
            return statement;
        }else if(type == Column.EUNDER_TYPE.ORDER){
            //按列名排序，去掉表达式首尾的括号
            String[] s = statement.split(" ");
            // Example: name c with statement "(amount) DESC" splits into "(amount)" and "DESC".
            // The parentheses are stripped, giving "c amount DESC". Tokens after the second are
            // dropped.
            if(s.length > 1){
                String s0 = s[0] .trim();
                if(s0.charAt(0) == '(' && s0.charAt(s0.length()-1) == ')'){
                    s0 = s0.substring(1,s0.length()-1);
                }

                return column.getName() + " " + s0 + " " + s[1];
            }else{
                // A one-token statement follows the column name unchanged, e.g. name c and
                // statement x give "c x".
                return column.getName() + " " + statement;
            }

        }else if(type == Column.EUNDER_TYPE.DIMEMSION){
            return statement;
        }else if(type == Column.EUNDER_TYPE.GROUPCOLUMNS){
            return statement;
        }else{
            // Any other usage type, null included, fails every comparison above and is rejected.
            throw new SqlGeneratorException("未发现的列类型:" + type);
        }
    }
}
