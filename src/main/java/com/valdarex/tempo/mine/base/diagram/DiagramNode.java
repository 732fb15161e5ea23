package com.valdarex.tempo.mine.base.diagram;

/**
 * 流程图中的一个节点及其所属分支流的标记
 */
public class DiagramNode {

    private final String id;

    private String label;

    public DiagramNode(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * The latest marking pass that reaches the node sets its label.
     */
    public void markLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
