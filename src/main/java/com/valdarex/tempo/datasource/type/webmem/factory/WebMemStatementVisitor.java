/*
 * Dialect visitor for WebMem that adds no rendering rules of its own, so all output comes from
 * StatementVisitorBase. Its three constructors pass on a context column and database type, only
 * the type, or nothing.
 */
package com.valdarex.tempo.datasource.type.webmem.factory;

import com.valdarex.tempo.sql.gerator.factory.StatementVisitorBase;
import com.valdarex.tempo.sql.model.core.Column;

import org.apache.log4j.Logger;

/***
 *    WebMem数据库方言转换
 */
public class WebMemStatementVisitor extends StatementVisitorBase {

    private static final Logger LOGGER = Logger.getLogger(WebMemStatementVisitor.class);

    public WebMemStatementVisitor(Column contextColumn, String dbType) {
        super(contextColumn,dbType);
    }

    public WebMemStatementVisitor() {
    }

    public WebMemStatementVisitor(String dbType) {
        super(dbType);
    }

}
