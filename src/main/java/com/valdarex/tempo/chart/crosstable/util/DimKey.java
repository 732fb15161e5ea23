package com.valdarex.tempo.chart.crosstable.util;

import java.util.Arrays;

/**
 * 交叉表一个轴上的维度组合: 每层维度成员的编码(XYDimNameCodder 按出现顺序编码, 总计为 100000000).
 * 按编码逐层比较排序, 所以成员保持数据中的先后顺序, 总计排在最后.
 */
public class DimKey implements Comparable<DimKey> {
	private final int[] key;

	public DimKey(int[] key) {
		this.key = key;
	}

	public int[] getKey() {
		return key;
	}

	@Override
	public int compareTo(DimKey other) {
		int len = Math.min(key.length, other.key.length);
		for (int i = 0; i < len; i++) {
			if (key[i] != other.key[i]) {
				return key[i] < other.key[i] ? -1 : 1;
			}
		}
		return key.length - other.key.length;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof DimKey && Arrays.equals(key, ((DimKey) obj).key);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(key);
	}
}
