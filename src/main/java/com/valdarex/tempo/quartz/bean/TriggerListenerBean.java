package com.valdarex.tempo.quartz.bean;

import java.util.List;

import org.quartz.Matcher;
import org.quartz.TriggerKey;
import org.quartz.TriggerListener;

/**
 * 注册到调度器的Trigger监听器及其匹配的Trigger；matchers为空时监听所有Trigger
 */
public class TriggerListenerBean {

	private TriggerListener trigerListenerInst;

	private List<Matcher<TriggerKey>> matchers;

	public TriggerListenerBean(TriggerListener trigerListenerInst, List<Matcher<TriggerKey>> matchers) {
		this.trigerListenerInst = trigerListenerInst;
		this.matchers = matchers;
	}

	public TriggerListener getTrigerListenerInst() {
		return trigerListenerInst;
	}

	public List<Matcher<TriggerKey>> getMatchers() {
		return matchers;
	}
}
