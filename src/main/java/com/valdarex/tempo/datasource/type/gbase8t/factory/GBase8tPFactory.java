/*
 * Turns model query parts into SQL text. Expressions are rendered through StatementAdapter with a
 * MysqlStatementVisitor, and table names use the MySQL naming rule. Paging wraps the model query
 * in a skip/first select. columnToSQL renders an expression-backed column according to the place
 * it is used, and it calls statmentToSQL for the expression text.
 */
package com.valdarex.tempo.datasource.type.gbase8t.factory;

import com.valdarex.tempo.sql.gerator.exception.SqlGeneratorException;
import com.valdarex.tempo.sql.gerator.factory.FactoryBase;
import com.valdarex.tempo.sql.gerator.factory.StatementAdapter;
import com.valdarex.tempo.sql.gerator.factory.TableNameDealer;
import com.valdarex.tempo.sql.gerator.factory.mysql.MysqlStatementVisitor;
import com.valdarex.tempo.sql.model.core.Column;
import com.valdarex.tempo.sql.model.core.Expression;
import com.valdarex.tempo.sql.model.core.Limit;

public class GBase8tPFactory extends FactoryBase {

    /**
     * Keyword used when a measure or table column is given an alias and when an order column is
     * rendered.
     */
    private String AS = "AS";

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
    public String columnToSQL(Column column, Column.EUNDER_TYPE type) throws SqlGeneratorException {
        if (column.getExpression() != null && column.getExpression().getStatment() != null) {
            String statement = this.statmentToSQL(column.getExpression());
            if (type == Column.EUNDER_TYPE.MEASURE || type == Column.EUNDER_TYPE.TABLE) {
                if (column.getcType() == Column.ECOLUMN_TYPE.DBSQL) {
                    return statement + " " + AS + " " + column.getName();
                } else {
                    return statement;
                }
            } else if (type == Column.EUNDER_TYPE.FILTER) {
                return statement;
            } else if (type == Column.EUNDER_TYPE.RELATION) {
                return statement;
            } else if (type == Column.EUNDER_TYPE.ORDER) {
                // ORDER renders as name, then AS, then the statement; a blank name (an order column
                // has none) leaves only the statement, as in GBase8tVFactory.
                return (column.getName() == null || column.getName().trim().isEmpty() ? " " : column.getName() + " " + AS + " ") + statement;
            } else if (type == Column.EUNDER_TYPE.DIMEMSION) {
                return statement;
            }else if (type == Column.EUNDER_TYPE.GROUPCOLUMNS) {
                return statement;
            } else {
                throw new SqlGeneratorException("未发现的列类型:" + type);
            }
        } else {
            return column.getName();
        }
    }
}
