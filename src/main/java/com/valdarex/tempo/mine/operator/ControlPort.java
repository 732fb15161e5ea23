package com.valdarex.tempo.mine.operator;

/**
 * 控制节点端口，scode为其在子流程中对应的端口编码
 */
public class ControlPort extends Port {
    private static final long serialVersionUID = 2466071264617012934L;
    private String scode;

    public String getScode() {
        return scode;
    }

    public void setScode(String scode) {
        this.scode = scode;
    }
}
