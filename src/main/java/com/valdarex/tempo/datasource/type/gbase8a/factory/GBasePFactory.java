/*
 * Generates GBase SQL by reusing MySQL generation. Statements go through the MySQL statement
 * visitor and table names through the MySQL naming rules, and limits become an offset, count
 * clause.
 */
package com.valdarex.tempo.datasource.type.gbase8a.factory;

import com.valdarex.tempo.sql.gerator.exception.SqlGeneratorException;
import com.valdarex.tempo.sql.gerator.factory.FactoryBase;
import com.valdarex.tempo.sql.gerator.factory.StatementAdapter;
import com.valdarex.tempo.sql.gerator.factory.TableNameDealer;
import com.valdarex.tempo.sql.gerator.factory.mysql.MysqlStatementVisitor;
import com.valdarex.tempo.sql.model.core.Expression;
import com.valdarex.tempo.sql.model.core.Limit;

public class GBasePFactory extends FactoryBase {
    public GBasePFactory(){

    }
    @Override
    public String statmentToSQL(Expression expr) throws SqlGeneratorException {
        return StatementAdapter.statmentToSQL(expr, new MysqlStatementVisitor(expr.getParent(), getDbType()),this);
    }

    @Override
    protected String dealTableName(String originName, String schema,
            String catalog) {
        return TableNameDealer.dealMysqlName(originName, schema, catalog);
    }

    @Override
    public String limitToSQL(Limit limit, String modelSql)
            throws SqlGeneratorException {
        int[] startEnd = getLimitStartEnd(limit);
        // Start is clamped to at least 1 and end to at least 0. The offset is start minus 1 and
        // the count is end minus start plus 1, so start 11 and end 20 give "limit 10 , 10".
        startEnd[0] = startEnd[0] < 1 ? 1 : startEnd[0];
        startEnd[1] = startEnd[1] < 0 ? 0 : startEnd[1];
        return modelSql + " " + "limit" + " " + (startEnd[0] - 1) + " , "
                + (startEnd[1] - startEnd[0] + 1);
    }
}
