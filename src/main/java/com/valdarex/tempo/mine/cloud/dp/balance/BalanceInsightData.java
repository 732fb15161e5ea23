/*
 * Balance-specific subtype of PreprocessInsightData that adds no state and only forwards its two
 * constructors to the parent.
 */
package com.valdarex.tempo.mine.cloud.dp.balance;

import com.valdarex.tempo.mine.operator.insight.PreprocessInsightData;

public class BalanceInsightData extends PreprocessInsightData {

	/**
	 * 序列化
	 */
	private static final long serialVersionUID = -7533669506547267513L;
	
	public BalanceInsightData() {
		super();
	}
	
	/**
	 * Hands the port straight to the parent constructor, with no checks or extra fields here.
	 */
	public BalanceInsightData(String port) {
		super(port);
	}
	
}
