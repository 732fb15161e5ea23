/*
 * Fixed job-type identifiers as string constants; none of these files reads them, so their meaning
 * is set by the code that compares against them.
 */
package com.valdarex.tempo.mine.base.config;

public class EJobTypeConstants {
	
	public final static String  MERIT_SERVER                    ="merit-server";
	public final static String  YARN_CLUSTER                    ="yarn-cluster";
	public final static String  YARN_CLIENT                     ="yarn-client";
	public final static String  MERIT_PROCESS                   ="merit-process";
	public final static String  MERIT_SCHEDULE_PROCESS          ="merit-schedule-process";


}
