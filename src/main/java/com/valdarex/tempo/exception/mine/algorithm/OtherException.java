/*
 * A subclass of AlgorithmException that adds no state. Only its type tells it apart from the other
 * subclasses in a catch clause.
 */
package com.valdarex.tempo.exception.mine.algorithm;

/**
 *
 * 描述：未分类异常
 *
 *
 */
public class OtherException extends AlgorithmException{

    private static final long serialVersionUID = -3459500694741495072L;
    public OtherException(String message,String code) {
        super(message,code);
    }
}
