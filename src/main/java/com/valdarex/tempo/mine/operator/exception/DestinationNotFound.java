/*
 * MineException subtype carrying only a caller-supplied message, told apart from others by its
 * class.
 */
package com.valdarex.tempo.mine.operator.exception;

import com.valdarex.tempo.exception.MineException;

public class DestinationNotFound extends MineException {
    private static final long serialVersionUID = 6860231349772223366L;

    public DestinationNotFound(String message) {
        super(message);
    }
}
