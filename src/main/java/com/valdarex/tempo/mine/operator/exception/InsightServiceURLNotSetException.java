/*
 * MineException subtype thrown by ExecutionImpl.insight when the insight_service_url variable is
 * null or blank.
 */
package com.valdarex.tempo.mine.operator.exception;

import com.valdarex.tempo.exception.MineException;

public class InsightServiceURLNotSetException extends MineException {

    private static final long serialVersionUID = 52204480294800067L;
    
    public InsightServiceURLNotSetException(String message) {
        super(message);
    }

}
