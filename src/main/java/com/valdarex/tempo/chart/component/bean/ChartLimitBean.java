/*
 * Carries the start and maximum row indexes that bound the chart data being fetched, defaulting to
 * 1 and 10000.
 */
package com.valdarex.tempo.chart.component.bean;

/**
 * @Title: ChartLimitBean
 * @Description: 用于接收 start、max 值信息
 */
public class ChartLimitBean {

	public ChartLimitBean(){
	}

	public ChartLimitBean(int maxIndex){
		this.maxIndex=maxIndex;
	}

	public ChartLimitBean(int startIndex,int maxIndex){
		this.startIndex=startIndex;
		this.maxIndex=maxIndex;
	}

	private int startIndex = 1;
	private int maxIndex = 10000;

	public int getStartIndex() {
		return startIndex;
	}

	/**
	 * Never below startIndex; for example, start 50 with max 20 returns 50.
	 */
	public int getMaxIndex() {
		return maxIndex < startIndex ? startIndex :maxIndex;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public void setMaxIndex(int maxIndex) {
		this.maxIndex = maxIndex;
	}
}
