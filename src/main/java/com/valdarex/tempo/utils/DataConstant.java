package com.valdarex.tempo.utils;

/**
 *	数据标识符
 */
public class DataConstant {
	
	/** 列前缀 */
	public final static String COLUMN_PREFIX = "TEMPO_SP_OWER_PREFIX_";

	/** NULL列标识 */
	public final static String NULL_VAL = "<NULL>";

	/** 空列标识 */
	public final static String BLANK_VAL = "<Blank>";
}
