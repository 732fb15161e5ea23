package com.valdarex.tempo.mine.operator;

/**
 * 流程的执行方式
 */
public class ExcuteFlowType {
    /**
     * 从生成script文件,生成data文件,hiveddl执行数据库获取解析数据,然后生成xml文件执行.py文件执行
     */
    public static final String FROM_BEGINNING_EXCUTE      = "excute";

    /**
     * 从生成script文件，模型文件，data文件,hiveddl执行数据库获取解析数据一套的缓存然后生成xml文件重新执行py文件
     */
    public static final String FROM_CACHE_EXCUTE          = "cacheExcute";

    /**
     * 从当前的选中的节点的上一个节点的缓存 文件后面所有的重新执行
     */
    public static final String START_NEXT_NODE_EXCUTE     = "startNodeExcute";

    /**
     * 从起始节点执行到当前的节点的之前
     */
    public static final String END_TO_CUR_NODE_EXCUTE     = "endToNodeExcute";

}
