package com.valdarex.tempo.chart.component.algorithm.timeseries;

import org.apache.commons.math3.distribution.NormalDistribution;

import scala.Tuple4;

/**
 * Holt-Winters 预测: 有周期(period &gt; 1)时为加法季节模型(水平、趋势、季节), 否则为 Holt 模型(水平、趋势).
 * 平滑系数在网格上取一步预测误差平方和最小者; 置信区间为 预测值 ± z·σ·√h(σ 为一步预测误差的均方根, h 为预测步数).
 */
public class HoltWinters {

	/**
	 * @param ts 序列
	 * @param period 周期, 0 或 1 为没有周期
	 * @param ignoreLag 训练时不用的序列末尾点数, 这些点也被预测
	 * @param forecastLag 序列之后要预测的点数
	 * @param confItv 置信水平, 如 0.95
	 * @return (训练数据之后 ignoreLag + forecastLag 个点的预测值, 置信下限, 置信上限, 训练数据的长度)
	 */
	public static Tuple4<double[], double[], double[], Object> predict(double[] ts, int period, int ignoreLag,
			int forecastLag, double confItv) {
		if (ignoreLag < 0 || forecastLag < 0 || ignoreLag > ts.length) {
			throw new IllegalArgumentException("预测点数不能为负数, 排除的点数不能超过序列长度");
		}
		if (!(confItv > 0 && confItv < 1)) {
			throw new IllegalArgumentException("置信水平须在0与1之间: " + confItv);
		}
		int n = ts.length - ignoreLag;
		int p = period > 1 ? period : 1;
		if (n < 2 * p || n < 2) {
			throw new IllegalArgumentException("训练数据不足: 需要至少" + Math.max(2 * p, 2) + "个点, 实际" + n + "个");
		}
		double step = p > 1 ? 0.1 : 0.05;
		double[] best = null;
		double bestSse = Double.MAX_VALUE;
		for (double a = step; a < 1; a += step) {
			for (double b = step; b < 1; b += step) {
				for (double g = p > 1 ? step : 0; g < 1; g += step) {
					double[] fit = fit(ts, n, p, a, b, g);
					if (fit[0] < bestSse) {
						bestSse = fit[0];
						best = fit;
					}
					if (p == 1) {
						break;
					}
				}
			}
		}
		// best: sse, count, level, trend, seasonals...
		double sigma = Math.sqrt(best[0] / best[1]);
		double z = new NormalDistribution(0, 1).inverseCumulativeProbability(0.5 + confItv / 2);
		int h = ignoreLag + forecastLag;
		double[] forecast = new double[h];
		double[] lower = new double[h];
		double[] upper = new double[h];
		for (int i = 1; i <= h; i++) {
			double season = p > 1 ? best[4 + (n + i - 1) % p] : 0;
			forecast[i - 1] = best[2] + i * best[3] + season;
			double width = z * sigma * Math.sqrt(i);
			lower[i - 1] = forecast[i - 1] - width;
			upper[i - 1] = forecast[i - 1] + width;
		}
		return new Tuple4<double[], double[], double[], Object>(forecast, lower, upper, n);
	}

	/** 在前 n 个点上平滑, 返回 {误差平方和, 误差个数, 水平, 趋势, 各季节分量} */
	private static double[] fit(double[] ts, int n, int p, double alpha, double beta, double gamma) {
		double[] s = new double[p];
		double level;
		double trend;
		int start;
		if (p > 1) {
			double first = mean(ts, 0, p);
			level = first;
			trend = (mean(ts, p, 2 * p) - first) / p;
			for (int i = 0; i < p; i++) {
				s[i] = ts[i] - first;
			}
			start = p;
		} else {
			level = ts[0];
			trend = ts[1] - ts[0];
			start = 1;
		}
		double sse = 0;
		for (int t = start; t < n; t++) {
			double season = p > 1 ? s[t % p] : 0;
			double err = ts[t] - (level + trend + season);
			sse += err * err;
			double newLevel = alpha * (ts[t] - season) + (1 - alpha) * (level + trend);
			trend = beta * (newLevel - level) + (1 - beta) * trend;
			if (p > 1) {
				s[t % p] = gamma * (ts[t] - newLevel) + (1 - gamma) * season;
			}
			level = newLevel;
		}
		double[] result = new double[4 + p];
		result[0] = sse;
		result[1] = Math.max(n - start, 1);
		result[2] = level;
		result[3] = trend;
		System.arraycopy(s, 0, result, 4, p);
		return result;
	}

	private static double mean(double[] ts, int from, int to) {
		double sum = 0;
		for (int i = from; i < to; i++) {
			sum += ts[i];
		}
		return sum / (to - from);
	}
}
