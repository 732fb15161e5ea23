/*
 * Expression visitor whose constructors each forward their arguments to the matching
 * StatementVisitorBase constructor. All rendering behaviour comes from the base class, set up with
 * the database type given here.
 */
package com.valdarex.tempo.datasource.type.inceptor.factory;

import com.valdarex.tempo.sql.gerator.factory.StatementVisitorBase;
import com.valdarex.tempo.sql.model.core.Column;

import org.apache.log4j.Logger;

public class InceptorStatementVisitor extends StatementVisitorBase {

    /**
     * The form both factories use: contextColumn_ receives the parent of the expression being
     * rendered.
     */
    public InceptorStatementVisitor(Column contextColumn_,String dbType) {
        super(contextColumn_,dbType);
    }

    public InceptorStatementVisitor() {
        super();
    }

    public InceptorStatementVisitor(String dbType) {
        super(dbType);
    }

    private static final Logger LOGGER = Logger.getLogger(InceptorStatementVisitor.class);


}
