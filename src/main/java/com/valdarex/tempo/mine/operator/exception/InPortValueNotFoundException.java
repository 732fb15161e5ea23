/*
 * MineException subtype with no extra fields; the message given to the constructor is all it
 * carries.
 */
package com.valdarex.tempo.mine.operator.exception;

import com.valdarex.tempo.exception.MineException;

public class InPortValueNotFoundException extends MineException {
    private static final long serialVersionUID = -1031647209700960149L;

    public InPortValueNotFoundException(String message) {
        super(message);
    }
}
