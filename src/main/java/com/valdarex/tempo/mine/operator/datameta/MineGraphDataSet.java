/*
 * Adds no members. Its inherited clone returns a plain MineDataSet, not this subclass.
 */
package com.valdarex.tempo.mine.operator.datameta;

/**
 * 绘图节点使用的数据集
 */
public class MineGraphDataSet extends MineDataSet {
    private static final long serialVersionUID = -4036810376442894785L;
}
