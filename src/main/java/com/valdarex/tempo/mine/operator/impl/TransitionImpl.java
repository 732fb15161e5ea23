package com.valdarex.tempo.mine.operator.impl;

import com.valdarex.tempo.mine.operator.Transition;

/**
 * 配线：从来源组件的端口（"nodeId.code"）到目标组件的端口
 */
public class TransitionImpl extends ProcessElementImpl implements Transition {
    private static final long serialVersionUID = -5176350327451735047L;

    private NodeImpl source;
    private NodeImpl destination;
    private String sourcePort;
    private String targetPort;
    private String sourcePortLabel;
    private String targetPortLabel;

    public TransitionImpl(String id, NodeImpl source, String sourcePort, String sourcePortLabel, String targetPort,
            String targetPortLabel) {
        this.id = id;
        this.source = source;
        this.processDefinition = source.getProcessDefinition();
        this.parent = source;
        this.sourcePort = sourcePort;
        this.sourcePortLabel = sourcePortLabel;
        this.targetPort = targetPort;
        this.targetPortLabel = targetPortLabel;
    }

    @Override
    public NodeImpl getSource() {
        return source;
    }

    @Override
    public NodeImpl getDestination() {
        return destination;
    }

    /**
     * Also registers this transition as incoming on the destination.
     */
    public void setDestination(NodeImpl destination) {
        this.destination = destination;
        destination.addIncomingTransition(this);
    }

    @Override
    public String getSourcePort() {
        return sourcePort;
    }

    @Override
    public String getTargetPort() {
        return targetPort;
    }

    @Override
    public String getSourcePortLabel() {
        return sourcePortLabel;
    }

    @Override
    public String getTargetPortLabel() {
        return targetPortLabel;
    }
}
