/*
 * Subclass of MineException that carries only a message, passed unchanged to the parent
 * constructor; nothing else is added.
 */
package com.valdarex.tempo.mine.server.exception;

import com.valdarex.tempo.exception.MineException;

public class ProcessKilledException extends MineException {
	private static final long serialVersionUID = 8497064136981044070L;

	public ProcessKilledException(String message) {
		super(message);
	}

}
