/*
 * Copies a child process's standard output and standard error into two log files named after a
 * process id, each on its own background thread, and can read both files back as one string. The
 * constructor resolves both file paths and builds the two threads but does not start them;
 * startOutPut begins the copying. Each thread opens its file only when it runs, overwrites any
 * earlier file at that path, and ends when its stream reaches end of input or fails.
 * getLogsContent reads whatever is on disk when called, so before the threads finish it can return
 * partial output.
 */
package com.valdarex.tempo.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class ProcessLogger {

	private static Logger logger = Logger.getLogger(ProcessLogger.class);

	/**
	 * Both paths are fixed once in the constructor and point into the logs directory from
	 * TempoFileResourceUtils.
	 */
	private String stdErrorFilePath = null;
	private String stdOutFilePath = null;
	private Thread tdStdError;
	private Thread tdStdOut;

	/**
	 * The paths must be assigned before the threads are built, because each path is handed to
	 * createLogOutPutThread by value at that moment.
	 */
	public ProcessLogger(String processId, Process p) {
		stdErrorFilePath = TempoFileResourceUtils.getStdErrorLogPath(processId);
		stdOutFilePath = TempoFileResourceUtils.getStdOutLogPath(processId);
		tdStdError = createStdErrorLogOutputStream(processId, p);
		tdStdOut = createStdOutLogOutputStream(processId, p);
	}

	private Thread createStdOutLogOutputStream(String processId, Process p) {
		InputStream insError = p.getInputStream();
		return createLogOutPutThread(processId, insError, stdOutFilePath);
	}

	private Thread createStdErrorLogOutputStream(String processId, Process p) {
		InputStream insError = p.getErrorStream();
		return createLogOutPutThread(processId, insError, stdErrorFilePath);
	}

	private Thread createLogOutPutThread(String processId,final InputStream inStreamLog,
			final String logFileName) {
		// The thread is named after its target file, e.g. "logging:" followed by the full path of
		// the stdout log.
		return new Thread("logging:" + logFileName) {
			public void run() {
				final int bufferSize = 4 * 1024;// 缓存区
				// With both sizes at 4096, reads of 3000 and then 2000 bytes reach 5000, which
				// triggers a flush and resets the count to 0.
				final int flushByteSize = 4 * 1024;// 缓存条件
				OutputStream osError = null;
				File errerLogFile = new File(logFileName);
				try {
					osError = new FileOutputStream(errerLogFile);
					int bytesRead = 0;
					byte[] buffer = new byte[bufferSize];
					int bytesReadedAccumulted = 0;
					// The read blocks until the process writes more output, and returns -1 once
					// the process closes that stream.
					while ((bytesRead = inStreamLog.read(buffer, 0, bufferSize)) != -1) {
						if (bytesRead == 0) {
							break;
						}
						osError.write(buffer, 0, bytesRead);
						bytesReadedAccumulted += bytesRead;
						if (bytesReadedAccumulted >= flushByteSize) {
							osError.flush();
							bytesReadedAccumulted = 0;
						}
					}
					osError.flush();
					osError.close();
					logger.info("logger thread " + logFileName + " stoped");
				} catch (FileNotFoundException e) {
					logger.error(e.getMessage(), e);
					tryCloseStream(osError);
				} catch (IOException e) {
					// A "Stream Closed" message is logged at info level instead of as an error.
					if (e.getMessage().equals("Stream Closed")) {
						logger.info(e.getMessage());
					} else {
						logger.error(e.getMessage(), e);
					}

					tryCloseStream(osError);
				}

			}

			private void tryCloseStream(OutputStream osError) {
				if (osError != null) {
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
	 * Call this only once: starting a Thread a second time throws IllegalThreadStateException.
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

	public String getStdErrorFilePath() {
		return stdErrorFilePath;
	}

	public String getStdOutFilePath() {
		return stdOutFilePath;
	}

	/**
	 * 读取日志内容，默认使用UTF-8编码
	 * @return
	 * @throws IOException
	 */
	public String getLogsContent() throws IOException {
		String charSet="utf-8";
		return getLogsContent(charSet);
	}
	
	
	/**
	 * 使用指定的编码读取日志内容
	 * @param charSet 编码
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public String getLogsContent(String charSet)
			throws FileNotFoundException, IOException {
		// Throws FileNotFoundException if a log file does not exist yet, e.g. before its thread
		// has run.
		FileInputStream outStream = new FileInputStream(getStdOutFilePath());
		FileInputStream errorStream = new FileInputStream(getStdErrorFilePath());
		try {
			String stdOut = IOUtils.toString(outStream,charSet);
			String stdError = IOUtils.toString(errorStream,charSet);
			// Result layout: all of stdout, a newline, the marker line, then all of stderr.
			return stdOut + "\n" + "=====start error loging=====\n"
					+ stdError;
		} finally {
			outStream.close();
			errorStream.close();

		}
	}
}
