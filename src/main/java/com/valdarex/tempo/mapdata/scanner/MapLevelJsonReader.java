/*
 * Strategy for loading one level's JSON texts into its level model.
 */
package com.valdarex.tempo.mapdata.scanner;

import com.valdarex.tempo.mapdata.model.MapLevelModel;

public interface MapLevelJsonReader {
	
	public void readJsonData(String levelKey,MapLevelModel model);
	
}
