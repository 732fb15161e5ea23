package com.valdarex.tempo.bi.report.core.builder.utils;

/**
 * 一对值
 */
public class TwoTuple<A, B> {

	public final A first;

	public final B second;

	public TwoTuple(A first, B second) {
		this.first = first;
		this.second = second;
	}
}
