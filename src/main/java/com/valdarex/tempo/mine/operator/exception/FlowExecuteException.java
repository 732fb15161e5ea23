/*
 * MineException subtype whose only constructor takes a message; callers tell it apart by type.
 */
package com.valdarex.tempo.mine.operator.exception;

import com.valdarex.tempo.exception.MineException;

public class FlowExecuteException extends MineException {

    private static final long serialVersionUID = 5007650564048413243L;
    
    public FlowExecuteException(String message) {
        super(message);
    }

}
