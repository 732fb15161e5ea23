package com.valdarex.tempo.organization.sync.empsync;

/**
 * 人员同步
 */
public interface IEmpSyncService {

	/**
	 * 人员同步
	 * 
	 * @param empInfo
	 * @return
	 */
	String sync(String empInfo);
}
