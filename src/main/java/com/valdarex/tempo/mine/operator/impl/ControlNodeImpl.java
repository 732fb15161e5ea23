/*
 * NodeImpl subtype that stores an extra XML content string beside the id, node type and owning
 * process passed to the parent.
 */
package com.valdarex.tempo.mine.operator.impl;

public class ControlNodeImpl extends NodeImpl {

    private static final long serialVersionUID = 6417204716281903588L;

    public ControlNodeImpl(String id, String nodeType, ProcessImpl processDefinition) {
        super(id, nodeType, processDefinition);
    }

    private String contentXML;

    public String getContentXML() {
        return contentXML;
    }

    public void setContentXML(String contentXML) {
        this.contentXML = contentXML;
    }

}
