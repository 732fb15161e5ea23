package com.valdarex.tempo.sql.gerator.factory.mysql;

import com.valdarex.tempo.sql.gerator.exception.SqlGeneratorException;
import com.valdarex.tempo.sql.gerator.factory.FactoryBase;
import com.valdarex.tempo.sql.gerator.factory.StatementAdapter;
import com.valdarex.tempo.sql.gerator.factory.TableNameDealer;
import com.valdarex.tempo.sql.model.core.Expression;
import com.valdarex.tempo.sql.model.core.Limit;

/**
 * MySQL 的物理层工厂: 反引号表名, "limit 偏移 , 行数" 分页.
 */
public class MysqlPFactory extends FactoryBase {

    @Override
    public String statmentToSQL(Expression expr) throws SqlGeneratorException {
        return StatementAdapter.statmentToSQL(expr, new MysqlStatementVisitor(expr.getParent(), getDbType()), this);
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
        return modelSql + " " + "limit" + " " + (startEnd[0] - 1) + " , "
                + Math.max(startEnd[1] - startEnd[0] + 1, 0);
    }
}
