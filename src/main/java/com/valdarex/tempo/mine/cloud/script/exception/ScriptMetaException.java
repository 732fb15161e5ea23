/*
 * Narrower ScriptLangException built from a message alone, so callers can catch it apart from
 * other script errors.
 */
package com.valdarex.tempo.mine.cloud.script.exception;

public class ScriptMetaException extends ScriptLangException{

	private static final long serialVersionUID = 1L;
	
	public ScriptMetaException(String message){
		super(message);
	}
}
