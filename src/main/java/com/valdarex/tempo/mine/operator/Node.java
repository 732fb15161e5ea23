package com.valdarex.tempo.mine.operator;

/**
 * 定义执行结点的行为
 *
 */
public interface Node {
    /**
     * 返回当前结点所属的流程或子流程
     *
     * @return
     */
    Scope getParent();

    /**
     * 返回结点的类型，例如GaussExpansion
     *
     * @return
     */
    String getNodeType();

    /**
     * 返回结点的种类，如clustering
     *
     * @return
     */
    String getNodeCategory();
}
