package com.valdarex.tempo.bean;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Records one execution's start and end stamps, the elapsed time, and labelled split times
 * measured from the most recent stamp.
 */
public class ExecuteProcessBean implements Serializable {

    private static final long serialVersionUID = -3994042273730114135L;

    private String label;

    private String executeContent;

    private long beforeExecuteTime;

    private long afterExecuteTime;

    public ExecuteProcessBean() {
    }
    public ExecuteProcessBean(String label) {
        super();
        this.label = label;
    }
    private Map<String, Object> innerTimes = new HashMap<>();

    private long elapsedTime;

    private long lastTime;

    /**
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    /**
     * @param label
     *            the label to set
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * @return the executeContent
     */
    public String getExecuteContent() {
        return executeContent;
    }

    /**
     * @param executeContent
     *            the executeContent to set
     */
    public void setExecuteContent(String executeContent) {
        this.executeContent = executeContent;
    }

    /**
     * @return the beforeExecuteTime
     */
    public long getBeforeExecuteTime() {
        return beforeExecuteTime;
    }

    /**
     * Sets beforeExecuteTime to the current time.
     */
    public void setBeforeExecuteTime() {
        this.beforeExecuteTime = currentTimeMillis();
    }

    /**
     * @return the afterExecuteTime
     */
    public long getAfterExecuteTime() {
        return afterExecuteTime;
    }

    /**
     * Sets afterExecuteTime to the current time and updates the elapsed time.
     */
    public void setAfterExecuteTime() {
        this.afterExecuteTime = currentTimeMillis();
        // Only meaningful after setBeforeExecuteTime; otherwise beforeExecuteTime is 0 and this
        // stores the absolute clock value.
        elapsedTime = afterExecuteTime - beforeExecuteTime;
    }

    /**
     * Every stamp also moves lastTime, which addInnerTime measures from.
     */
    private long currentTimeMillis() {
        lastTime = System.currentTimeMillis();
        return lastTime;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    /**
     * Records the time passed since the last timestamp under the given label.
     */
    public void addInnerTime(String label) {
        if (label != null) {
            // lastTime is read before currentTimeMillis() replaces it, so this stores now minus
            // the previous stamp. Example: previous 1000, now 1250 gives 250. Each call restarts
            // the split, and a repeated label overwrites its earlier value.
            innerTimes.put(label, -(lastTime - currentTimeMillis()));
        }

    }

    public Map<String, Object> getInnerTimes() {
        return innerTimes;
    }

}
