/*
 * Builds DB2 SQL in P mode: StatementAdapter renders expressions with a fresh DB2StatementVisitor,
 * and table names go through the DB2 name rule. Paging appends OFFSET and FETCH FIRST clauses
 * through limitToSQLPMode, so unlike DB2VFactory the paged SQL needs no row-number column.
 */
package com.valdarex.tempo.datasource.type.db2.factory;

import com.valdarex.tempo.sql.gerator.exception.SqlGeneratorException;
import com.valdarex.tempo.sql.gerator.factory.FactoryBase;
import com.valdarex.tempo.sql.gerator.factory.StatementAdapter;
import com.valdarex.tempo.sql.gerator.factory.TableNameDealer;
import com.valdarex.tempo.sql.model.core.Expression;
import com.valdarex.tempo.sql.model.core.Limit;

public class DB2PFactory extends FactoryBase {

    /**
     * 表达式转换为SQL语句
     *
     * @param expr 表达式
     * @return 例:SELECT * from TABLE
     * @throws SqlGeneratorException
     */
    public String statmentToSQL(Expression expr) throws SqlGeneratorException {

        // The visitor takes the expression's parent as its context column.
        return StatementAdapter.statmentToSQL(expr, new DB2StatementVisitor(expr.getParent(), getDbType()), this);
    }

    protected String dealTableName(String originName, String schema, String catalog) {
        return TableNameDealer.dealDb2Name(originName, schema, catalog);
    }

    /**
     * 转换为分页SQL
     *
     * @param limit 分页对象
     * @param modelSql 模型语句
     * @return 分页模型SQL语句
     * @throws SqlGeneratorException
     */

    public String limitToSQL(Limit limit, String modelSql) throws SqlGeneratorException {

        return DB2FactoryBase.limitToSQLPMode(this, limit, modelSql);

    }

}
