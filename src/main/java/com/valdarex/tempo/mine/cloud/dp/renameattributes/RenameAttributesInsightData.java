/*
 * Subclass of PreprocessInsightData that adds no state or behavior, only passing both its
 * constructors, with or without a port string, to the superclass.
 */
package com.valdarex.tempo.mine.cloud.dp.renameattributes;

import com.valdarex.tempo.mine.operator.insight.PreprocessInsightData;

public class RenameAttributesInsightData extends PreprocessInsightData
{
	public RenameAttributesInsightData(){
		super();
    }
	
    public RenameAttributesInsightData(String port) {
    	super(port);
    }
}
