/*
 * Stand-in for com.valdarex.tempo.rcaller.datatypes.DataFrame, from a repackaged RCaller that no
 * package registry serves. It holds an R data frame (column names and values) and hands it on as
 * RCaller's own com.github.rcaller.datatypes.DataFrame (com.github.jbytecode:RCaller).
 */
package com.valdarex.tempo.rcaller.datatypes;

public class DataFrame {

	private final com.github.rcaller.datatypes.DataFrame frame;

	private DataFrame(com.github.rcaller.datatypes.DataFrame frame) {
		this.frame = frame;
	}

	/**
	 * @param objects the columns: objects[c][r] is row r of column c
	 * @param names the column names
	 */
	public static DataFrame create(Object[][] objects, String[] names) {
		return new DataFrame(com.github.rcaller.datatypes.DataFrame.create(objects, names));
	}

	/** The same frame as RCaller's data frame, for RCode.addDataFrame. */
	public com.github.rcaller.datatypes.DataFrame toRCaller() {
		return frame;
	}
}
