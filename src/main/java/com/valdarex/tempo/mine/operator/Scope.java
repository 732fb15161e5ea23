package com.valdarex.tempo.mine.operator;

import java.util.List;

/**
 * 流程范围(scope)是一个流程段（包括子流程），scope内的组件可以获取此scope以及上层scope的变量；而且会拥有自己的变量变量仅在此scope中可见
 * 
 */
public interface Scope extends ProcessElement {
	/**
	 * Returns the activities contained in this scope of the business process.
	 * 
	 * @return the activities contained in this scope.
	 */
	List<? extends Node> getActivities();

	/**
	 * finds the activity for a given id in the process definition.
	 * 
	 * @return the activity or null if no activity could be found for the id.
	 */
	Node findActivity(String activityId);
}
