package com.valdarex.tempo.chart.component.algorithm.clustering;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.ml.clustering.CentroidCluster;
import org.apache.commons.math3.ml.clustering.DoublePoint;
import org.apache.commons.math3.ml.clustering.KMeansPlusPlusClusterer;
import org.apache.commons.math3.ml.distance.EuclideanDistance;
import org.apache.commons.math3.random.JDKRandomGenerator;

/**
 * 散点图的聚类: 对每个点的数值向量做 k-means(k-means++ 取初始中心, 随机种子固定, 同样的数据得到同样的结果),
 * 空值按 0 计.
 */
public class ScatterClustering {

	private static final int MAX_ITERATIONS = 100;
	private static final int SEED = 20;

	/**
	 * @param vals 每个点的向量
	 * @param k 类数
	 * @return 每个点所属的类, 0 到 k-1
	 */
	public static int[] fit(Double[][] vals, int k) {
		List<DoublePoint> points = new ArrayList<DoublePoint>();
		// 同一向量的点可能有多个, 按对象记下各自的下标
		Map<DoublePoint, Integer> index = new IdentityHashMap<DoublePoint, Integer>();
		for (Double[] val : vals) {
			double[] p = new double[val.length];
			for (int j = 0; j < val.length; j++) {
				p[j] = val[j] == null ? 0 : val[j];
			}
			DoublePoint point = new DoublePoint(p);
			index.put(point, points.size());
			points.add(point);
		}
		JDKRandomGenerator random = new JDKRandomGenerator();
		random.setSeed(SEED);
		KMeansPlusPlusClusterer<DoublePoint> clusterer = new KMeansPlusPlusClusterer<DoublePoint>(k, MAX_ITERATIONS,
				new EuclideanDistance(), random);
		List<CentroidCluster<DoublePoint>> clusters = clusterer.cluster(points);
		int[] labels = new int[vals.length];
		for (int c = 0; c < clusters.size(); c++) {
			for (DoublePoint p : clusters.get(c).getPoints()) {
				labels[index.get(p)] = c;
			}
		}
		return labels;
	}
}
