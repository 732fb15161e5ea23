/*
 * Checked exception carrying only a message, raised when a user-defined function cannot run.
 */
package com.valdarex.tempo.udf.exception;

/**
 * 计算过程中有错误，没有解析指定函数、函数为支持语法等，直接抛错误
 *
 */
public class UDFException extends Exception {

    private static final long serialVersionUID = 1L;

    public UDFException(String msg){
        super(msg);
    }
}
