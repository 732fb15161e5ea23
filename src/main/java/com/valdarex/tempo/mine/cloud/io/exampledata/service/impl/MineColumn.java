package com.valdarex.tempo.mine.cloud.io.exampledata.service.impl;

/**
 * 数据文件的列：名称、描述、角色及类型（INT、DOUBLE、STRING、TIMESTAMP……）
 */
public class MineColumn {
    private String name;
    private String desc;
    private String role;
    private String type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
