/*
 * MineException subtype that only passes its message to the parent; the class itself names the
 * error.
 */
package com.valdarex.tempo.mine.operator.exception;

import com.valdarex.tempo.exception.MineException;

public class DataTypeNotFound extends MineException {

    private static final long serialVersionUID = -1382496030057361079L;
    
    public DataTypeNotFound(String message) {
        super(message);
    }

}
