/*
 * Fits a trend line to each chart series in a request. chartFitter walks the series in order,
 * picks a fitter from UnivariateFitterFactory by the series' calType, converts the series with
 * chartParam2FitterParam, and collects each fit result, so the output lines up one-to-one with the
 * input. Null or empty input gives an empty list.
 */
package com.valdarex.tempo.chart.algorithm.web.service;

import com.valdarex.tempo.chart.algorithm.fitter.bean.ChartFitterData;
import com.valdarex.tempo.chart.algorithm.fitter.bean.UnivariateFitterParam;
import com.valdarex.tempo.chart.algorithm.fitter.bean.UnivariateFitterResult;
import com.valdarex.tempo.chart.algorithm.fitter.service.IUnivariateFitter;
import com.valdarex.tempo.chart.algorithm.fitter.service.UnivariateFitterFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class ChartFitterService {
	private Logger logger = Logger.getLogger(ChartFitterService.class);

	public List<UnivariateFitterResult> chartFitter(List<ChartFitterData> fitterChartParam) throws Exception{
		List<UnivariateFitterResult> list = new ArrayList<UnivariateFitterResult>();
		try {
			if (fitterChartParam != null && fitterChartParam.size() > 0) {
				for (int i = 0; i < fitterChartParam.size(); i++) {
					ChartFitterData fitterParam = fitterChartParam.get(i);
					String fitterCode = fitterParam.getCalType();
					// A failure in the factory lookup or the conversion falls outside the
					// per-series try, so it aborts the whole call instead of filling one slot with
					// null.
					IUnivariateFitter fitterImp = UnivariateFitterFactory.getChartFittersImp(fitterCode);
					UnivariateFitterParam param = chartParam2FitterParam(fitterParam);
					try {
						UnivariateFitterResult fitterResult = fitterImp.fit(param);
						list.add(fitterResult);
					}catch(Exception e) {
						// a failed fit keeps its slot in the result list
						list.add(null);
						logger.error("趋势线计算异常, " + e.getMessage());
					}
				}
			}
		}catch(Exception e) {
			// The exception is rethrown unchanged, so the caller sees the first failure that
			// escaped the per-series handling.
			throw e;
		}
		return list;
	}
	
	/**
	 * Copies the names, the y data and colTypeValue (as times) across, and converts x to doubles
	 * according to xAxisType. A value axis with any unusable x returns null, and any other axis
	 * type leaves x all zeros.
	 */
	private UnivariateFitterParam chartParam2FitterParam(ChartFitterData fitterParam) {
		UnivariateFitterParam param = new UnivariateFitterParam();
		param.setxName(fitterParam.getxName());
		param.setyName(fitterParam.getyName());
		param.setyData(fitterParam.getyData());
		param.setTimes(fitterParam.getColTypeValue());
		List<Object> xData = fitterParam.getxData();
		double[] xDoubleData = new double[xData.size()];
		String xAxisType = fitterParam.getxAxisType();
		if ("catalog".equals(xAxisType)) {
			// each category maps to the 1-based position of its first occurrence
			Map<String, Integer> mapping = new HashMap<String, Integer>();
			// For x = [A, B, A], this gives 1, 2, 1.
			for (int i = 0; i < xData.size(); i ++) {
				String key = String.valueOf(xData.get(i));
				Object target = mapping.get(key);
				if (target != null) {
					xDoubleData[i] = (int)target;
				} else {
					xDoubleData[i] = i + 1;
					mapping.put(key, i + 1);
				}
			}
		} else if ("value".equals(xAxisType)) {
			// any missing or non-numeric x value makes the whole series unusable
			for (int i = 0; i < xData.size(); i ++) {
				if (xData.get(i) == null) {
					return null;
				}
				try {
					// The value is parsed from its string form, so both numbers and numeric
					// strings such as "3.5" are accepted.
					xDoubleData[i] = Double.parseDouble(String.valueOf(xData.get(i)));
				}catch(Exception e) {
					return null;
				}
			}
		}
		param.setxData(xDoubleData);
		return param;
	}
}
