package com.valdarex.tempo.mine.operator;

import java.io.Serializable;

/**
 * 节点端口：编码、名称（标签）及类型（dataset、model、graph）
 */
public class Port implements Serializable {
    private static final long serialVersionUID = -3560405530536927617L;
    private String code;
    private String name;
    private String type;

    public Port() {
    }

    public Port(String code, String name, String type) {
        this.code = code;
        this.name = name;
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
