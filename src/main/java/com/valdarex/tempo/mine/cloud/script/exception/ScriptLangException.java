/*
 * Unchecked runtime exception for script-language failures; each of its three constructors passes
 * a message, a cause or both straight to RuntimeException.
 */
package com.valdarex.tempo.mine.cloud.script.exception;

public class ScriptLangException extends RuntimeException{
	
	private static final long serialVersionUID = -2450764334759277741L;

	public ScriptLangException(String message){
		super(message);
	}
	
	public ScriptLangException(Throwable t){
		super(t);
	}

	public ScriptLangException(String message, Throwable t){
		super(message, t);
	}

}
