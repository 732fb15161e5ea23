/*
 * Subclass of the base aborted-process exception that keeps its processId and exeId constructor
 * unchanged.
 */
package com.valdarex.tempo.mine.operator.exception;

public class ProcessAbortedException extends com.valdarex.tempo.mine.base.abordable.ProcessAbortedException {
    
    public ProcessAbortedException(String processId, String exeId) {
        super(processId, exeId);
    }
}
