package com.valdarex.tempo.mine.operator;

/**
 * 流程接口。记录流程状态，日志，执行实例，流程定义等。流程被触发，流程运行由此启动。
 *
 */
public interface Process {

    /**
     * Gets the id of the deployment in which the process definition for this
     * process is deployed.
     *
     */
    String getDeploymentId();

    /**
     * Starts the execution of this process.
     * 
     * @throws Exception
     */
    void run() throws Exception;

    /**
     * Add the key-value pair as a new property for the process or override the
     * old value
     * 
     * Key and value can be of any type
     * 
     * @param key
     *            key for the property
     * @param value
     *            value for the property
     */
    void addVariable(String key, Object value);
}
