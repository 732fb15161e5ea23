/*
 * Signals an algorithm value error by handing its message and code unchanged to the
 * AlgorithmException constructor.
 */
package com.valdarex.tempo.exception.mine.algorithm;

/**
 * <p>算法数值异常
 *
 */
public class ValueException extends AlgorithmException {

	private static final long serialVersionUID = -8873706687071162522L;

	public ValueException(String msg,String code){
        super(msg,code);
    }

}
