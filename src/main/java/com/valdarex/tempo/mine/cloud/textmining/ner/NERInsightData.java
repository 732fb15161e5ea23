/*
 * Adds no fields or behaviour of its own; both constructors just pass through to the text-mining
 * insight superclass.
 */
package com.valdarex.tempo.mine.cloud.textmining.ner;

import com.valdarex.tempo.mine.cloud.textmining.TextMiningInsightData;

/**
 * 名称 : 文本命名实体识别实体类 
 */
public class NERInsightData extends TextMiningInsightData
{
	/**
	 * Changing this value makes instances serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 1761781273020300636L;

	public NERInsightData()
	{
		super();
		
	}

	public NERInsightData(String port)
	{
		super(port);
	}	
}
