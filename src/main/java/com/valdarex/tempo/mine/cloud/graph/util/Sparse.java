/*
 * Thins 2-D points onto a grid over a bounded rectangle: addData snaps each in-range point to its
 * cell's lower corner, and the set keeps one point per occupied cell.
 */
package com.valdarex.tempo.mine.cloud.graph.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class Sparse {

	private Double xMin = 0d;
	private Double xMax = 1d;
	private Double yMin = 0d;
	private Double yMax = 1d;
	private Double xStep = 1d;
	private Double yStep = 1d;

	private Set<ArrayList<Double>> resData = new HashSet<ArrayList<Double>>();

	public Sparse(double xMin, double xMax, double yMin, double yMax, int xSize, int ySize) {
		this.xMin = xMin;
		this.xMax = xMax;
		this.yMin = yMin;
		this.yMax = yMax;
		this.xStep = (xMax - xMin) / (double) xSize;
		this.yStep = (yMax - yMin) / (double) ySize;
	}

	/**
	 * 获得当前数值的等份点
	 * @param v
	 * @param min
	 * @param step
	 * @return
	 */
	private Double getValue(Double v,Double min,Double step){
		if(step==0)
			return v;
		// With min 0, step 0.25 and v 0.6, tmp is 2.4, which truncates to 2 and gives 0.5; a v
		// equal to max lands on max itself.
		Double tmp = (v-min)/step;
		Double res = tmp.longValue()*step+min;
		return res;
	}
	
	/**
	 * 加入数据点
	 * @param x
	 * @param y
	 */
	public void addData(Double x, Double y) {
		if(x>xMax||y>yMax||x<xMin||y<yMin)
			return ;
		ArrayList<Double> list = new ArrayList<Double>();
		list.add(getValue(x,xMin,xStep));
		list.add(getValue(y,yMin, yStep));
		// Equal coordinate lists collapse in the set, so repeated cells add nothing.
		resData.add(list);
	}

	public Set<ArrayList<Double>> getResData() {
		return resData;
	}
	

}
