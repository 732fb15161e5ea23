/*
 * Describes the per-run context a Behavior works against: the current Node, a map of context
 * variables, input and output port value maps, collected insight nodes, and calls that push logs,
 * status and insight data to their services. Log and status calls both return a boolean and can
 * throw, so callers must handle both outcomes.
 */
package com.valdarex.tempo.mine.operator;

import com.valdarex.tempo.mine.operator.exception.InsightServiceURLNotSetException;
import com.valdarex.tempo.mine.operator.insight.InsightNode;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 执行实例接口。记录流程执行过程中的中间数据，例如输入端口的数据，输出端口的数据。
 * 
 */
public interface Execution {
    /**
     * Values for status(String); the parameter is a plain String, so nothing in the interface
     * restricts callers to these five.
     */
    String STATUS_STARTING = "STARTING";
    String STATUS_RUNNING = "RUNNING";
    String STATUS_FAILED = "FAILED";
    String STATUS_KILLED = "KILLED";
    String STATUS_FINISHED = "FINISHED";

    /**
     * 返回当前执行结点的配置.当前执行上下文所引用的配置。在Execution类执行时直接由节点参产生，执行时节点不会发生变化
     *
     * @return
     */
    Node getActivity();

    /**
     * 执行当前的节点
     *
     * @param activity
     * @throws Exception
     */
    void executeNode(Node activity) throws Exception;

    /**
     * 设置当前的节点
     *
     * @param activity
     */
    void setActivity(Node activity);

    /**
     * 设置执行时的上下文变量
     *
     * @param processContextVariables
     */
    void setVariables(Map<String, Object> processContextVariables);

    /**
     * 在算法执行错误或结束时的日志服务器上存入一些值
     */
    void addVariable(String key, String value);

    /**
     * 返回执行时变量
     *
     * @param key
     * @return
     */
    Object getVariable(String key);

    /**
     * 想日志服务器推送代码影响不报错的日志，如果调用服务返回500，这条信息不会中断程序的运行
     *
     * @param summary
     * @throws Exception
     */
    boolean log(String summary) throws Exception;

    /**
     * NodeBehavior的日志信息
     * 
     * @param summary
     * @throws Exception
     */
    boolean log(String code, String summary, String detail) throws Exception;

    // log的重载方法，传入params
    boolean log(String code, String summary, String detail, Map<String, String> params) throws Exception;

    /**
     * Largest log overload, adding pre to the code, summary, detail and params taken by the
     * others.
     */
    boolean log(String code, String summary, String detail, String pre, Map<String, String> params)
            throws Exception;

    /**
     * 向算法状态服务器推送当前 算法运行的状态 用于提交到资源服务 关闭资源 或前端访问状态
     */
    public boolean status(String status) throws Exception;

    public void setStartTime(Date processStartTime);

    public void setEndTime(Date processEndTime);

    /**
     * Start and end dates are set through separate calls; the unit and meaning of the returned
     * long are left to the implementation.
     */
    public long getExecuteDuration();

    /**
     * 添加insight类型
     *
     * @param insightNode
     */
    void addInsightNode(InsightNode insightNode);

    List<InsightNode> getInsightNodes();

    /**
     * Declares InsightServiceURLNotSetException in place of Exception, so callers of insight
     * handle that type specifically.
     */
    boolean insight(InsightNode insightNode) throws InsightServiceURLNotSetException;

    Map<String, Object> getInputPortValue();

    void setInputPortValue(Map<String, Object> portValue);

    Map<String, Object> getOutPortValue();

    void setOutPortValue(Map<String, Object> outPordValue);

    void setProcessName(String processName);

    String getProcessName();

    /**
     * Argument order differs from log: userData comes first and code comes fourth, after content.
     * This call returns nothing, and flushDelay is the paired call that returns a boolean.
     */
    public void delayLog(String userData, String summary, String content, String code, Map<String, String> params);

    public boolean flushDelay();

    public Map<String, Object> getProcessInsightData();

    /**
     * 添加流程设置参数map
     * @return
     */
    public Map<String, Object> getFlowParams();

}
