/*
 * Stores one object reference, set through the constructor or set() and returned as is by get();
 * the no-argument form starts with null.
 */
package com.valdarex.tempo.udf.context.impl;

import com.valdarex.tempo.udf.context.IUDFDataResultContext;

/**
 * IUDFDataResultContext默认的实现
 *
 */
public class UDFDataResultContext implements IUDFDataResultContext{

    private Object dataResult;

    public UDFDataResultContext(){}

    public UDFDataResultContext(Object dataResult){
        this.dataResult = dataResult;
    }

    @Override
    public Object get() {
        return dataResult;
    }

    @Override
    public void set(Object dataResult) {
        this.dataResult = dataResult;
    }
}
