/*
 * Renders SQL model expressions as Sybase IQ text for this factory type, using the MySQL statement
 * visitor and the Sybase IQ table-name rule. Paging is appended as a MySQL-style LIMIT clause with
 * an offset and a count.
 */
package com.valdarex.tempo.datasource.type.sybaseiq.factory;

import com.valdarex.tempo.sql.gerator.exception.SqlGeneratorException;
import com.valdarex.tempo.sql.gerator.factory.StatementAdapter;
import com.valdarex.tempo.sql.gerator.factory.TableNameDealer;
import com.valdarex.tempo.sql.gerator.factory.VFactoryBase;
import com.valdarex.tempo.sql.gerator.factory.mysql.MysqlStatementVisitor;
import com.valdarex.tempo.sql.model.core.Expression;
import com.valdarex.tempo.sql.model.core.Limit;

public class SybaseIQVFactory extends VFactoryBase {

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

        // The pair is read as a 1-based inclusive row range, with start raised to at least 1 and
        // end raised to at least 0.
        if (startEnd[0] < 1) {
            startEnd[0] = 1;
        }
        if (startEnd[1] < 0) {
            startEnd[1] = 0;
        }

        //拼Sybase IQ 数据库分页语法
        StringBuilder sb = new StringBuilder().append(modelSql);
        sb.append(" ").append("limit").append(" ");
        // The offset is start minus 1 and the count is end minus start plus 1; start 21 and end 30
        // give "limit 20 , 10".
        sb.append(startEnd[0] - 1).append(" , ").append(startEnd[1] - startEnd[0] + 1);
        return sb.toString();
    }
    //</editor-fold>
}
