package com.valdarex.tempo.mine.operator.impl;

import com.valdarex.tempo.mine.operator.Abortable;
import com.valdarex.tempo.mine.operator.Process;

import java.util.HashMap;
import java.util.Map;

/**
 * 流程定义及其运行：变量、初始节点、执行实例与中断标记
 */
public class ProcessImpl extends ScopeImpl implements Process, Abortable {
    private static final long serialVersionUID = 1815424718911524463L;

    private NodeImpl initial;

    private String deploymentId;

    private final Map<String, Object> variables = new HashMap<String, Object>();

    private final ExecutionImpl executionImpl = new ExecutionImpl();

    private volatile boolean aborted = false;

    public ProcessImpl(String key) {
        this.id = key;
        this.processDefinition = this;
    }

    public void setInitial(NodeImpl initial) {
        this.initial = initial;
    }

    public NodeImpl getInitial() {
        return initial;
    }

    @Override
    public String getDeploymentId() {
        return deploymentId;
    }

    public void setDeploymentId(String deploymentId) {
        this.deploymentId = deploymentId;
    }

    @Override
    public void addVariable(String key, Object value) {
        variables.put(key, value);
    }

    /**
     * Process variables stand behind the properties of every element of the process.
     */
    @Override
    public Object getProperty(String name) {
        Object value = super.getProperty(name);
        return value == null ? variables.get(name) : value;
    }

    public ExecutionImpl getExecutionImpl() {
        return executionImpl;
    }

    @Override
    public void run() throws Exception {
        executionImpl.setVariables(variables);
        executionImpl.setProcessName((String) variables.get("appName"));
        executionImpl.executeNode(initial);
    }

    @Override
    public void abort() {
        aborted = true;
    }

    @Override
    public boolean isAborted() {
        return aborted;
    }
}
