package com.valdarex.tempo.mine.operator;

/**
 * 返回码常量定义类
 */
public class CodeDefs {
    /**
     * 错误代码前缀
     */
    public static final String RUN_PREFIX                     = "RUN-";

    /**
     * 获取项目失败
     */
    public static final String RUN_L000                       = "RUN-L000";

    /**
     * 获取项目中的多个流程
     */
    public static final String RUN_L001                       = "RUN-L001";

    /**
     * 流程设计图中找不到起始结点
     */
    public static final String RUN_L002                       = "RUN-L002";

    /**
     * 流程设计图中找不到终端结点
     */
    public static final String RUN_L003                       = "RUN-L003";

    /**
     * 流程设计图中存在多个起始结点
     */
    public static final String RUN_L004                       = "RUN-L004";

    /**
     * 流程设计图中存在多个终端结点
     */
    public static final String RUN_L005                       = "RUN-L005";

    /**
     * 流程运行的本地文件磁盘读取失败
     */
    public static final String RUN_F001                       = "RUN-F001";

    /**
     * Excel文件读取失败
     */
    public static final String RUN_E001                       = "RUN-E001";

    /**
     * 结点执行时找不到结点
     */
    public static final String RUN_E002                       = "RUN-E002";

    /**
     * 算法流程读取失败
     */
    public static final String RUN_FLOWREADING                = "RUN-FLOWREADING";

    /**
     * 流程、算法终止失败
     */
    public static final String RUN_FLOWKILL                   = "RUN-FLOWKILL";

    /**
     * 流程、算法提交失败
     */
    public static final String RUN_SUBMITFAILURE              = "RUN-SUBMITFAILURE";

    /**
     * 缓存文件读取失败
     */
    public static final String CACHE_F001                     = "CACHE-F001";

    /**
     * 物理端口和逻辑端口匹配失败
     */
    public static final String PORT_M001                      = "PORT-M001";
}
