/*
 * Reads the three-member mode settings from LoadProperties again on every call. It can also gather
 * them, together with the session's role codes, into one map. The mode is enabled only when the
 * setting is exactly "true". The type is JG or DL after trimming; anything else falls back to JG.
 */
package com.valdarex.tempo.utils;

import com.valdarex.tempo.base.config.LoadProperties;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * <p>
 * 三员模式相关配置工具类
 * </p>
 * 
 */
public class ThreeMemberUtil {

	/**
	 * jg 或 dl型三员模式
	 */
	public static final String JG = "JG";
	/**
	 * These are the only two type values getThreeMemberType returns.
	 */
	public static final String DL = "DL";

	/**
	 * 获取 是否开启三员模式
	 * 
	 * @return
	 */
	public static boolean isThreeMemberEnable() {
		// 配置解析
		String isEnable = LoadProperties.getPro("tempo_three_member_enable");
		// The match is case-sensitive, so "TRUE" or " true" leave the mode disabled.
		return "true".equals(isEnable);
	}

	/**
	 * 获取三员模式类型
	 * 
	 * @return
	 */
	public static String getThreeMemberType() {
		String type = LoadProperties.getPro("tempo_three_member_policy_type");
		// The match ignores surrounding spaces but not case, so " DL " gives DL, while "dl" or a
		// missing setting gives JG.
		if (type != null && JG.equals(type.trim())) {
			type = JG;
		} else if (type != null && DL.equals(type.trim())) {
			type = DL;
		} else {
			type = JG;// 默认
		}
		return type;
	}

	/**
	 * 获取是否是JG型三员模式
	 * 
	 * @return
	 */
	public static boolean isJGThreeMember() {
		if (JG.equals(getThreeMemberType())) {
			return true;
		}
		return false;
	}

	/**
	 * 获取是否是DL型三员模式
	 * 
	 * @return
	 */
	public static boolean isDLThreeMember() {
		if (DL.equals(getThreeMemberType())) {
			return true;
		}
		return false;
	}

	/**
	 * 获取session中的角色代码
	 * 
	 * @param session
	 * @return 数据类型：如果无角色，数组大小0： String[0]
	 */
	public static String[] getRoleCodes(HttpSession session) {
		String[] roleCodes = new String[0];
		if (session != null) {
			// The attribute must be a String; the cast throws ClassCastException for any other
			// type.
			String role = (String) session.getAttribute("roleCodes");
			if (role != null && !"".equals(role)) {
				// E.g. "a,b" gives ["a","b"]; split drops trailing empty entries but keeps empty
				// ones in the middle.
				roleCodes = role.split(",");
			}
		}
		return roleCodes;
	}

	/**
	 * 获取三员模式涉及的各种配置参数 Map 里面的 key 是 enable | type | rolecodes
	 * 
	 * @param session
	 * @return
	 */
	public static Map<String, Object> getThreeMemberConfig(HttpSession session) {
		// Holds the keys "enable" (a Boolean), "type" (a String) and "rolecodes" (a String array).
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("enable", isThreeMemberEnable());
		map.put("type", getThreeMemberType());
		map.put("rolecodes", getRoleCodes(session));
		return map;
	}

}
