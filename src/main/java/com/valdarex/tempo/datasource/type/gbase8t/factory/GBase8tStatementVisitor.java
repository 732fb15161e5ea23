/*
 * Statement visitor that adds nothing of its own: each constructor hands the context column and
 * database type straight to StatementVisitorBase.
 */
package com.valdarex.tempo.datasource.type.gbase8t.factory;

import com.valdarex.tempo.sql.gerator.factory.StatementVisitorBase;
import com.valdarex.tempo.sql.model.core.Column;

public class GBase8tStatementVisitor extends StatementVisitorBase {
    public GBase8tStatementVisitor(Column contextColumn_,String dbType)
    {
        super(contextColumn_,dbType);
    }
    public GBase8tStatementVisitor(){};

    public GBase8tStatementVisitor(String dbType){
        super(dbType);
    }

}
