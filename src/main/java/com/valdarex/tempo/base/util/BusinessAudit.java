/*
 * Reads per-feature approval flags from the tempo_approve_switch setting, where each character of
 * the string is one feature.
 */
package com.valdarex.tempo.base.util;

import com.valdarex.tempo.base.config.LoadProperties;

public class BusinessAudit {
	
	public static final int ACHIVE_APPROVE = 1;
	public static final int USER_DEFINED_APPROVE = 2;
	public static final int ANALYSE_COMPUTE_APPROVE = 3;

	private BusinessAudit() {
    }

	public static boolean isEnableApprove(final int item) {
		String approve = LoadProperties.getPro("tempo_approve_switch");
		// item is a 1-based position. For "101", items 1 and 3 are enabled and 2 is not, while
		// item 4 or 0 gives false.
		if (approve != null && item > 0 && approve.length() >= item && "1".equals(approve.substring(item - 1, item))) {
			return true;
		}
		return false;
	}
}
