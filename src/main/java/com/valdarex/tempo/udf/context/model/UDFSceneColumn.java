package com.valdarex.tempo.udf.context.model;

/**
 * 自定义函数所在场景的一列：结果中的别名，所在区域(dimension、measure、legend)及区域编码(交叉表的 row、column)
 */
public class UDFSceneColumn {

    private String name;

    /** 结果集中的列名 */
    private String aliasName;

    private String areaType;

    private String areaCode;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAliasName() {
        return aliasName;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    public String getAreaType() {
        return areaType;
    }

    public void setAreaType(String areaType) {
        this.areaType = areaType;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }
}
