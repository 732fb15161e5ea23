/*
 * Checks and exposes the license values that AuthorityLoader decrypts into its static map. When
 * the class loads, it logs a summary and loads the built-in chart and mining node lists from
 * encrypted resource files. identifier() enforces the expiry date and then, for commercial keys
 * only, checks that a key ip/mac pair matches a local interface; a failure throws
 * RuntimeException. The other getters feed UI text and the permission map, which merges the key's
 * node ids with the built-in nodes.
 */
package com.valdarex.tempo.base.authority;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.log4j.Logger;

public class AuthorityIdentifier {

	private static Logger log = Logger.getLogger(AuthorityIdentifier.class);
	
	/**
	 * Holds no data of its own; each getter reads AuthorityLoader's static map, so values change
	 * whenever the key is re-parsed.
	 */
	static AuthorityKeyInfo authorityKeyInfo;
	
	static {
		
		authorityKeyInfo = new AuthorityKeyInfo();
		// This runs when the class loads, so AuthorityLoader.parsePrivateKey must already have
		// filled the map; without it, use type is null, the call throws, and class initialization
		// fails.
		printSerialNumberInfo();
	}
	
	// 平台基础节点
	private static List<String> tempo_base_chartnode = new ArrayList<>();
    private static List<String> tempo_base_miningnode = new ArrayList<>();

	static {
		// 读取图表节点与配置
		tempo_base_chartnode.addAll(loadNodes("TEMPO_KSH_PLUGINS"));
		// 读取挖掘节点与配置
		tempo_base_miningnode.addAll(loadNodes("TEMPO_WJ_PLUGIN"));
	}

