/*
 * Generates SQL for physical tables on Spark SQL. It renders expressions with
 * SparkSqlStatementVisitor, qualifies table names through TableNameDealer.dealHiveName, and pages
 * through the shared Spark SQL limit helper.
 */
package com.valdarex.tempo.datasource.type.sparkSqlDs.factory;

import com.valdarex.tempo.sql.gerator.exception.SqlGeneratorException;
import com.valdarex.tempo.sql.gerator.factory.StatementAdapter;
import com.valdarex.tempo.sql.gerator.factory.TableNameDealer;
import com.valdarex.tempo.sql.model.core.Expression;
import com.valdarex.tempo.sql.model.core.Limit;

public class SparkSqlPFactory extends SparkSqlFactoryBase{
    public String statmentToSQL(Expression expr) throws SqlGeneratorException {
        // A new visitor is created for each expression, seeded with the expression's parent column
        // and this factory's database type.
        return StatementAdapter.statmentToSQL(expr, new SparkSqlStatementVisitor(expr.getParent(), this.getDbType()), this);
    }

    /**
     * 处理数据库表名称。
     *
     * @param originName 表名称
     * @param schema     SCHEMA
     * @param catalog
     * @return 处理后的表名
     */
    @Override
    protected String dealTableName(String originName, String schema, String catalog) {
        return TableNameDealer.dealHiveName(originName, schema, catalog);
    }

    @Override
    public String limitToSQL(Limit limit, String modelSql) throws SqlGeneratorException {
        return SparkSqlFactoryBase.limitToSQL(this, limit, modelSql);
    }
}
