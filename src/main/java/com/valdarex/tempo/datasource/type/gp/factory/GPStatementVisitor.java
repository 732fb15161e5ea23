/*
 * Adds no behaviour of its own: each constructor only forwards to StatementVisitorBase, so the
 * factories get the base visitor's SQL output.
 */
package com.valdarex.tempo.datasource.type.gp.factory;

import com.valdarex.tempo.sql.gerator.factory.StatementVisitorBase;
import com.valdarex.tempo.sql.model.core.Column;

import org.apache.log4j.Logger;

public class GPStatementVisitor extends StatementVisitorBase  {
	private static final Logger LOGGER = Logger.getLogger(GPStatementVisitor.class);
	public GPStatementVisitor(Column contextColumn_, String dbType) {
		super(contextColumn_, dbType);
	}

	/**
	 * Relies on the base class no-argument constructor.
	 */
	public GPStatementVisitor() {
	}
	public GPStatementVisitor(String dbType) {
		super(dbType);
	}
}