	/**
	 * Reads /META-INF/resources/base/<param>.txt from the classpath, joins its lines with no
	 * separator, decrypts the text with AuthorityDes and splits it on commas; an empty file gives
	 * an empty list.
	 */
	private static List<String> loadNodes(String param) {

		List<String> nodes = new ArrayList<>();
		
		InputStream inStream = AuthorityIdentifier.class.getResourceAsStream("/META-INF/resources/base/" + param + ".txt");
		BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
		String line = null;
		try {
			StringBuffer buffer = new StringBuffer();
			while ((line = reader.readLine()) != null) {
				buffer.append(line);
			}
			if (buffer != null && !AuthorityConstants.TEXT_BLACK_STR.equals(buffer.toString())) {
				String result = buffer.toString();
				result = AuthorityDes.getInstance().strDec(result, "1", "2", "3");
				nodes.addAll(Arrays.asList(result.split(",")));
			}

		} catch (IOException e) {
			// On a read error the list stays empty and the failure is only printed.
			e.printStackTrace();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return nodes;
	}
	
	
	/**
	 * Builds a single log line, e.g. 平台版本:试用版,授权项目:P,访问人数:50; a use type other than 1 or 2 throws
	 * the invalid-serial error.
	 */
	private static void printSerialNumberInfo() {
		
		String projectName = getProjectName();
		Integer userNum = getUserNum();
		String useType = authorityKeyInfo.getUseType();
		
		StringBuffer info = new StringBuffer(AuthorityConstants.TEXT_VERSION);
		info.append(":");
		if (AuthorityConstants.KEY_USETYPE_TRY.equals(useType)) {
			info.append(AuthorityConstants.TEXT_VERSION_1);
			info.append(",");
		}else if(AuthorityConstants.KEY_USETYPE_BUS.equals(useType)) {
			info.append(AuthorityConstants.TEXT_VERSION_2);
			info.append(",");
		}else {
			throw new RuntimeException(AuthorityConstants.ERROR_SERIALNUMBER);
		}
		info.append(AuthorityConstants.TEXT_PROJECT).append(":").append(projectName)
			.append(",")
			.append(AuthorityConstants.TEXT_PERSON_NUM).append(":").append(userNum);
		log.info(info);
	}
	
	/**
	 * 进行授权相关的校验，1>校验到期时间 2>校验IPMAC信息
	 */
	public static void identifier() {
		// 校验到期时间
		validateEndTime();
		// 校验IP地址，MAC地址
		validateIPMAC();
	}
	
	/**
	 * 序列号中IP或MAC字段错误，抛出异常
	 */
	public static void validateIPMAC() {
		// Expiry is checked before this, so an expired key reports the expiry error even when
		// IP/MAC would also fail.
		boolean isverify = isIpMacOK();
		if (!isverify) {
			throw new RuntimeException(AuthorityConstants.ERROR_IPMAC);
		}
	}
	
	/**
	 * 序列号过期，抛出异常
	 */
	public static void validateEndTime() {
		if (!isEndTimeOk()) {
			throw new RuntimeException(AuthorityConstants.ERROR_ENDTIME);
		}
	}
	
	/**
	 * Trial and unknown use types pass. Commercial keys pass when some local address string
	 * contains both ips[i] and macs[i] for the same index, compared in uppercase.
	 */
	public static boolean isIpMacOK() {
		String useType = authorityKeyInfo.getUseType();
		//试用版或非法授权 不对IPMAC进行校验
		if (!AuthorityConstants.KEY_USETYPE_BUS.equals(useType)) {
			return true;
		}
		String ip = authorityKeyInfo.getIp().toUpperCase();
		String mac = authorityKeyInfo.getMac().toUpperCase();
		
		List<String> realkey = getIpMac();
		log.info("校验IPMAC开始:"+realkey);
		// The ip and mac fields are parallel lists split on &; e.g. ip=A&B with mac=M1&M2 pairs A
		// with M1 and B with M2.
		String[] ips = ip.split(AuthorityConstants.TEXT_AND);
		String[] macs = mac.split(AuthorityConstants.TEXT_AND);
		
		boolean isverify = false;
		first:
		for(String key:realkey){
			key = key.toUpperCase();
			for(int i = 0 ;i<ips.length;i++){
				if(key.contains(ips[i]) && key.contains(macs[i])){
					isverify =  true;
					// The labeled break stops at the first match, leaving both loops.
					break first;
				}
			}
		}
		return isverify;
	}
	
	/**
	 * True when today is not after the end date; a commercial key with no endtime gets the
	 * built-in default date.
	 */
	public static boolean isEndTimeOk() {
		
		// 获取版本类型
		String useType = authorityKeyInfo.getUseType();
		
		SimpleDateFormat sm = new SimpleDateFormat(AuthorityConstants.TEXT_FORMATTER);
		Date nowdate = new Date();
		String nowtime = sm.format(nowdate);
		String endTime = authorityKeyInfo.getEndTime();
		
		// 商业版未设置到期时间时，使用默认到期日期
		if(AuthorityConstants.KEY_USETYPE_BUS.equals(useType)&&(endTime==null || "".equals(endTime))){
			endTime = AuthorityConstants.KEY_DEFAULT_DATE;
		}
		
		// Both strings are zero-padded yyyy-MM-dd, so comparing the strings orders them by date;
		// the end date itself still counts as valid.
		if (nowtime.compareTo(endTime) > 0) {
			return false;
		}
		return true;
	}
	
	public static boolean isDesignerLimited() {
		String useModel = authorityKeyInfo.getUseModel();
		return AuthorityConstants.KEY_USEMODEL_ENABLE.equals(useModel);
	}

	public static boolean isGrantedForChart() {
		// Charts are granted for moduletype 1 or 3 and mining for 2 or 3; a missing moduletype
		// grants neither.
		String moduleType = authorityKeyInfo.getModelType();
		return AuthorityConstants.KEY_MODULETYPE_VISUAL.equals(moduleType) || AuthorityConstants.KEY_MODULETYPE_ALL.equals(moduleType);
	}
	
	public static boolean isGrantedForMining() {
		String moduleType = authorityKeyInfo.getModelType();
		return AuthorityConstants.KEY_MODULETYPE_MINING.equals(moduleType) || AuthorityConstants.KEY_MODULETYPE_ALL.equals(moduleType);
	}
	
	/**
	 * 获取权限节点，平台基础节点+用户额外节点
	 */
	public static Map<String, Object> getAuthorityMap() {
		
		// Copies every key entry. chartid and nodeid become lists of &-separated ids with the
		// built-in nodes added after them, the two user counts become Integers (a value that is
		// not a number throws NumberFormatException), and all other entries stay strings.
		Map<String, Object> map = new HashMap<>();
		
		Map<String, String> keyInfo = authorityKeyInfo.getKeyInfo();
		Set<Entry<String, String>> entries = keyInfo.entrySet();
		Iterator<Entry<String, String>> iterator = entries.iterator();
		String key;
		String value;
		while(iterator.hasNext()) {
			Entry<String, String> entry = iterator.next();
			key = entry.getKey();
			value = entry.getValue();
			
			if (AuthorityConstants.KEY_CHARTIDS.equals(key)
					|| AuthorityConstants.KEY_NODEIDS.equals(key)) {
				
				String[] targets = value == null ? null : value.split(AuthorityConstants.TEXT_AND);
				List<String> list = new ArrayList<>();
				if (targets != null) {
					list.addAll(Arrays.asList(targets));
				}
				if (AuthorityConstants.KEY_CHARTIDS.equals(key)) {
					list.addAll(tempo_base_chartnode);
				} else {
					list.addAll(tempo_base_miningnode);
				}
				map.put(key, list);
			} else if(AuthorityConstants.KEY_USER_NUM.equals(key)||AuthorityConstants.KEY_DESIGN_USER_NUM.equals(key)){
				Integer target = Integer.parseInt(value);
				map.put(key, target);
			} else {
				map.put(key, value);
			}
		}
		
		// key信息中可能没有Base权限节点，再进行添加
		// 注意先后顺序
		if (!map.containsKey(AuthorityConstants.KEY_CHARTIDS)) {
			// When the key has no such field, the static built-in list itself goes into the map,
			// not a copy.
			map.put(AuthorityConstants.KEY_CHARTIDS, tempo_base_chartnode);
		}
		if (!map.containsKey(AuthorityConstants.KEY_NODEIDS)) {
			map.put(AuthorityConstants.KEY_NODEIDS, tempo_base_miningnode);
		}
		return map;
	}
	
	/**
	 * 获取用户数
	 */
	public static Integer getUserNum() {
		return authorityKeyInfo.getUserNum();
	}
	/**
	 * 获取设计用户数
	 */
	public static Integer getDesignUserNum() {
		return authorityKeyInfo.getDesignUserNum();
	}
	/**
	 * 获取项目名称
	 */
	public static String getProjectName() {
		return authorityKeyInfo.getProjectName();
	}
	
	/**
	 * Any use type other than 1 is shown with the commercial label; the i18n map entry wins over
	 * the built-in Chinese text.
	 */
	public static String getUseTypeText(Map<String, String> i18nMap) {
		
		String useType = authorityKeyInfo.getUseType();
		String code = null;
		String defaultText = null;
		if (AuthorityConstants.KEY_USETYPE_TRY.equals(useType)) {
			code = AuthorityConstants.I18n_TEXT_VERSION_1;
			defaultText = AuthorityConstants.TEXT_VERSION_1;
		} else {
			code = AuthorityConstants.I18n_TEXT_VERSION_2;
			defaultText = AuthorityConstants.TEXT_VERSION_2;
		} 
		if (i18nMap.get(code) != null) {
			return i18nMap.get(code);
		}
		return defaultText;
	}
	
	public static String getUseTypeValue() {
		String useType = authorityKeyInfo.getUseType();
		return useType;
	}
	
	public static String getWarningText(Map<String, String> i18nMap) {
		
		String useType = getUseTypeValue();
		// Commercial keys show no warning; trial keys show the label, the project name and the
		// days left.
		if (AuthorityConstants.KEY_USETYPE_BUS.equals(useType)) {
			return "";
		}
		
		String useText = getUseTypeText(i18nMap);
		String name = getProjectName();
		String endTime = authorityKeyInfo.getEndTime();
		
		Date now = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat(AuthorityConstants.TEXT_FORMATTER);
		long days = 0;
		try {
			Date target = sdf.parse(endTime);
			// Integer division truncates toward zero, so 36 hours left gives 1 day; if parsing
			// fails, days stays 0.
			days = (target.getTime() - now.getTime()) / (24 * 60 * 60 * 1000);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		String authority_systip1 = i18nMap.get("sysheader.authority_systip1");
		String authority_systip2 = i18nMap.get("sysheader.authority_systip2");
		
		// Each "@@" placeholder in the two i18n templates is replaced, the first with the project
		// name and the second with the day count.
		return useText + "," + authority_systip1.replace("@@", name) + "," + authority_systip2.replace("@@", (days + ""));
	}
	
	/**
	 * Collects one string per usable IPv4 address: the address followed by the formatted hardware
	 * address. The filters match App.main, and a SocketException becomes the IPMAC error.
	 */
	private static List<String> getIpMac() {
		List<String> iplist = new ArrayList<>();
		Formatter formatter = new Formatter();
		try {
			Enumeration<NetworkInterface> allnet = NetworkInterface.getNetworkInterfaces();
			while (allnet.hasMoreElements()) {
				NetworkInterface netele = allnet.nextElement();
				if (netele.getDisplayName() == null || netele.getDisplayName().indexOf(AuthorityConstants.TEXT_VMWARE)!=-1) {
					continue;
				}
				Enumeration<InetAddress> addr = netele.getInetAddresses();
				while (addr.hasMoreElements()) {
					InetAddress addrele = addr.nextElement();
					String sIP = addrele.getHostAddress();
					if(AuthorityConstants.TEXT_LOCALHOST.equals(sIP) || sIP.indexOf(AuthorityConstants.TEXT_FH)!=-1){
						//本机IP和IPv6地址直接忽略
						continue;
					}
					byte[] maca = netele.getHardwareAddress();
					String sMAC = AuthorityConstants.TEXT_BLACK_STR;
					for (int i = 0; i < maca.length; i++) {
						// The formatter is shared across every address, so sMAC takes its whole
						// accumulated text after each byte is appended.
						sMAC = formatter.format(Locale.getDefault(), AuthorityConstants.TEXT_DEFAULT, maca[i], 
								(i < maca.length - 1) ? AuthorityConstants.TEXT_LINE : AuthorityConstants.TEXT_BLACK_STR).toString();
					}
					iplist.add(sIP+sMAC);
				}
			}
		} catch (SocketException e) {
			throw new RuntimeException(AuthorityConstants.ERROR_GET_IPMAC);
		}finally{
			formatter.close();
		}
		return iplist;
	}
}
