/*
 * Reports an R script with illegal grammar and sets code ALG-S002 after the MineException
 * constructor runs, while the no-argument form supplies a default message.
 */
package com.valdarex.tempo.exception.mine.rjava;

import com.valdarex.tempo.exception.MineException;

/**
 * R 脚本语法错误...<br>
 *
 */
public class IllegalGrammarScriptException extends MineException {
	private static final long serialVersionUID = -525449940421470684L;

	public IllegalGrammarScriptException(String message){
	    super(message);
	    setCode("ALG-S002");
    }
	
	public IllegalGrammarScriptException(){
		this("failed to run the script with illegal grammar");
	}
}
