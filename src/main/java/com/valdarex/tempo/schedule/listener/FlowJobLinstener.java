/*
 * A Spring-managed Quartz trigger listener that never vetoes a job execution and takes no action
 * on misfire or completion; on each firing it reads the fire time and checks whether the trigger's
 * group ends in "_flowjob_group".
 */
package com.valdarex.tempo.schedule.listener;

import org.quartz.JobExecutionContext;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.TriggerListener;
import org.springframework.stereotype.Service;

@Service
public class FlowJobLinstener implements TriggerListener {
	
	@Override
	public String getName() {
		return null;
	}

	@Override
	public void triggerFired(Trigger trigger, JobExecutionContext context) {
		context.getFireTime();
		TriggerKey triggerKey = trigger.getKey();
		String group = triggerKey.getGroup();
		if (group != null && group.endsWith("_flowjob_group")) {
		}
		
	}

	@Override
	public void triggerMisfired(Trigger trigger) {
		
	}

	@Override
	public void triggerComplete(Trigger trigger, JobExecutionContext context,
			Trigger.CompletedExecutionInstruction completedExecutionInstruction) {
		
	}

	/**
	 * Returning false lets Quartz go ahead with the job for every trigger this listener receives.
	 */
	@Override
	public boolean vetoJobExecution(Trigger trigger, JobExecutionContext context) {
		return false;
	}

}
