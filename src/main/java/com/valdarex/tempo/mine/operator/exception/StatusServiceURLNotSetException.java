/*
 * MineException subtype thrown by ExecutionImpl.status when the status_service_url variable is
 * null or blank.
 */
package com.valdarex.tempo.mine.operator.exception;

import com.valdarex.tempo.exception.MineException;

public class StatusServiceURLNotSetException extends MineException {

    private static final long serialVersionUID = 52204480294800067L;
    
    public StatusServiceURLNotSetException(String message) {
        super(message);
    }

}
