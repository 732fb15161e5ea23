/*
 * Typed view over AuthorityLoader's decrypted key map. Each getter reads the static map when it is
 * called, so results track the latest storeKey. Missing keys give null, except the two user
 * counts, which give 0 for a missing or non-numeric value and log the raw text.
 */
package com.valdarex.tempo.base.authority;

import java.util.Map;

import org.apache.log4j.Logger;

public class AuthorityKeyInfo {
	
	private static Logger log = Logger.getLogger(AuthorityKeyInfo.class);
	
	public Map<String, String> getKeyInfo() {
		return AuthorityLoader.getKeyInfo();
	}
	
	public String getProjectName() {
		String proName = AuthorityLoader.getKeyInfo(AuthorityConstants.KEY_PROJECT_NAME);
		return proName;
	}
	
	public String getUseType() {
		String useType = AuthorityLoader.getKeyInfo(AuthorityConstants.KEY_USETYPE);
		return useType;
	}
	
	public String getIp() {
		String ip = AuthorityLoader.getKeyInfo(AuthorityConstants.KEY_IP);
		return ip;
	}
	
	public String getMac() {
		String mac = AuthorityLoader.getKeyInfo(AuthorityConstants.KEY_MAC);
		return mac;
	}
	
	public Integer getUserNum() {
		String userNum = AuthorityLoader.getKeyInfo(AuthorityConstants.KEY_USER_NUM);
		try {
			// Null or non-numeric text throws NumberFormatException, which the catch turns into 0.
			return Integer.parseInt(userNum);
		} catch (Exception e) {
			log.info("访问人数获取出错:"+userNum);
			return 0;
		}
	}
	
	public Integer getDesignUserNum() {
		String userNum = AuthorityLoader.getKeyInfo(AuthorityConstants.KEY_DESIGN_USER_NUM);
		try {
			return Integer.parseInt(userNum);
		} catch (Exception e) {
			log.info("设计人数获取出错:"+userNum);
			return 0;
		}
	}
	
	public String getEndTime() {
		String endTimeStr = AuthorityLoader.getKeyInfo(AuthorityConstants.KEY_ENDTIME);
		return endTimeStr;
	}
	
	public String getUseModel() {
		return AuthorityLoader.getKeyInfo(AuthorityConstants.KEY_USEMODEL);
	}
	
	public String getModelType() {
		return AuthorityLoader.getKeyInfo(AuthorityConstants.KEY_MODULETYPE);
	}

}
