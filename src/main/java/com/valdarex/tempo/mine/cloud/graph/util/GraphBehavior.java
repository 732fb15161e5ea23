/*
 * Helpers for AutoBehavior subclasses that turn the string lists returned by getMapList for an id
 * into Attribute objects, either whole or as names only.
 */
package com.valdarex.tempo.mine.cloud.graph.util;

import com.valdarex.tempo.mine.operator.datameta.Attribute;
import com.valdarex.tempo.mine.operator.datameta.AttributeUtil;
import com.valdarex.tempo.mine.operator.impl.AutoBehavior;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class GraphBehavior extends AutoBehavior {

	private static final long serialVersionUID = -1362638387430640188L;

	protected List<Attribute> extractAttributeById(String id) throws Exception{
		
		List<Attribute> result = new ArrayList<Attribute>();
		
		// Exceptions from getMapList or from parsing propagate to the caller.
		Map<String, List<String>> map = this.getMapList(id);

		// Each entry gets the next index in the map's key iteration order, starting at 0.
		int index = 0;
		Iterator<String> ite = map.keySet().iterator();

		while (ite.hasNext()) {
			String key = ite.next();
			Attribute attribute = AttributeUtil.extactAttributeFromFormatString(index++, map.get(key));
			result.add(attribute);
		}
		
		return result;
		
	}
	
	/**
	 * Builds attributes the same way as extractAttributeById, indexes included, but returns only
	 * their names.
	 */
	protected List<String> extractColumnNamesById(String id) throws Exception{
		
		List<String> result = new ArrayList<String>();
		
		Map<String, List<String>> map = this.getMapList(id);

		int index = 0;
		Iterator<String> ite = map.keySet().iterator();

		while (ite.hasNext()) {
			String key = ite.next();
			Attribute attribute = AttributeUtil.extactAttributeFromFormatString(index++, map.get(key));
			result.add(attribute.getName());
		}
		
		return result;
				
	}
	
}
