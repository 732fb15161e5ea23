/*
 * MineException subtype that forwards its message to the parent and adds no state.
 */
package com.valdarex.tempo.mine.operator.exception;

import com.valdarex.tempo.exception.MineException;

public class DuplicateActivityId extends MineException {
    private static final long serialVersionUID = 62491427782097552L;

    public DuplicateActivityId(String message) {
        super(message);
    }
}
