package com.valdarex.tempo.mine.operator.impl;

import com.valdarex.tempo.mine.operator.Behavior;
import com.valdarex.tempo.mine.operator.Node;
import com.valdarex.tempo.mine.operator.Transition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 流程中的组件（节点）：行为、出入配线及端口值。端口值以"nodeId.code"为键。
 */
public class NodeImpl extends ScopeImpl implements Node {
    private static final long serialVersionUID = -4004426413869380478L;

    protected String nodeType;
    protected String nodeCategory;
    protected String nodeConfigId;
    protected String nodeLabel;

    private Behavior nodeBehavior;

    private List<Transition> incomingTransitions = new ArrayList<Transition>();

    private List<Transition> outgoingTransitions = new ArrayList<Transition>();

    private Map<String, Object> ports = new LinkedHashMap<String, Object>();

    public NodeImpl(String id, String nodeType, ProcessImpl processDefinition) {
        this.id = id;
        this.nodeType = nodeType;
        this.processDefinition = processDefinition;
    }

    @Override
    public ScopeImpl getParent() {
        return parent;
    }

    @Override
    public String getNodeType() {
        return nodeType;
    }

    @Override
    public String getNodeCategory() {
        return nodeCategory;
    }

    public String getNodeConfigId() {
        return nodeConfigId;
    }

    public String getNodeLabel() {
        return nodeLabel;
    }

    public void setNodeBehavior(Behavior nodeBehavior) {
        this.nodeBehavior = nodeBehavior;
    }

    public Behavior getActivityBehavior() {
        return nodeBehavior;
    }

    public TransitionImpl createOutgoingTransition(String transitionId, String source, String target) {
        return createOutgoingTransition(transitionId, source, null, target, null);
    }

    public TransitionImpl createOutgoingTransition(String transitionId, String source, String sourceLabel,
            String target, String targetLabel) {
        TransitionImpl transition = new TransitionImpl(transitionId, this, source, sourceLabel, target, targetLabel);
        outgoingTransitions.add(transition);
        return transition;
    }

    void addIncomingTransition(Transition transition) {
        if (!incomingTransitions.contains(transition)) {
            incomingTransitions.add(transition);
        }
    }

    public List<Transition> getIncomingTransitions() {
        return incomingTransitions;
    }

    public List<Transition> getOutgoingTransitions() {
        return outgoingTransitions;
    }

    public void setPort(String key, Object value) {
        ports.put(key, value);
    }

    public Object getPortValue(String key) {
        return ports.get(key);
    }

    /**
     * Label of the out port with the given bare code, taken from the transition leaving it.
     */
    public String getOutPortLabel(String code) {
        String port = id + "." + code;
        for (Transition transition : outgoingTransitions) {
            if (port.equals(transition.getSourcePort())) {
                return transition.getSourcePortLabel();
            }
        }
        return null;
    }

    /**
     * Bare codes of the connected in ports, in the order of the incoming transitions.
     */
    public List<String> getInScope() {
        Set<String> codes = new LinkedHashSet<String>();
        for (Transition transition : incomingTransitions) {
            addCode(codes, transition.getTargetPort());
        }
        return new ArrayList<String>(codes);
    }

    /**
     * Bare codes of the connected out ports, in the order of the outgoing transitions.
     */
    public List<String> getOutScope() {
        Set<String> codes = new LinkedHashSet<String>();
        for (Transition transition : outgoingTransitions) {
            addCode(codes, transition.getSourcePort());
        }
        return new ArrayList<String>(codes);
    }

    /**
     * The connected out ports as "nodeId.code".
     */
    public List<String> getOutPorts() {
        Set<String> ports = new LinkedHashSet<String>();
        for (Transition transition : outgoingTransitions) {
            if (transition.getSourcePort() != null) {
                ports.add(transition.getSourcePort());
            }
        }
        return new ArrayList<String>(ports);
    }

    private static void addCode(Set<String> codes, String port) {
        if (port != null) {
            codes.add(port.substring(port.indexOf('.') + 1));
        }
    }
}
