/*
 * Drains one process output stream on its own thread, echoing each line to stdout prefixed with
 * type. A line containing "Submitted application" also has its trailing text logged to the
 * Execution as the task ID. A read error is printed and ends the thread.
 */
package com.valdarex.tempo.mine.cloud.script;

import com.valdarex.tempo.mine.operator.Execution;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

class ProcessStreamThread extends Thread {

	private InputStream is;
	private String type;
	private Execution execution;

	public ProcessStreamThread(InputStream is, String type,Execution executionIn) {
		this.is = is;
		this.type = type;
		this.execution = executionIn;
	}

	@Override
	public void run() {
		try {
			String submittedAppStr = "Submitted application";
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			while ((line = br.readLine()) != null) {
				if (line.contains(submittedAppStr)) {
					// For example, "... Submitted application app_1" yields " app_1", leading
					// space included.
					String appId=  line.substring(line.indexOf(submittedAppStr)+submittedAppStr.length());
					System.out.println(this.execution);
					this.execution.log("提交Tensorflow任务ID："+appId);
				}
				System.out.println(type + "->" + line);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
