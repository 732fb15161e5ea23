/*
 * Copies a child process's standard error and standard output into two log files, each on its own
 * thread. The constructor builds both threads but starts neither, and nothing is read until
 * startOutPut runs. Files go under logDir/error/processId and logDir/out/processId and are named
 * after the start time in milliseconds. Each thread copies until its stream ends, then flushes and
 * closes the file.
 */
package com.valdarex.tempo.designer.mine.publish.service;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import org.apache.log4j.Logger;

public class JobExecuteLogger {
	private static Logger logger = Logger.getLogger(JobExecuteLogger.class);

	private Thread tdStdError;
	private Thread tdStdOut;
	private Date jobStartTime;
	public static final String ERROR_DIR_NAME = "error";
	public static final String OUT_DIR_NAME = "out";

	public JobExecuteLogger(String processId, Process p, String logDir, Date jobStartTime) {
		// Must be assigned before the two create calls, because they read jobStartTime to build
		// the file names, and a null date would throw there.
		this.jobStartTime = jobStartTime;
		tdStdError = createStdErrorLogOutputStream(processId, p, logDir + File.separator + ERROR_DIR_NAME + File.separator + processId);
		tdStdOut = createStdOutLogOutputStream(processId, p, logDir + File.separator + OUT_DIR_NAME + File.separator + processId);
	}

	public Thread createStdOutLogOutputStream(String processId, Process p, String logDir) {
		InputStream insError = p.getInputStream();
		// For example, a logDir of /logs/out/p1 and a start time of 1000 ms give
		// /logs/out/p1/1000.log.
		String errerLog = logDir + File.separator + jobStartTime.getTime() + ".log";
		return createLogOutPutThread(processId, insError, errerLog);
	}

	public Thread createStdErrorLogOutputStream(String processId, Process p, String logDir) {
		InputStream insError = p.getErrorStream();
		String errerLog = logDir + File.separator + jobStartTime.getTime() + ".log";
		return createLogOutPutThread(processId, insError, errerLog);
	}

	public Thread createLogOutPutThread(String processId, final InputStream inStreamLog, final String logFileName) {
		// The thread name carries the target file path, which makes each logging thread
		// identifiable in thread dumps.
		return new Thread("logging:" + logFileName) {
			
			@Override
			public void run() {
				OutputStream osError = null;
				File errerLogFile = new File(logFileName);
				// Creates missing parent directories and the file. A failure to create only prints
				// a stack trace, and the FileOutputStream below then reports any real problem
				// through the catch blocks.
				if (!errerLogFile.exists()) {
					if (!errerLogFile.getParentFile().exists()) {
						errerLogFile.getParentFile().mkdirs();
					}
					try {
						errerLogFile.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				try {
					// FileOutputStream truncates an existing file, so a run with the same process
					// id and start time overwrites the earlier log.
					osError  = new FileOutputStream(errerLogFile);
					int bytesRead = 0;
					byte[] buffer = new byte[4096];
					int bytesReadedAccumulted = 0;
					// read blocks until the process writes data or closes the pipe, so the loop
					// ends only when the stream reaches its end.
					while ((bytesRead = inStreamLog.read(buffer,0, 4096)) != -1 && bytesRead != 0 ) {
					    osError.write(buffer,0,bytesRead);
					    //定义一个累计值，如果大于buffer.length则flush缓冲
					    bytesReadedAccumulted +=bytesRead;
					    // For example, reads of 1000, 2000 and 1500 bytes reach 4500, which is at
					    // least 4096, so the stream is flushed and the count restarts at 0.
					    if(bytesReadedAccumulted >= buffer.length){
					    	osError.flush();
					    	bytesReadedAccumulted = 0;
					    }
					}
					osError.flush();
					osError.close();
				} catch (FileNotFoundException  e) {
					logger.error(e.getMessage(), e);
					tryCloseStream(osError);
				} catch (IOException e) {
					logger.error(e.getMessage(), e);
					tryCloseStream(osError);
				}
				
			}
			private void tryCloseStream(OutputStream osError) {
				if(osError != null){
					try {
						osError.close();
					} catch (IOException e1) {
						logger.error(e1.getMessage(), e1);
					}
				}
			}
		
		};
	}

	/**
	 * Thread.start may only be called once per thread, so calling this method a second time throws
	 * IllegalThreadStateException.
	 */
	public void startOutPut() {
		if (tdStdError != null) {
			tdStdError.start();
		} else {
			logger.debug("Thread StdError is null");
		}
		if (tdStdOut != null) {
			tdStdOut.start();
		} else {
			logger.debug("Thread StdOut is null");
		}
	}

}
