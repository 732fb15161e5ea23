package com.valdarex.tempo.udf.model;

/**
 * 自定义函数的一个参数
 */
public class UDFParam {

    private String name;

    private Object value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
