/*
 * Holds fixed group-name strings: one pair for ordinary jobs and their triggers, one pair for flow
 * jobs and their triggers.
 */
package com.valdarex.tempo.schedule.utils;

public class Constants {
	public static final String DEFUALT_JOB_GROUP_NAME = "default_job_group";
	public static final String FLOW_JOB_GROUP_NAME = "_flowjob_group";
	public static final String DEFAULT_JOB_TRIGGER_GROUP_NAME = "default_job_trigger_group";
	public static final String FLOW_JOB_TRIGGER_GROUP_NAME = "_flowjob_trigger_group";

}
