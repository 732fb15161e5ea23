/*
 * Impala expression visitor with no behaviour of its own; its constructors only pass the context
 * column and database type up, so all visiting is inherited from StatementVisitorBase.
 */
package com.valdarex.tempo.datasource.type.impala.factory;

import com.valdarex.tempo.sql.gerator.factory.StatementVisitorBase;
import com.valdarex.tempo.sql.model.core.Column;

import org.apache.log4j.Logger;

public class ImpalaStatementVisitor extends StatementVisitorBase {

    public ImpalaStatementVisitor(Column contextColumn_, String dbType) {
        super(contextColumn_, dbType);
    }

    public ImpalaStatementVisitor() {
    }

    public ImpalaStatementVisitor(String dbType) {
        super(dbType);
    }

    private static final Logger LOGGER = Logger.getLogger(ImpalaStatementVisitor.class);

}
