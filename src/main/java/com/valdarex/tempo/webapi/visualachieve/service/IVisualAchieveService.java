/*
 * Contract for fetching a user's visual entry list and collected-entry list.
 */
package com.valdarex.tempo.webapi.visualachieve.service;

import java.util.Map;

public interface IVisualAchieveService {

	Map<String, Object> list(Map<String, Object> map);

	Map<String, Object> listCollect(Map<String, Object> map);

}
