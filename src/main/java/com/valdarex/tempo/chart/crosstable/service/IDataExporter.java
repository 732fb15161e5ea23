package com.valdarex.tempo.chart.crosstable.service;

import java.io.OutputStream;

/**
 * Implementations write one data object of type T to the given output stream.
 */
public interface IDataExporter<T> {
	
	/**
	 * Description export data
	 * @param data
	 * @param out
	 */
	public void export(T data,OutputStream out);

}
