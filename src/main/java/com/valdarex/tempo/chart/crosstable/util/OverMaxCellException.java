/*
 * Checked exception that carries only a message; CrossTableBuilder.buildChartXMl declares it.
 */
package com.valdarex.tempo.chart.crosstable.util;

public class OverMaxCellException extends Exception{
	public OverMaxCellException(String msg) {
		super(msg);
	}

	private static final long serialVersionUID = -6409188595059011810L;

}
