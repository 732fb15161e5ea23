package com.valdarex.tempo.sql.gerator.exception;

/**
 * 由模型生成 SQL 时的错误.
 */
public class SqlGeneratorException extends Exception {

    private static final long serialVersionUID = 1L;

    public SqlGeneratorException(String message) {
        super(message);
    }

    public SqlGeneratorException(String message, Throwable cause) {
        super(message, cause);
    }
}
