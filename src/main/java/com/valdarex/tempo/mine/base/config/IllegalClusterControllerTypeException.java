/*
 * Thrown by Configuration.getClusterContollerType when the configured type is unrecognised; the
 * message is the raw value.
 */
package com.valdarex.tempo.mine.base.config;

import com.valdarex.tempo.exception.MineException;

public class IllegalClusterControllerTypeException extends MineException {

	private static final long serialVersionUID = 5310516834632002030L;

	public IllegalClusterControllerTypeException(String message) {
        super(message);
    }
}
