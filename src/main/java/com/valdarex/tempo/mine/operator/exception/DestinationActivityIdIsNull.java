/*
 * MineException subtype with just a message constructor; the class itself identifies the failure.
 */
package com.valdarex.tempo.mine.operator.exception;

import com.valdarex.tempo.exception.MineException;

public class DestinationActivityIdIsNull extends MineException {
    private static final long serialVersionUID = 1L;

    public DestinationActivityIdIsNull(String message) {
        super(message);
    }
}
