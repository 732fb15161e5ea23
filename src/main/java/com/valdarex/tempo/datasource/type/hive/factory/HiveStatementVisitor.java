/*
 * Adds no behavior of its own: the constructors pass the context column and database type, or only
 * the type, to StatementVisitorBase, which does all rendering.
 */
package com.valdarex.tempo.datasource.type.hive.factory;

import com.valdarex.tempo.sql.gerator.factory.StatementVisitorBase;
import com.valdarex.tempo.sql.model.core.Column;

import org.apache.log4j.Logger;

public class HiveStatementVisitor extends StatementVisitorBase {
    public HiveStatementVisitor(Column contextColumn_, String dbType) {
        super(contextColumn_, dbType);
    }

    public HiveStatementVisitor() {
    }

    public HiveStatementVisitor(String dbType) {
        super(dbType);
    }

    private final static Logger LOGGER = Logger.getLogger(HiveStatementVisitor.class);
}
