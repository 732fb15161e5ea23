/*
 * Teradata statement visitor that overrides nothing. Each constructor only forwards the context
 * column and database type to StatementVisitorBase, whose behaviour applies unchanged.
 */
package com.valdarex.tempo.datasource.type.teradata.factory;

import com.valdarex.tempo.sql.gerator.factory.StatementVisitorBase;
import com.valdarex.tempo.sql.model.core.Column;

public class TeradataStatementVisitor extends StatementVisitorBase {

    public TeradataStatementVisitor(Column contextColumn, String dbType) {
        super(contextColumn, dbType);
    }

    public TeradataStatementVisitor() {
    }

    public TeradataStatementVisitor(String dbType) {
        super(dbType);
    }
}
