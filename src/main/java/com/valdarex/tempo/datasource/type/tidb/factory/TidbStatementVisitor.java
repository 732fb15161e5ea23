/*
 * Visitor for TiDB that overrides nothing in StatementVisitorBase; its constructors pass any
 * column and database type straight to the base.
 */
package com.valdarex.tempo.datasource.type.tidb.factory;

import com.valdarex.tempo.sql.gerator.factory.StatementVisitorBase;
import com.valdarex.tempo.sql.model.core.Column;

public class TidbStatementVisitor extends StatementVisitorBase {

    public TidbStatementVisitor(Column column, String dbType) {

        super(column, dbType);

    }


    public TidbStatementVisitor() {

    }

    public TidbStatementVisitor(String dbType) {
        super(dbType);
    }

}
