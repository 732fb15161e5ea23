/*
 * Keeps StatementVisitorBase's behaviour unchanged; the constructors only pass the optional
 * context column and database type string to the base.
 */
package com.valdarex.tempo.datasource.type.dm6.factory;

import com.valdarex.tempo.sql.gerator.factory.StatementVisitorBase;
import com.valdarex.tempo.sql.model.core.Column;

public class Dm6StatementVisitor extends StatementVisitorBase {

	public Dm6StatementVisitor() {
		super();
	}

	public Dm6StatementVisitor(Column contextColumn, String dbType) {
		super(contextColumn, dbType);
	}

	public Dm6StatementVisitor(String dbType) {
		super(dbType);
	}
}
