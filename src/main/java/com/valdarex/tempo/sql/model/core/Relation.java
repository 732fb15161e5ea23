package com.valdarex.tempo.sql.model.core;

import java.util.List;

/**
 * 两表间的关联: sourceTable connectionBy(如 "LEFT JOIN") targetTable ON connkeys.
 */
public class Relation {

    private Table sourceTable;
    private Table targetTable;
    private String connectionBy;
    private List<ConnectionKey> connkeys;

    public Table getSourceTable() {
        return sourceTable;
    }

    public void setSourceTable(Table sourceTable) {
        this.sourceTable = sourceTable;
    }

    public Table getTargetTable() {
        return targetTable;
    }

    public void setTargetTable(Table targetTable) {
        this.targetTable = targetTable;
    }

    public String getConnectionBy() {
        return connectionBy;
    }

    public void setConnectionBy(String connectionBy) {
        this.connectionBy = connectionBy;
    }

    public List<ConnectionKey> getConnkeys() {
        return connkeys;
    }

    public void setConnkeys(List<ConnectionKey> connkeys) {
        this.connkeys = connkeys;
    }
}
