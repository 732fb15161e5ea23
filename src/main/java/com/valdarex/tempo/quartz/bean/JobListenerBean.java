package com.valdarex.tempo.quartz.bean;

import java.util.List;

import org.quartz.JobKey;
import org.quartz.JobListener;
import org.quartz.Matcher;

/**
 * 注册到调度器的Job监听器及其匹配的Job；matchers为空时监听所有Job
 */
public class JobListenerBean {

	private JobListener jobListenerInst;

	private List<Matcher<JobKey>> matchers;

	public JobListenerBean(JobListener jobListenerInst, List<Matcher<JobKey>> matchers) {
		this.jobListenerInst = jobListenerInst;
		this.matchers = matchers;
	}

	public JobListener getJobListenerInst() {
		return jobListenerInst;
	}

	public List<Matcher<JobKey>> getMatchers() {
		return matchers;
	}
}
