/*
 * Collects the string keys for context variables in one place. They are grouped as service URLs;
 * local and HDFS root paths for models, caches, generated code and TensorFlow output; identity
 * fields for user, project, process and execution; JSON keys for process description, input and
 * results; and cluster resource settings. Each key is only a literal string, so a lookup succeeds
 * only when writer and reader use the same text. Java names and values do not always match:
 * PROCESS_ID_ATTR is pId and PROCESS_NAME_ATTR_TAG is appName, so search by value when tracing a
 * key.
 */
package com.valdarex.tempo.mine.operator;

/**
 * 用户定义上下文变量的定义常量类
 */
public class ContextVariableTag {
    /**
     * log服务的Url
     */
    public static final String LOG_SERVICE_URL_ATTR               = "log_service_url";

    /**
     * status服务的Url
     */
    public static final String STATUS_SERVICE_URL_ATTR            = "status_service_url";

    /**
     * model服务的Url
     */
    public static final String MODEL_SERVICE_URL_ATTR             = "model_service_url";

    /**
     * Model存储本地根路径
     */
    public static final String MODEL_SAVE_ROOTPATH_ATTR           = "model_save_rootpath";

    /**
     * NodeCache存储本地根路径
     */
    public static final String MODEL_SAVE_NODECACHE_ATTR          = "nodecache_save_rootpath";

    /**
     * CheckpointCache存储本地根路径
     */
    public static final String MODEL_SAVE_CHECKPOINTCACHE_ATTR    = "checkpointcache_save_rootpath";

    /**
     * Model训练的存储根路径
     */
    public static final String MODEL_SAVE_TENSORFLOWMODEL_ATTR    = "tensorflowmodel_save_rootpath";

    /**
     * Model's predict存储本地根路径
     */
    public static final String TENSORFLOWPREDICT_SAVE_ATTR        = "tensorflowpredict_save_rootpath";

    /**
     * Model's TensorBoard存储根路径
     */
    public static final String TENSORBOARD_SAVE_ATTR              = "tensorboard_save_rootpath";

    /**
     * 上游模型的Train数据运行时本地存储根路径
     */
    public static final String TRAINDATA_SAVE_ATTR                = "tensorflowtraindata_save_rootpath";

    /**
     * 临时生成的本地python代码存储根路径
     */
    public static final String TENSORFLOWCODE_SAVE_ATTR           = "tensorflowcode_save_rootpath";

    /**
     * 临时生成的本地shell代码存储根路径
     */
    public static final String TENSORFLOWSHELLSUBMIT_SAVE_ATTR    = "tensorflowshellsubmit_save_rootpath";

    /**
     * 上传的python文件存储根路径
     */
    public static final String TENSORFLOWSPRKFILE_SAVE_ATTR       = "tensorflowsparkfile_save_rootpath";

    /**
     * TensorFlow任务提交的集群队列
     */
    public static final String TENSORFLOW_QUEUE_NAME_ATTR         = "tensorflow_queue_name";

    /**
     * TensorFlow on Spark的本地文件存储根路径
     */
    public static final String TENSORFLOW_SPARK_LOCAL_SAVE_ATTR   = "tensorflow_spark_local_save_rootpath";

    /**
     * TensorFlow on Spark的HDFS文件存储根路径
     */
    public static final String TENSORFLOW_SPARK_HDFS_SAVE_ATTR    = "tensorflow_spark_hdfs_save_rootpath";

    /**
     * 公共用户shell脚本上传HDFS的存储根路径
     */
    public static final String TENSORFLOW_SHELL_SUBMIT_HDFS_SAVE_ATTR = "tensorflow_shell_submit_hdfs_save_rootpath";

    /**
     * 公共用户python脚本上传HDFS的存储根路径
     */
    public static final String TENSORFLOW_PYTHON_HDFS_SAVE_ATTR = "tensorflow_python_hdfs_save_rootpath";

    /**
     * TensorFlow的覆盖模式
     */
    public static final String TENSORFLOW_OVERRIDE_MODE_ATTR      = "tensorflow_override_mode";

    /**
     * 项目路径
     */
    public static final String TEMPO_MINE_HDFS_PATH         = "tempo_mine_hdfs_path";

    /**
     * insight服务的Url
     */
    public static final String INSIGHT_SERVICE_URL_ATTR           = "insight_service_url";

