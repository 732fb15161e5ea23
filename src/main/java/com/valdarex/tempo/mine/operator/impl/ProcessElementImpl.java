package com.valdarex.tempo.mine.operator.impl;

import com.valdarex.tempo.mine.operator.ProcessElement;

import java.util.HashMap;
import java.util.Map;

/**
 * 组件、配线的共性：ID、所属流程及属性。
 * A property not set on the element itself is looked up in the enclosing scope, up to the process
 * variables.
 */
public class ProcessElementImpl implements ProcessElement {
    private static final long serialVersionUID = -2318423364232911405L;

    protected String id;

    protected ProcessImpl processDefinition;

    protected ScopeImpl parent;

    protected Map<String, Object> properties = new HashMap<String, Object>();

    @Override
    public String getId() {
        return id;
    }

    @Override
    public ProcessImpl getProcessDefinition() {
        return processDefinition;
    }

    @Override
    public Object getProperty(String name) {
        Object value = properties.get(name);
        if (value == null && parent != null) {
            return parent.getProperty(name);
        }
        return value;
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public void setProperties(Map<String, Object> properties) {
        if (properties != null) {
            this.properties.putAll(properties);
        }
    }

    public Map<String, Object> getProperties() {
        return properties;
    }
}
