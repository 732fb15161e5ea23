/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.valdarex.tempo.mine.server.client.thrift.exception;

public class IllegalArguementException extends RuntimeException{
	private static final long serialVersionUID = 4594812348853953343L;

	public IllegalArguementException(String message){
        super(message);
    }
}