    /**
     * 自主研发语言转义的服务的Url
     */
    public static final String HIVEDDL_SERVICE_ATTR               = "hiveDDL_service_url";

    /**
     * 资源服务的Url
     */
    public static final String RESOURCE_SERVICE_URL_ATTR          = "resource_service_url";

    /**
     * 分析的ID
     */
    public static final String ANALYSE_ID_ATTR                    = "analyseId";

    /**
     * 分析的Name
     */
    public static final String ANALYSE_NAME_ATTR                  = "analyseName";

    /**
     * 用户名
     */
    public static final String USER_NAME_ATTR                     = "userName";

    /**
     * 用户编码
     */
    public static final String USER_CODE_ATTR                     = "userCode";

    /**
     * 工程ID
     */
    public static final String PROJECT_ID_ATTR                    = "projectId";

    /**
     * 工程名称
     */
    public static final String PROJECT_NAME_ATTR                  = "projectName";

    /**
     * 流程ID
     */
    public static final String PROCESS_ID_ATTR                    = "pId";

    /**
     * 当前流程的执行实例ID
     */
    public static final String PROCESS_EXECUTION_ID_ATTR          = "exeId";

    /**
     * 存入上下文变量中的流程名称的键
     */
    public static final String PROCESS_NAME_ATTR_TAG              = "appName";

    /**
     * 子输出的顺序值
     */
    public static final String PROCESS_SUB_INSIGHT                = "subInsight";

    /**
     * Unlike its neighbours this key has no description, so its literal text cycleLabel is the
     * only contract and must stay unchanged wherever values are stored under it.
     */
    public static final String PROCESS_CYCLE_LABEL                = "cycleLabel";

    /**
     * 存入上下文变量中的流程的APPID
     */
    public static final String PROCESS_APP_ID_ATTR_TAG            = "appId";

    /**
     * 存入上下文变量中的算法的父流程ID，如果父流程有，子流程没有，则取父流程的
     */
    public static final String PROCESS_PARENTID_ATTR_TAG          = "parentProcessId";

    /**
     * process_desc字段是一个jsonObject，其中key为desc，value为描述文字
     */
    public static final String PROCESS_DESC_KEY                   = "desc";

    /**
     * process_input字段是一个jsonObject，其中key为input，value为所有inputFileVO的列表
     */
    public static final String PROCESS_INPUT_KEY                  = "input";

    /**
     * process_result字段是一个jsonObject，其中key为preprocess，value为流程执行预处理的结果
     */
    public static final String PROCESS_PREPROCESS_KEY             = "preprocess";

    /**
     * process_input_result字段是一个jsonObject，其中key为result，value为流程执行结果
     */
    public static final String PROCESS_RESULT_KEY                 = "result";

    /**
     * 执行的总核数
     */
    public static final String PROCESS_PARAMS_CLOUD_TOTAL_EXECUTOR_CORES = "totalExecutorCores";

    /**
     * driver的内存
     */
    public static final String PROCESS_PARAMS_CLOUD_DRIVER_MEMORY = "driverMemory";

    /**
     * executor的内存
     */
    public static final String PROCESS_PARAMS_CLOUD_EXECUTOR_MEMORY = "executorMemory";

    /**
     * driver的核数
     */
    public static final String PROCESS_PARAMS_CLOUD_DRIVERS_CORRES = "driverCpu";

    /**
     * Sits among the cloud resource keys for cores and memory; like them it is a plain string key,
     * and the string says nothing about the type of value stored under it.
     */
    public static final String PROCESS_PARAMS_CLOUD_EXE_PROCESS_NUM = "exeProcessNum";

    /***
     * 运行模式
     */
    public static final String PROCESS_PARAMS_EXE_MASTER_TYPE     = "masterType";

    /**
     * process_params_cloud_param_list_key字段是一个列表，每一个参数为一个jsonObject，其中有key和value两个key。
     * [{"key":"key1", "value":"value1"},{"key":"key2", "value":"value2"}]
     */
    public static final String PROCESS_FLOW_PARAMS_KEYNAME        = "flowParams";

    /**
     * Plain key with no description; as with every key here, changing the literal changes which
     * entry all lookups through this constant find.
     */
    public static final String FLOW_IS_VIEW                       = "flowIsView";

    /**
     * 区域
     */
    public static final String LOCALE = "locale";
}
