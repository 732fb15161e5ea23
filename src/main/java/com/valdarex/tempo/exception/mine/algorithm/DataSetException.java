/*
 * A subclass of AlgorithmException with the same message-and-code constructor. It can be caught
 * separately from its sibling exception types.
 */
package com.valdarex.tempo.exception.mine.algorithm;

/**
 *
 *  数据结构异常
 *
 *
 */
public class DataSetException extends AlgorithmException{
    private static final long serialVersionUID = 2210266241610589269L;

    public DataSetException(String message,String code) {
        super(message,code);
    }
}
