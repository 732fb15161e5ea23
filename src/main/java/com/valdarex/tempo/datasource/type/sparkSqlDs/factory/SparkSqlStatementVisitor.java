/*
 * Spark SQL statement visitor that forwards its three constructor forms to StatementVisitorBase
 * and adds no behaviour of its own.
 */
package com.valdarex.tempo.datasource.type.sparkSqlDs.factory;

import com.valdarex.tempo.sql.gerator.factory.StatementVisitorBase;
import com.valdarex.tempo.sql.model.core.Column;

public class SparkSqlStatementVisitor extends StatementVisitorBase {
    public SparkSqlStatementVisitor(Column contextColumn_, String dbType) {
        super(contextColumn_, dbType);
    }

    public SparkSqlStatementVisitor() {
        super();
    }

    public SparkSqlStatementVisitor(String dbType) {
        super(dbType);
    }
}
