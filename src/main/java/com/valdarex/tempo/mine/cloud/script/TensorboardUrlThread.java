package com.valdarex.tempo.mine.cloud.script;

import com.valdarex.tempo.mine.operator.Execution;
import com.valdarex.tempo.mine.operator.utils.HdfsUtil;

class TensorboardUrlThread extends Thread {

	private Execution execution;
	private String tensorboardUrlPath;

	public TensorboardUrlThread(Execution executionIn, String tensorboardPath) {
		this.execution = executionIn;
		this.tensorboardUrlPath = tensorboardPath;
	}

	public Execution getExecution() {
		return execution;
	}

	public void setExecution(Execution execution) {
		this.execution = execution;
	}

	public String getTensorboardUrlPath() {
		return tensorboardUrlPath;
	}

	public void setTensorboardUrlPath(String tensorboardUrlPath) {
		this.tensorboardUrlPath = tensorboardUrlPath;
	}

	@Override
	public void run() {
		// Polls every 100 ms until part-00000 under the path has content, then logs it as the URL
		// and deletes the directory. Other exceptions are printed and polling continues; the thread
		// ends after both the log and the delete succeed, or when it is interrupted.
		while(!Thread.currentThread().isInterrupted()) {
			try {
				boolean hasTensorboardUrlDir = HdfsUtil.pathIsExist(tensorboardUrlPath + "/part-00000");
				if (hasTensorboardUrlDir) {
					String content = HdfsUtil.readContent(tensorboardUrlPath + "/part-00000", "UTF-8");
					if(content != null && content.length()> 0) {
						this.execution.log("TensorBoard访问的URL地址：" + content);
						HdfsUtil.deleteFileByDirectory(tensorboardUrlPath);
						break;
					} else {
						Thread.sleep(100);
					}
				} else {
					Thread.sleep(100);
				}
			} catch (InterruptedException e) {
				break;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}

}
