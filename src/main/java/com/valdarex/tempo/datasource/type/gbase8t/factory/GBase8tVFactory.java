/*
 * Builds SQL fragments for a VModel query. It renders expressions with MysqlStatementVisitor via
 * StatementAdapter and table names with the MySQL naming rule, and it uses the same skip/first
 * paging as GBase8tPFactory. Dimension and group lists are the comma-joined keys of each part's
 * column map. VModelOrderToSQL writes an order item as a dimension column's name when that
 * dimension's expression text starts the order expression, and otherwise falls back to columnToSQL
 * with ORDER.
 */
package com.valdarex.tempo.datasource.type.gbase8t.factory;

import com.valdarex.tempo.sql.gerator.exception.SqlGeneratorException;
import com.valdarex.tempo.sql.gerator.factory.StatementAdapter;
import com.valdarex.tempo.sql.gerator.factory.TableNameDealer;
import com.valdarex.tempo.sql.gerator.factory.VFactoryBase;
import com.valdarex.tempo.sql.gerator.factory.mysql.MysqlStatementVisitor;
import com.valdarex.tempo.sql.model.core.Column;
import com.valdarex.tempo.sql.model.core.Dimension;
import com.valdarex.tempo.sql.model.core.Expression;
import com.valdarex.tempo.sql.model.core.GroupColumns;
import com.valdarex.tempo.sql.model.core.Limit;
import com.valdarex.tempo.sql.model.core.Order;
import com.valdarex.tempo.sql.model.core.VModel;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class GBase8tVFactory extends VFactoryBase {

    @Override
    public String statmentToSQL(Expression expr) throws SqlGeneratorException {

        return StatementAdapter.statmentToSQL(expr, new MysqlStatementVisitor(expr.getParent(),getDbType()), this);
    }

    @Override
    protected String dealTableName(String originName, String schema, String catalog) {
        return TableNameDealer.dealMysqlName(originName, schema, catalog);
    }

    @Override
    public String limitToSQL(Limit limit, String modelSql) throws SqlGeneratorException {
        int[] startEnd = getLimitStartEnd(limit);
        startEnd[0] = startEnd[0] < 1 ? 1 : startEnd[0];
        startEnd[1] = startEnd[1] < 0 ? 0 : startEnd[1];
        return "select skip " + (startEnd[0] - 1) + " first " + ((startEnd[1] - startEnd[0]) + 1) + "* from(" + modelSql + ")";
    }

    @Override
    public String dimensionToSQL(Dimension dimension) throws SqlGeneratorException {
        Set<String> keys =dimension.getColumnsMap().keySet();
        return StringUtils.join(keys.toArray(),",");
    }

    /**
     * Returns "" for a null order or an order with no columns. Each order column is expected to
     * carry an expression with a statement. Example: dimension column named "A" with expression
     * "t.a", and order expression "t.a desc", gives "A". An order column matching no dimension is
     * rendered by columnToSQL with ORDER.
     */
    public String VModelOrderToSQL(VModel model,Order order) throws SqlGeneratorException {
        Dimension dim = model.getDimension();
        List<Column> dimCols = dim.getColumns();
        if(order != null){
            List<Column> columns = order.getColumns();
            StringBuffer sb = new StringBuffer();
            if(columns!=null && columns.size() > 0){
                for (int i = 0; i < columns.size(); i++) {
                    boolean find = false;
                    if(dimCols != null){
                        for (int j = 0; j < dimCols.size(); j++) {
                            // Dimension columns without an expression are skipped, and the first
                            // matching dimension wins.
                            if(dimCols.get(j).getExpression()!=null && columns.get(i).getExpression().getStatment().startsWith(dimCols.get(j).getExpression().getStatment())){
                                sb.append(dimCols.get(j).getName());
                                find = true;
                                break;
                            }
                        }
                    }
                    if(!find){
                        sb.append(columnToSQL(columns.get(i), Column.EUNDER_TYPE.ORDER));
                    }
                    // A comma goes between items only, never after the last one.
                    if(i < columns.size() - 1){
                        sb.append(",");
                    }
                }
                return  sb.toString();
            }
        }
        return "";
    }

    /**
     * Unlike dimensionToSQL, a null argument is allowed and yields "".
     */
    public String groupColumnsToSQL(GroupColumns dimension) throws SqlGeneratorException {
        if(dimension == null){
            return "";
        }
        Set<String> keys =dimension.getColumnsMap().keySet();
        return StringUtils.join(keys.toArray(),",");
    }

    public String columnToSQL(Column column, Column.EUNDER_TYPE type) throws SqlGeneratorException {
        if (column.getExpression() != null && column.getExpression().getStatment() != null) {
            String statement = this.statmentToSQL(column.getExpression());
            if (type == Column.EUNDER_TYPE.MEASURE || type == Column.EUNDER_TYPE.TABLE) {
                if (column.getcType() == Column.ECOLUMN_TYPE.DBSQL) {
                    // The extra spaces around " AS " give two spaces on each side, for example
                    // "sum(x)  AS  total".
                    return statement + " " + " AS " + " " + column.getName();
                } else {
                    return statement;
                }
            } else if (type == Column.EUNDER_TYPE.FILTER) {
                return statement;
            } else if (type == Column.EUNDER_TYPE.RELATION) {
                return statement;
            } else if (type == Column.EUNDER_TYPE.ORDER) {
                // A blank name, as tested by StringUtils.isBlank, yields a single space before the
                // statement; otherwise the output is "name  AS  statement", with two spaces on
                // each side.
                return (StringUtils.isBlank(column.getName()) ? " " : column.getName() + " " + " AS " + " ") + statement;
            } else if(type == Column.EUNDER_TYPE.DIMEMSION)
            {
                return statement;
            }else if (type == Column.EUNDER_TYPE.GROUPCOLUMNS) {
                return statement;
            }else {
                throw new SqlGeneratorException("未发现的列类型:" + type);
            }
        } else {
            // May return null if the column has neither an expression nor a name.
            return column.getName();
        }
    }


}
