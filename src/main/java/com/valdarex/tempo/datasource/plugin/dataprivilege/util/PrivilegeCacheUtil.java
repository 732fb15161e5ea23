/*
 * Static wrappers over PrivilegeContainer that get all rules, get one rule by id, add, update or
 * delete a rule. Each method makes one delegated call. DataPriviService uses them to keep the
 * container in step after its database writes.
 */
package com.valdarex.tempo.datasource.plugin.dataprivilege.util;

import com.valdarex.tempo.datasource.plugin.container.PrivilegeContainer;
import com.valdarex.tempo.datasource.plugin.dataprivilege.model.TempoDataPrivilege;

import java.util.Map;

public class PrivilegeCacheUtil {
	
	public static Map<String, TempoDataPrivilege> getAllDataPrivilege(){
		
	  return PrivilegeContainer.getAll();
	}
	
	
	public static TempoDataPrivilege getDataPrivilegeById(String id) {
		return PrivilegeContainer.get(id);
	}
	
	public static void add(TempoDataPrivilege dataPrivilege) {
		PrivilegeContainer.add(dataPrivilege);
	}
	
	public static void update(TempoDataPrivilege dataPrivilege) {
		PrivilegeContainer.update(dataPrivilege);
	}
	
	public static void delete(String priviId) {
		PrivilegeContainer.delete(priviId);
	}
}
