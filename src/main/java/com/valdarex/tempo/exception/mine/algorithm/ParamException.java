/*
 * Signals an algorithm parameter error by passing the message and error code unchanged to
 * AlgorithmException.
 */
package com.valdarex.tempo.exception.mine.algorithm;

/**
 * <p>算法参数异常
 *
*/
public class ParamException extends AlgorithmException {

	private static final long serialVersionUID = 8042697395352845343L;
	
	public ParamException(String msg,String code){
        super(msg,code);
    }

}
