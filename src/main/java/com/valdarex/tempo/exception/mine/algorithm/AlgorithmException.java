/*
 * An algorithm-level message exception whose constructor sets both the message and the code, so
 * getMessage can look up the code's template.
 */
package com.valdarex.tempo.exception.mine.algorithm;

import com.valdarex.tempo.exception.mine.MineMessageException;

public class AlgorithmException extends MineMessageException{

    private static final long serialVersionUID = 1141959369000622061L;

    public AlgorithmException(String message, String code) {
        super(message);
        setCode(code);
    }
}
