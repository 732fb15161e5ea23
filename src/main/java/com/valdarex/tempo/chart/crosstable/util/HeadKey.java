/*
 * Value key built from two int arrays that compares and hashes by array content, so it can index
 * hash maps.
 */
package com.valdarex.tempo.chart.crosstable.util;

import java.util.Arrays;

public class HeadKey {
	int xkey[];
	int ykey[];
	private int hashCode=-1;
	
	public HeadKey(int[] xkey, int[] ykey) {
		super();
		this.xkey = xkey;
		this.ykey = ykey;
	}

	@Override
	public int hashCode() {
		// The hash is computed once and then cached, so neither array may change after the first
		// hashCode call.
		if(hashCode!=-1){
			return hashCode;
		}
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(xkey);
		result = prime * result + Arrays.hashCode(ykey);
		hashCode=result;
		return hashCode;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		HeadKey other = (HeadKey) obj;
		if (!Arrays.equals(xkey, other.xkey))
			return false;
		if (!Arrays.equals(ykey, other.ykey))
			return false;
		return true;
	}

	/**
	 * Replaces ykey with a zero-filled array of the given length; call it before the key is
	 * hashed.
	 */
	public void initY(int yDimCount) {
		this.ykey=new int[yDimCount];
		
	}

	public void initX(int xDimCount) {
		this.xkey=new int[xDimCount];
		
	}

	
	
	
}
