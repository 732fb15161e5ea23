/*
 * Insight data carrying one extra value, a language type string, while the port and port label
 * constructors pass straight to the parent.
 */
package com.valdarex.tempo.mine.cloud.userdefined;

import com.valdarex.tempo.mine.operator.insight.InsightData;

public class UserDefinedInsightData extends InsightData {
    private static final long serialVersionUID = -7009968688354045599L;

    /**
     * Stays null until setLangType is called, since no constructor sets it.
     */
    private String langType;

    public UserDefinedInsightData() {
    }

    public UserDefinedInsightData(String port) {
        super(port);
    }

    public UserDefinedInsightData(String port, String portLabel) {
        super(port, portLabel);
    }

    public String getLangType() {
        return langType;
    }

    public void setLangType(String langType) {
        this.langType = langType;
    }
}
