/*
 * A checked exception that takes an optional message and carries no cause or code.
 */
package com.valdarex.tempo.exception;

public class PluginException extends Exception{
	private static final long serialVersionUID = 1L;

	public PluginException() {
	}

	public PluginException(String msg) {
		super(msg);
	}
}
