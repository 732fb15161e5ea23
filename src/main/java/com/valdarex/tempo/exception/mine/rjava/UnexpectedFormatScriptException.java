/*
 * Reports an R script in an unexpected format and sets code ALG-S001 after the MineException
 * constructor runs, while the no-argument form supplies a default message.
 */
package com.valdarex.tempo.exception.mine.rjava;

import com.valdarex.tempo.exception.MineException;

/**
 * R 脚本格式错误...<br>
 *
 */
public class UnexpectedFormatScriptException extends MineException {
	private static final long serialVersionUID = 1812481057162092324L;

	public UnexpectedFormatScriptException(String message){
	    super(message);
	    setCode("ALG-S001");
    }
	
	public UnexpectedFormatScriptException(){
		this("unexpected format script, please check script");
	}
}
