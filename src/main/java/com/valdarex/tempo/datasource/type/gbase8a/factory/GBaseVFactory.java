/*
 * Gives the VFactoryBase side of GBase SQL generation the same behaviour as GBasePFactory: the
 * MySQL statement visitor, MySQL table-name rules and an offset, count limit clause.
 */
package com.valdarex.tempo.datasource.type.gbase8a.factory;

import com.valdarex.tempo.sql.gerator.exception.SqlGeneratorException;
import com.valdarex.tempo.sql.gerator.factory.StatementAdapter;
import com.valdarex.tempo.sql.gerator.factory.TableNameDealer;
import com.valdarex.tempo.sql.gerator.factory.VFactoryBase;
import com.valdarex.tempo.sql.gerator.factory.mysql.MysqlStatementVisitor;
import com.valdarex.tempo.sql.model.core.Expression;
import com.valdarex.tempo.sql.model.core.Limit;

public class GBaseVFactory extends VFactoryBase {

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
        // Because start is clamped to at least 1, a start of 0 with end 5 gives "limit 0 , 5",
        // which is the first five rows.
        startEnd[0] = startEnd[0] < 1 ? 1 : startEnd[0];
        startEnd[1] = startEnd[1] < 0 ? 0 : startEnd[1];
        return modelSql + " " + "limit" + " " + (startEnd[0] - 1) + " , "
                + (startEnd[1] - startEnd[0] + 1);
    }

}
