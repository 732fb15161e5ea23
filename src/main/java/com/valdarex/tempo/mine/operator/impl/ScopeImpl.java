package com.valdarex.tempo.mine.operator.impl;

import com.valdarex.tempo.mine.operator.NodeConstants;
import com.valdarex.tempo.mine.operator.Scope;
import com.valdarex.tempo.mine.operator.exception.DuplicateActivityId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 流程范围：包含组件，组件可取得本范围及上层范围的变量
 */
public class ScopeImpl extends ProcessElementImpl implements Scope {
    private static final long serialVersionUID = 7433569337592301883L;

    /**
     * Control nodes (sub-process and ensemble operators) keep the XML of their inner flow, so they
     * are built as ControlNodeImpl.
     */
    private static final Set<String> CONTROL_NODE_CONFIG_IDS = new HashSet<String>(Arrays.asList("subprocess",
            "bagging", "regressionBagging", "clacrossvalidation", "regcrossvalidation", "parameterselect",
            "loopsampledata", "votingclassify", "votingreg", "multiply"));

    protected List<NodeImpl> activities = new ArrayList<NodeImpl>();

    protected boolean isScope;

    public NodeImpl createNode(String id, String type, String category, String label, String nodeConfigId)
            throws DuplicateActivityId {
        if (processDefinition.findActivity(id) != null) {
            throw new DuplicateActivityId("The node id is duplicate: " + id);
        }
        NodeImpl node;
        if (NodeConstants.NODE_CATEGORY_CONTROL.equals(category) || CONTROL_NODE_CONFIG_IDS.contains(nodeConfigId)) {
            node = new ControlNodeImpl(id, type, processDefinition);
        } else {
            node = new NodeImpl(id, type, processDefinition);
        }
        node.nodeCategory = category;
        node.nodeLabel = label;
        node.nodeConfigId = nodeConfigId;
        node.parent = this;
        activities.add(node);
        return node;
    }

    @Override
    public List<NodeImpl> getActivities() {
        return activities;
    }

    /**
     * Searches this scope and, depth first, the scopes nested in it.
     */
    @Override
    public NodeImpl findActivity(String activityId) {
        for (NodeImpl node : activities) {
            if (node.getId().equals(activityId)) {
                return node;
            }
            NodeImpl nested = node.findActivity(activityId);
            if (nested != null) {
                return nested;
            }
        }
        return null;
    }

    public boolean isScope() {
        return isScope;
    }

    public void setScope(boolean isScope) {
        this.isScope = isScope;
    }
}
