package com.valdarex.tempo.mine.operator.exception;

/**
 * Carries an Error raised while a flow runs (out of memory, stack overflow ...) as an Exception,
 * so that it can go the same failure path as the exceptions of the nodes.
 */
public class FlowExecuteError extends Exception {
    private static final long serialVersionUID = -2164915386735093742L;
    private final Class<?> errorClass;

    public FlowExecuteError(Throwable error, Class<?> errorClass) {
        super(error.getMessage(), error);
        this.errorClass = errorClass;
    }

    public Class<?> getErrorClass() {
        return errorClass;
    }
}
