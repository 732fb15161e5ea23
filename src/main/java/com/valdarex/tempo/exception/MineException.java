/*
 * A checked exception that carries an error code and a map of named strings, alongside the usual
 * message and cause. It only stores them. Subclasses such as MineMessageException read the code
 * and the map to build their message text.
 */
package com.valdarex.tempo.exception;

import java.util.HashMap;
import java.util.Map;

public class MineException extends Exception {
	private static final long serialVersionUID = 687630029056719554L;

	public MineException(String message, Throwable cause) {
		super(message, cause);
	}

	public MineException() {
	}

	/**
	 * A new map is created for each instance. getCustomMessages returns this same map, so entries
	 * added through it appear in later getCustomMessage calls. A repeated key replaces the earlier
	 * value.
	 */
	Map<String, String> customMesssages = new HashMap<String, String>();

	/**
	 * Stays null until setCode is called. None of the constructors sets it.
	 */
	String code = null;

	public void setCode(String code) {
		this.code = code;
	}

	public MineException(String message) {
		super(message);
	}

	public String getCode() {
		return code;
	}

	public void putCustomMessage(String key, String value) {
		customMesssages.put(key, value);
	}

	public String getCustomMessage(String key) {
		return customMesssages.get(key);
	}

	public Map<String, String> getCustomMessages() {
		return customMesssages;
	}

}
