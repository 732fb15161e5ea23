/*
 * Presto statement visitor that adds no behaviour of its own; each constructor passes its
 * arguments to StatementVisitorBase, and the no-argument one uses the base default.
 */
package com.valdarex.tempo.datasource.type.presto.factory;

import com.valdarex.tempo.sql.gerator.factory.StatementVisitorBase;
import com.valdarex.tempo.sql.model.core.Column;

public class PrestoStatementVisitor extends StatementVisitorBase {

	public PrestoStatementVisitor(Column contextColumn_, String dbType) {
		super(contextColumn_, dbType);
	}

	public PrestoStatementVisitor() {}

	public PrestoStatementVisitor(String dbType) {
		super(dbType);
	}
}
