/*
 * Carries text-mining insight data plus one integer model length; both constructors only hand off
 * to the matching parent constructor.
 */
package com.valdarex.tempo.com.valdarex.tempo.mine.cloud.textmining.vsm;

import com.valdarex.tempo.mine.cloud.textmining.TextMiningInsightData;

public class VsmInsightData extends TextMiningInsightData {
	
	private static final long serialVersionUID = 6090314283251048036L;
	
	/**
	 * Stays zero until setModelLength is called; no range is enforced.
	 */
	private int modelLength = 0;

	public VsmInsightData(){
        super();
    }

	public VsmInsightData(String port){
        super(port);
    }

	public int getModelLength() {
		return modelLength;
	}

	public void setModelLength(int modelLength) {
		this.modelLength = modelLength;
	}
}
