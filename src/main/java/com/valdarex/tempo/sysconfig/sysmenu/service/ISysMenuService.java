/*
 * Contract for building menu lists as maps from the request and its parameters; SysMenuController
 * calls getSysMenu.
 */
package com.valdarex.tempo.sysconfig.sysmenu.service;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface ISysMenuService {

	List<Map<String, Object>> getSysMenu(HttpServletRequest request, Map<String, Object> param);

	List<Map<String, Object>> getLocationMenu(HttpServletRequest request, Map<String, Object> param);

}
