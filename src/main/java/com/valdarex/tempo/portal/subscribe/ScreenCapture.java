/*
 * Wraps one CaptureBean as a thread whose run hands the bean's file path, user credentials,
 * context path, URLs and token to PrintscreenUtil.capture, then interrupts itself.
 */
package com.valdarex.tempo.portal.subscribe;

import com.valdarex.tempo.portal.subscribe.bean.CaptureBean;
import com.valdarex.tempo.portal.utils.PrintscreenUtil;

public class ScreenCapture extends Thread {
	
	private CaptureBean task=null;
	
	public ScreenCapture(CaptureBean task) {
		this.task = task;
	}
	
	@Override
	public void run() {
		capture(task);
	}
	
	private boolean capture(CaptureBean task) {
		boolean flag = PrintscreenUtil.capture(task.getFilePath(), task.getUserId(), task.getPassword(), task.getContextPath(),
				task.getUrls(), task.getToken());
		interrupt();
		return flag;
	}

}
