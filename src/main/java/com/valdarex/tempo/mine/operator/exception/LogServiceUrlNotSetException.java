/*
 * MineException subtype thrown by ExecutionImpl.log when the log_service_url variable is missing
 * or blank.
 */
package com.valdarex.tempo.mine.operator.exception;

import com.valdarex.tempo.exception.MineException;

public class LogServiceUrlNotSetException extends MineException {

    private static final long serialVersionUID = 1L;

    public LogServiceUrlNotSetException(String message) {
        super(message);
    }

}
