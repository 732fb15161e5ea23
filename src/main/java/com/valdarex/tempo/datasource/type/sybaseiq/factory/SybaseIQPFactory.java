/*
 * Turns the SQL model into Sybase IQ query text for this factory type. Statements are rendered
 * with the MySQL visitor, table names are qualified by the Sybase IQ naming rule, and paging is
 * added as a LIMIT clause.
 */
package com.valdarex.tempo.datasource.type.sybaseiq.factory;

import com.valdarex.tempo.sql.gerator.exception.SqlGeneratorException;
import com.valdarex.tempo.sql.gerator.factory.StatementAdapter;
import com.valdarex.tempo.sql.gerator.factory.TableNameDealer;
import com.valdarex.tempo.sql.gerator.factory.VFactoryBase;
import com.valdarex.tempo.sql.gerator.factory.mysql.MysqlStatementVisitor;
import com.valdarex.tempo.sql.model.core.Expression;
import com.valdarex.tempo.sql.model.core.Limit;

public class SybaseIQPFactory extends VFactoryBase {
    @Override
    public String statmentToSQL(Expression expr) throws SqlGeneratorException {
        return StatementAdapter.statmentToSQL(expr, new MysqlStatementVisitor(expr.getParent(), this.getDbType()), this);
    }

    @Override
    protected String dealTableName(String originName, String schema, String catalog) {
        return TableNameDealer.dealSybaseIQName(originName, schema, catalog);
    }


    //<editor-fold desc="处理LIMIT">
    @Override
    public String limitToSQL(Limit limit, String modelSql) throws SqlGeneratorException {
        int[] startEnd;
        startEnd = getLimitStartEnd(limit);

        // Start and end form a 1-based inclusive row range, so start is raised to at least 1 and
        // end to at least 0.
        if (startEnd[0] < 1) {
            startEnd[0] = 1;
        }
        if (startEnd[1] < 0) {
            startEnd[1] = 0;
        }

        //拼Sybase IQ 数据库分页语法
        StringBuilder sb = new StringBuilder().append(modelSql);
        sb.append(" ").append("limit").append(" ");
        // Writes the offset and then the row count; start 11 and end 20 give "limit 10 , 10", and
        // start 1 with end 0 gives "limit 0 , 0".
        sb.append(startEnd[0] - 1).append(" , ").append(startEnd[1] - startEnd[0] + 1);
        return sb.toString();
    }
    //</editor-fold>
}
