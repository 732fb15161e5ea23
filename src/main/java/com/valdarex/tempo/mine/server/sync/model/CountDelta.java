/*
 * Carries an id with a change in a success count and a change in a failed count, as plain get/set
 * properties; nothing here checks or combines the values.
 */
package com.valdarex.tempo.mine.server.sync.model;

public class CountDelta {
    private String id;
    private long   successDelta;
    private long   failedDelta;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getSuccessDelta() {
        return successDelta;
    }

    public void setSuccessDelta(long successDelta) {
        this.successDelta = successDelta;
    }

    public long getFailedDelta() {
        return failedDelta;
    }

    public void setFailedDelta(long failedDelta) {
        this.failedDelta = failedDelta;
    }
}
