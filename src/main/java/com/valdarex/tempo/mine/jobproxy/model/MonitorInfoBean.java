package com.valdarex.tempo.mine.jobproxy.model;

/**
 * 本机资源使用情况：CPU与内存使用率（百分比），内存大小以KB计。
 */
public class MonitorInfoBean {
	private double cpuRatio;
	private double memoryUseRatio;
	private long totalMemorySize;
	private long freePhysicalMemorySize;

	public double getCpuRatio() {
		return cpuRatio;
	}

	public void setCpuRatio(double cpuRatio) {
		this.cpuRatio = cpuRatio;
	}

	public double getMemoryUseRatio() {
		return memoryUseRatio;
	}

	public void setMemoryUseRatio(double memoryUseRatio) {
		this.memoryUseRatio = memoryUseRatio;
	}

	public long getTotalMemorySize() {
		return totalMemorySize;
	}

	public void setTotalMemorySize(long totalMemorySize) {
		this.totalMemorySize = totalMemorySize;
	}

	public long getFreePhysicalMemorySize() {
		return freePhysicalMemorySize;
	}

	public void setFreePhysicalMemorySize(long freePhysicalMemorySize) {
		this.freePhysicalMemorySize = freePhysicalMemorySize;
	}
}
