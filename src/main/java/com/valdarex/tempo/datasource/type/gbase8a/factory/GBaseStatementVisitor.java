/*
 * Statement visitor for GBase that adds no behaviour of its own; each constructor passes its
 * arguments straight to StatementVisitorBase.
 */
package com.valdarex.tempo.datasource.type.gbase8a.factory;

import com.valdarex.tempo.sql.gerator.factory.StatementVisitorBase;
import com.valdarex.tempo.sql.model.core.Column;

public class GBaseStatementVisitor extends StatementVisitorBase {

    public GBaseStatementVisitor(Column contextColumn_, String dbType) {
        super(contextColumn_, dbType);
    }
    
    public GBaseStatementVisitor() {
        super();
    }
    public GBaseStatementVisitor(String dbType) {
        super(dbType);
    }
    
}
