/*
 * Exception that carries only a message, passed unchanged to MineException; it adds no fields or
 * behavior.
 */
package com.valdarex.tempo.mine.server.exception;

import com.valdarex.tempo.exception.MineException;

public class NotFoundInRunningProcesses extends MineException {
	private static final long serialVersionUID = 5523291453938301266L;

	public NotFoundInRunningProcesses(String message) {
		super(message);
	}

}
