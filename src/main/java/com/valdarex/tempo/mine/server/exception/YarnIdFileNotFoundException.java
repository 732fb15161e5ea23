/*
 * Checked exception extending Exception directly, carrying only a message string.
 */
package com.valdarex.tempo.mine.server.exception;

public class YarnIdFileNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public YarnIdFileNotFoundException(String mess) {
		super(mess);
	}

}
