package com.valdarex.tempo.bi.report.designer.model.utils;

import com.valdarex.tempo.bi.report.designer.model.drill.CellDrill;
import com.valdarex.tempo.bi.report.designer.model.link.CellLink;

/**
 * 链接与下钻
 */
public class LinkDrillUtils {

	/** a cell links when it has a link address, and drills when it has a drill target */
	public static boolean hasDrillOrLink(CellLink link, CellDrill drill) {
		return (link != null && link.getUrl() != null && !link.getUrl().isEmpty())
				|| (drill != null && drill.getTarget() != null && !drill.getTarget().isEmpty());
	}
}
