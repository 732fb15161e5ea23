package com.valdarex.tempo.mine.jobproxy.utils;

import com.valdarex.tempo.mine.base.config.Configuration;
import com.valdarex.tempo.mine.jobproxy.model.MonitorInfoBean;

import java.lang.management.ManagementFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * 本机CPU、内存使用情况及提交任务的上限（百分比，配置项tempo_mine_cpu_threshold、
 * tempo_mine_mem_threshold，缺省90）。
 */
public class ComputerMonitorUtil {

	public static final String CPU_THRESHOLD_KEY = "tempo_mine_cpu_threshold";
	public static final String MEM_THRESHOLD_KEY = "tempo_mine_mem_threshold";
	private static final double DEFAULT_THRESHOLD = 90;

	public static MonitorInfoBean getMonitorInfoBean() {
		com.sun.management.OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) ManagementFactory
				.getOperatingSystemMXBean();
		long total = os.getTotalMemorySize();
		long free = os.getFreeMemorySize();
		MonitorInfoBean bean = new MonitorInfoBean();
		bean.setTotalMemorySize(total / 1024);
		bean.setFreePhysicalMemorySize(free / 1024);
		bean.setMemoryUseRatio(percent(1 - free * 1.0 / total));
		bean.setCpuRatio(percent(Math.max(0, os.getCpuLoad())));
		return bean;
	}

	private static double percent(double ratio) {
		return Math.round(ratio * 1000) / 10.0;
	}

	public static double getCPUThreshold() {
		return threshold(CPU_THRESHOLD_KEY);
	}

	public static double getMemThreshold() {
		return threshold(MEM_THRESHOLD_KEY);
	}

	private static double threshold(String key) {
		String value = Configuration.getConfigValue(key);
		return StringUtils.isBlank(value) ? DEFAULT_THRESHOLD : Double.parseDouble(value.trim());
	}

	/** Negative when the CPU use (percent) is above the threshold. */
	public static int compareCPU(double cpuRatio) {
		return Double.compare(getCPUThreshold(), cpuRatio);
	}

	/** Negative when the memory use (percent) is above the threshold. */
	public static int compareMEM(double memRatio) {
		return Double.compare(getMemThreshold(), memRatio);
	}
}
