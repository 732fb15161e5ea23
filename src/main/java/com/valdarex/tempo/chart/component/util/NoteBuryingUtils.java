/*
 * Picks the scene name for tracking points: the chart params' scene name when it is set, otherwise
 * the resource's own name.
 */
package com.valdarex.tempo.chart.component.util;

import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.resource.model.TempoResource;

/**
 * 埋点辅助类
 *
 */
public class NoteBuryingUtils {
	/**
	 * 获取场景名
	 * @param tempoResource
	 * @param chartParams
	 * @return
	 */
	public static String getSceneName(TempoResource tempoResource,ChartParams chartParams) {
		String name = tempoResource.getName();
		// Both null and "" fall back to the resource name; a whitespace-only name still counts as
		// set.
		if (null != chartParams.getSceneName() && !chartParams.getSceneName().equals("")) {
			name = chartParams.getSceneName();
		}
		return name;
	}
}
