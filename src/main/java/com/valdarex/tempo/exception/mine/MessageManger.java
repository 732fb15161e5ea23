/*
 * Turns an error code into its message template. It asks AlgorithmExceptionCodeDefs first, then
 * DataSetExceptionCodeDefs, and returns the first non-null result, or null if neither has one.
 */
package com.valdarex.tempo.exception.mine;

import com.valdarex.tempo.exception.mine.algorithm.AlgorithmExceptionCodeDefs;
import com.valdarex.tempo.exception.mine.dataset.DataSetExceptionCodeDefs;

/**
 *
 * 根据异常代码库查找异常信息
 *
 *
 */
public class MessageManger {

	public static String getMessageByCode(String code) {

		String ms1 = AlgorithmExceptionCodeDefs.getMessageByCode(code);
		if (ms1 != null) {
			return ms1;
		} else {
			// Reached only when the algorithm lookup returned null. That lookup already passes
			// misses on to DataSetExceptionCodeDefs, so this asks the same table again with the
			// same code.
			String ms2 = DataSetExceptionCodeDefs.getMessageByCode(code);
			return ms2;
		}
	}
}
