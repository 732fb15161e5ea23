/*
 * Runs the Kafka reader as a separate java process and collects what it printed. start builds the
 * command from the Java home, the library directory and this JVM's classpath. It runs that command
 * in a per-id directory under getReadKafkaDir, waits for it to exit, and then reads its redirected
 * stdout file line by line.
 */
package com.valdarex.tempo.mine.cloud.io.readkafka.server;

import com.valdarex.tempo.mine.base.config.MinePathConstantsUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ReadKafkaServiceManager {

	// Runs the Kafka reader in a separate JVM and returns its stdout, one message per line
	public static List<String> start(String id,String brokers, String topic,String bias,String tiemOut,String isBreak) throws IOException, InterruptedException {
		List<String> msgArr=new ArrayList<String>();
		String rootDir = getReadKafkaDir();
		// Each id gets its own working directory, <tempoHome>/appdata/readkafka/<id>, which holds
		// that run's logs.
		File flowBaseDir = new File(rootDir, id);

		File flowLogsDir = new File(flowBaseDir, "logs");

		String mainClass = "com.valdarex.tempo.mine.cloud.io.readkafka.utils.readkafkaUtils";
		
		String javaHome = System.getenv("JAVA7_HOME");
		if (javaHome == null) {
			javaHome = System.getenv("JAVA_HOME");
		}

		String lib = MinePathConstantsUtils.getClasspathLibHome();

		String java = "java";
		// Both forms of the home give the same launcher: "/opt/jdk/" and "/opt/jdk" both yield
		// "/opt/jdk/bin/java".
		if (javaHome.endsWith(File.separator)) {
			java = javaHome + "bin" + File.separator + java;
		} else {
			java = javaHome + File.separator + "bin" + File.separator + java;
		}

		String classpath = "." + File.pathSeparator + lib + File.separator + "*";
		// and the classpath of this JVM, where it does not run from a WEB-INF/lib
		classpath += File.pathSeparator + System.getProperty("java.class.path");

		List<String> cmd = new ArrayList<String>();
		cmd.add(java);
		cmd.add("-server");
		cmd.add("-Dfile.encoding=utf-8");
		cmd.add("-Xmx3g");
		cmd.add("-cp");
		cmd.add(classpath);
		cmd.add(mainClass);
		
		// The reader receives these five values as positional arguments in this order.
		cmd.add(brokers);
		cmd.add(topic);
		cmd.add(bias);
		cmd.add(tiemOut);
		cmd.add(isBreak);
		System.out.println(StringUtils.join(cmd, " "));

		ProcessBuilder pb = new ProcessBuilder(cmd);
		pb.directory(flowBaseDir);

		// mkdirs also creates the id directory, which must exist before start because it is the
		// child's working directory.
		if (!flowLogsDir.exists()) {
			flowLogsDir.mkdirs();
		}

		File erroutFile = new File(flowLogsDir, "errout.log");
		File stdoutFile = new File(flowLogsDir, "stdout.log");

		// Redirecting to files keeps the child from blocking on a full pipe while this thread only
		// waits, and each run truncates both files.
		pb.redirectError(erroutFile);
		pb.redirectOutput(stdoutFile);

		Process pc;

		pc = pb.start();

		pc.waitFor();

		int exitValue = pc.exitValue();

		pc.destroy();		
			
		System.out.println("getReadKafkaDir():"+getReadKafkaDir());
		System.out.println("exitValue:"+exitValue);
		System.out.println(erroutFile.getAbsolutePath());
		System.out.println(stdoutFile.getAbsolutePath());
		// A nonzero exit throws before stdout is read, so callers never get output from a failed
		// run.
		if (exitValue != 0) {
			throw new IOException("readkafka process exited with status " + exitValue + ", see " + erroutFile.getAbsolutePath());
		}

		// The file is read as UTF-8 to match the -Dfile.encoding=utf-8 given to the child.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(stdoutFile), "utf-8"))) {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				msgArr.add(line);
			}
		}

		System.out.println(exitValue);
		
		return msgArr;
	}

	public static String getReadKafkaDir() {
		
		String tempoHome = MinePathConstantsUtils.getTempoHome();
		File appData = new File(tempoHome, "appdata");		
		File publishDir = new File(appData, "readkafka");
		String dir = publishDir.getAbsolutePath();
		return dir;
	}
	
}
