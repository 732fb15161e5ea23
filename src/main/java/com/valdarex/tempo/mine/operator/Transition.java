package com.valdarex.tempo.mine.operator;

/**
 * 业务流程中配线，定义业务流程的控制转移，状态启动时，根据状态定义的变迁条件，开始转移到第二个状态。
 * 
 * 
 */
public interface Transition extends ProcessElement {

	/**
	 * 返回变迁的来源组件。
	 * 
	 * @return 变迁的来源组件。
	 */
	Node getSource();

	/**
	 * 返回变迁的定义中的目标组件。
	 * 
	 * @return 变迁的目标组件。
	 */
	Node getDestination();

	/*
	 * 返回变迁的来源端口
	 */
	public String getSourcePort();

	/*
	 * 返回变迁的目标端口
	 */
	public String getTargetPort();

    /**
     * 返回变迁的来源端口Label
     */
    public String getSourcePortLabel();

    /**
     * 返回变迁的目标端口Label
     */
    public String getTargetPortLabel();
}
