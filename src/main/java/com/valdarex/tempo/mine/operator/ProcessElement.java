package com.valdarex.tempo.mine.operator;

import java.io.Serializable;

/**
 * 业务流程中组件、配线，定义组件、配线最基本的一些共性。
 * 
 */
public interface ProcessElement extends Serializable {

    /**
     * 返回组件、配线的 ID。
     * 
     * @return 组件、配线的 ID。
     */
    String getId();

    /**
     * 获取此节点所属的业务流程。
     * 
     * @return 此节点所属的业务流程。
     *
     * @see Process
     */
    Process getProcessDefinition();

    /**
     * 根据指定的名称获取属性值。
     *
     * @param name
     *            属性名称。
     * @return 此组件、配线中名称为name的值。
     */
    Object getProperty(String name);
}
