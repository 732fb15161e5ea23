package com.valdarex.tempo.mine.server.client.thrift.exception;

import org.apache.thrift.TException;

/**
 * The client could not connect to the service; MineClient reports it with code 203.
 */
public class ClientException extends TException {
	private static final long serialVersionUID = -3304851402326532170L;

	public ClientException(String message) {
		super(message);
	}
}
