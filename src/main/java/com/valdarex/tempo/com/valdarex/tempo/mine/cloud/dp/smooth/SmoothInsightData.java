/*
 * Carries the settings and results of a smoothing step as a plain bean: four int counts and a
 * method name go in, and smoothed and Lagrange-interpolated x and y values come back as strings.
 * Each accessor only reads or writes its own field with no checks, so a null string or a negative
 * count is stored as given.
 */
package com.valdarex.tempo.com.valdarex.tempo.mine.cloud.dp.smooth;

import com.valdarex.tempo.mine.operator.insight.PreprocessInsightData;

/**
 * 数据插值插入类
 */
public class SmoothInsightData extends PreprocessInsightData{
    private int iternum; // 最大迭代次数
    private int grainnum; // 插值节点数目。
    private int inputNum; // 输入数据的组数。
    private int resnum; // 需要输出的组数。
    /**
     * Each result is held as one string, and this class never parses or checks its contents.
     */
    private String smoothX; // 经过光滑后的x的值
    private String smoothY; // 经过光滑后的y的值
    private String lagrangeX; // 经过拉格朗日差值后的x的值。
    private String lagrangeY; // 经过拉格朗日差值后的y的值。

    private String method; // 光滑方法。

    public int getIternum() {
        return iternum;
    }

    public void setIternum(int iternum) {
        this.iternum = iternum;
    }

    public int getGrainnum() {
        return grainnum;
    }

    public void setGrainnum(int grainnum) {
        this.grainnum = grainnum;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public int getInputNum() {
        return inputNum;
    }

    public void setInputNum(int inputNum) {
        this.inputNum = inputNum;
    }

    public int getResnum() {
        return resnum;
    }

    public void setResnum(int resnum) {
        this.resnum = resnum;
    }

    public String getSmoothX() {
        return smoothX;
    }

    public void setSmoothX(String smoothX) {
        this.smoothX = smoothX;
    }

    public String getSmoothY() {
        return smoothY;
    }

    public void setSmoothY(String smoothY) {
        this.smoothY = smoothY;
    }

    public String getLagrangeX() {
        return lagrangeX;
    }

    public void setLagrangeX(String lagrangeX) {
        this.lagrangeX = lagrangeX;
    }

    public String getLagrangeY() {
        return lagrangeY;
    }

    public void setLagrangeY(String lagrangeY) {
        this.lagrangeY = lagrangeY;
    }

    /**
     * 序列化id
     */
    private static final long serialVersionUID = -8793101309588711829L;

    /**
     * All counts start at zero and all strings at null until the setters fill them.
     */
    public SmoothInsightData() {
        super();
    }

    /**
     * Passes port unchanged to the parent constructor, and the fields here keep their defaults.
     */
    public SmoothInsightData(String port) {
        super(port);
    }
}
