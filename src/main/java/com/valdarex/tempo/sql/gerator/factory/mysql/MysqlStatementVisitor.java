package com.valdarex.tempo.sql.gerator.factory.mysql;

import com.valdarex.tempo.sql.gerator.factory.StatementVisitorBase;
import com.valdarex.tempo.sql.model.core.Column;

/**
 * 按 MySQL 改写表达式, 不论数据源类型(供 MySQL 语法的数据库使用).
 */
public class MysqlStatementVisitor extends StatementVisitorBase {

    public MysqlStatementVisitor() {
    }

    public MysqlStatementVisitor(String dbType) {
        super(dbType);
    }

    public MysqlStatementVisitor(Column contextColumn, String dbType) {
        super(contextColumn, dbType);
    }

    @Override
    protected EDialect getDialect() {
        return EDialect.MYSQL;
    }
}
