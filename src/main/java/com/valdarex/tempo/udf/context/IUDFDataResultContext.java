/*
 * Holds one untyped result object that user-defined functions read and replace.
 */
package com.valdarex.tempo.udf.context;

/**
 * 方法的计算结果集，默认的表头获取的是查询到结果集。如需获取指定区域下的结果集请，在调用自定义函数前先设置UDFContext
 */
public interface IUDFDataResultContext {

    public Object get();

    public void set(Object dataResult);
}
