package com.valdarex.tempo.mine.operator;

/**
 * 结点种类定义
 */
public class NodeConstants {
    /**
     * 控制流
     */
    public static final String NODE_CATEGORY_CONTROL         = "branch";
    /**
     * 聚类
     */
    public static final String NODE_CATEGORY_CLUSTRING       = "clustering";
    /**
     * 回归
     */
    public static final String NODE_CATEGORY_REGRESSION      = "regression";
    /**
     * 分类
     */
    public static final String NODE_CATEGORY_CLASSIFICATION  = "classification";
    /**
     * 时间序列
     */
    public static final String NODE_CATEGORY_TIMESERIES      = "timeseries";
    /**
     * 流程算法结点
     */
    public static final String NODE_ALG_TYPE                 = "datamine";
}
