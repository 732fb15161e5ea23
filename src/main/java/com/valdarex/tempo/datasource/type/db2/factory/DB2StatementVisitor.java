/*
 * Adds nothing to StatementVisitorBase; each constructor only forwards its arguments, so all
 * behaviour of this DB2 visitor is inherited.
 */
package com.valdarex.tempo.datasource.type.db2.factory;

import com.valdarex.tempo.sql.gerator.factory.StatementVisitorBase;
import com.valdarex.tempo.sql.model.core.Column;

public class DB2StatementVisitor extends StatementVisitorBase {

    public DB2StatementVisitor() {
        super();
    }

    public DB2StatementVisitor(Column contextColumn_, String dbType) {
        super(contextColumn_, dbType);
    }

    public DB2StatementVisitor(String dbType) {
        super(dbType);
    }

}
