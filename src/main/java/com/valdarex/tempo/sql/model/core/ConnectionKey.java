package com.valdarex.tempo.sql.model.core;

/**
 * 表间关联的一对连接列: sourceKey operator targetKey.
 */
public class ConnectionKey {

    private Column sourceKey;
    private Column targetKey;
    private String operator = "=";

    public Column getSourceKey() {
        return sourceKey;
    }

    public void setSourceKey(Column sourceKey) {
        this.sourceKey = sourceKey;
    }

    public Column getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(Column targetKey) {
        this.targetKey = targetKey;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }
}
