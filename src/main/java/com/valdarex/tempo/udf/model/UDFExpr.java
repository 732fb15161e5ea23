package com.valdarex.tempo.udf.model;

import java.util.List;

/**
 * 自定义函数表达式：函数id(见 UDFUtil)、结果列名与按位置排列的参数
 */
public class UDFExpr {

    /** 函数id，如 UDF_DIFF */
    private String id;

    /** 结果所在的度量列名 */
    private String name;

    /** 按位置排列的参数 */
    private List<UDFParam> params;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<UDFParam> getParams() {
        return params;
    }

    public void setParams(List<UDFParam> params) {
        this.params = params;
    }
}
