/*
 * An unchecked exception with a message and an optional cause. Methods can throw it without
 * declaring it.
 */
package com.valdarex.tempo.exception;

public class TempoRuntimeException extends RuntimeException {
	public TempoRuntimeException(String message) {
		super(message);
	}

	public TempoRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	private static final long serialVersionUID = -698077122655392761L;

}
