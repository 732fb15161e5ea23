/*
 * Serves the system cache settings page: it routes view names, loads and saves the
 * SYS_CACHE_CONFIG entries through IConfigManagerService, and tests a local or Redis cache
 * connection from the submitted form. Redis servers arrive as flattened per-server IP, port and
 * password fields sharing a suffix, and are stored as one comma-separated ip:port:password string.
 * Loading swaps each stored password for a placeholder and keeps the real value, Des-encrypted, in
 * the static tempCache. Saving and testing look a submitted password up in that map, so
 * placeholders resolve only after a load in the same JVM.
 */
package com.valdarex.tempo.syscache.controller;

import com.valdarex.tempo.jpa.log.util.LogMessage;
import com.valdarex.tempo.jpa.log.util.LogServiceFacade;
import com.valdarex.tempo.parameters.model.ConfigBean;
import com.valdarex.tempo.parameters.service.IConfigManagerService;
import com.valdarex.tempo.syscache.service.ISysCacheService;
import com.valdarex.tempo.syscache.service.impl.RedisSysCacheConnectService;
import com.valdarex.tempo.utils.Des;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.TempoCipher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 *系统缓存管理控制器.
 */
@Controller
@RequestMapping("syscacheconfig")
public class SysCacheConfigController {
	
	public static final Logger LOGGER = Logger.getLogger(SysCacheConfigController.class);
	
	//加密密钥
	private static final String KEY1 = "a1";
	//加密密钥
	private static final String KEY2 = "b1";
	//加密密钥
	private static final String KEY3 = "C1";
	//混淆密与基准
	private static final String MIXPD = "c385_e_e_4b5b19f873";
	//临时缓存，用于即时测试创建的临时密文，里面装的是相对密码
	private static Map<String, String> tempCache = Collections.synchronizedMap(new HashMap<String, String>());
	
	
	/**
	 * configService Description 持久层接口
	 */
	@Autowired
	private IConfigManagerService configService;
	
	/**
	 * 本地缓存接口.
	 */
	@Autowired
	private ISysCacheService localSysCacheService;
	/**
	 * index Description 首页和各个主页面跳转
	 * @return ModelAndView 
	 */
	@RequestMapping("/view/{id}")
    public ModelAndView index(@PathVariable String id, HttpServletRequest request) {
        ModelAndView m = new ModelAndView();
        String url = "/syscacheconfig/index";
        
        // Any id other than "index" names a page under /syscacheconfig/view/ and must first pass
        // isViewName.
        if(!("index".equals(id))) {
            if (!isViewName(id)) {
                throw new IllegalArgumentException("Invalid view name");
            }
            url = "/syscacheconfig/view/" + id;
        }
        m.addObject("request", request);
        m.setViewName(url);
        
        Map<String, Object> i18ns = loadi18nPlugins(request);
        
        // The i18n map reaches the view as a JSON string, not as a map.
        m.addObject("i18ndict", JSONObject.fromObject(i18ns).toString());
        
        return m;
    }
	/**
	 * loadSysCacheConfig Description 读取系统缓存配置信息
	 * @return Map<String,String> 
	 */
	@RequestMapping(value="/loadSysCacheConfig",method=RequestMethod.POST)
	@ResponseBody
	public Map<String,String> loadSysCacheConfig() {
		final String type = "SYS_CACHE_CONFIG";
		
		// Entries come back keyed by config key; po2vo then swaps stored Redis passwords for
		// placeholders before they reach the page.
		Map<String, ConfigBean> map = configService.listConfig(type);
		
		return po2vo(map);
	}
	
	/**
	 * saveSysCacheConfig Description 保存系统缓存配置信息
	 * @return Map<String,String> 
	 */
	@RequestMapping(value="/saveSysCacheConfig",method=RequestMethod.POST)
	@ResponseBody
	public Map<String,Object> saveSysCacheConfig(@RequestParam Map<String, Object> param) {
		Map map = new HashMap<>();
		try {
			final String type = "SYS_CACHE_CONFIG";
			
			// The list is built before anything is deleted, so a failure while converting leaves
			// the stored settings untouched.
			List<ConfigBean> list = vo2po(param);
			
			// Deleting the whole type first makes the save a full replacement: keys missing from
			// the form are dropped.
			configService.deleteConfigByType(type);
			configService.saveConfig(list);
			
			map.put("status", true);
			map.put("msg","ok");
			
			// 记录日志
			LogMessage logMessage = new LogMessage(
					I18nUtils.getSystemMessage("logmanagement.cache_tip2"),
					"2",
					"1",
					"logmanagement.funcmodule_sysmanage_syscache",
					0);
			// The log is written only after both the delete and the save have returned without
			// throwing.
			LogServiceFacade.noteSystemConfigLog(logMessage);
			
		} catch (Exception e) {
			e.printStackTrace();
			map.put("status", false); 
			map.put("msg",e.getMessage());
		} 
		
		return map;
	}
	
	/**
	 * test Description 测试缓存连接
	 * @return Map<String,String> 
	 */
	@RequestMapping(value="/test",method=RequestMethod.POST)
	@ResponseBody
	public Map<String,Object> test(@RequestParam Map<String, Object> param) {
		Map map = new HashMap<>();
		try {
			
			// Branch order matters: "ehcache" wins over any Redis fields; otherwise the deploy
			// mode picks cluster or single. The casts run outside the inner try blocks, so a
			// non-String value is caught by the outer catch.
			if("ehcache".equalsIgnoreCase((String)param.get("SYS_CACHE_SERVER"))) {
				//测试本地缓存的连接
				try{
					//先put测试用key value
					localSysCacheService.put("TEMPO_TEST", "test");
					//取值
					localSysCacheService.get("TEMPO_TEST");
					map.put("status", true);
					map.put("msg","ok");
				}catch(Exception e){
					LOGGER.error("sys cache local test connection fail: "+e.getMessage());
					map.put("status", false); 
					map.put("msg",e.getMessage());
				}
				
			}else if ("cluster".equalsIgnoreCase((String)param.get("SYS_CACHE_REDIS_DEPLOY"))) {
				// 测试redis连接--集群
				try{
					// getHosts runs inside this try, so a failure while building the host string
					// is logged and reported as a failed cluster test.
					RedisSysCacheConnectService.testClusterConnection(getHosts(param));
					map.put("status", true);
					map.put("msg","ok");
				}catch(Exception e){
					LOGGER.error("sys cache redis cluster test connection fail: "+e.getMessage());
					map.put("status", false); 
					map.put("msg",e.getMessage());
				}
			} else {// 测试redis连接--单机
				try{
					RedisSysCacheConnectService.testSigleConnection(getHosts(param));
					map.put("status", true);
					map.put("msg","ok");
				}catch(Exception e){
					LOGGER.error("sys cache redis stand-alone test connection fail: "+e.getMessage());
					map.put("status", false); 
					map.put("msg",e.getMessage());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			map.put("status", false); 
			map.put("msg",e.getMessage());
		} 
		
		return map;
	}

	/**
	 * getHosts Description 获取hosts 
	 * @return String 
	 */
	private String getHosts(Map<String, Object> param) {
		String serverCount = "";
		for (Map.Entry<String, Object> o : param.entrySet()) {
			// For a key SYS_CACHE_REDIS_IP_KEY_2, the text after the last underscore, "2", is the
			// server's suffix; suffixes follow the map's iteration order.
			if(o.getKey().startsWith("SYS_CACHE_REDIS_IP_KEY_")) {
				serverCount += o.getKey().substring(o.getKey().lastIndexOf("_")+1) + ",";
			}
		}
		// With no IP keys the string is empty, and split yields one empty element, which adds a
		// single comma that the final trim removes, leaving an empty host list.
		String[] server = serverCount.split(",");
		
		String hosts = "";

		for (String s : server) {
			if (StringUtils.isBlank(s)) {
				hosts += ",";
				continue;
			}
			
			String ip = (String) param.get("SYS_CACHE_REDIS_IP_KEY_"+s);
			String port = (String) param.get("SYS_CACHE_REDIS_PORT_KEY_"+s);
			String pass = (String) param.get("SYS_CACHE_REDIS_PASS_KEY_"+s);
			
			// The page sends the password Des-encrypted, and once decrypted it is either a real
			// password or a placeholder made by po2vo. A placeholder found in tempCache is
			// replaced by the cached value, decrypted back to what was read from the database.
			String inputPass = Des.strDec(pass, KEY1, KEY2, KEY3);
			String desPass = tempCache.get(inputPass);

			if(desPass != null ) {
				pass = Des.strDec(desPass, KEY1, KEY2, KEY3);
			}else {
				pass = inputPass;
			}
			
			// A server with no IP or port still adds an empty slot, so the comma count keeps one
			// place per suffix, e.g. "h1:6379,,h2:6379".
			if(StringUtils.isBlank(ip) || StringUtils.isBlank(port)) {
				hosts += ",";
				continue;
			}
			hosts += (StringUtils.isBlank(ip) ? "" : ip.trim());
			hosts += (StringUtils.isBlank(port) ? "" : ":" + port.trim());
			// An empty password adds nothing, giving ip:port instead of ip:port:password.
			hosts += (StringUtils.isBlank(pass) ? "" : ":" + pass.trim());
			
			hosts += ",";
		}
		
		// Drops the single trailing comma, e.g. "h1:6379," becomes "h1:6379".
		if(!("".equals(hosts.trim()))) {
			hosts = hosts.trim().substring(0,hosts.trim().length()-1);
		}
		
		return hosts;
	}
	
	/**
	 * vo2po Description 页面配置数据转换出db配置数据 
	 * @return List<ConfigBean> 
	 */
	private List<ConfigBean> vo2po(Map<String, Object> param){
		List<ConfigBean> list = new ArrayList<>();
		String serverCount = "";
		for (Map.Entry<String, Object> o : param.entrySet()) {
			ConfigBean bean = new ConfigBean();
			
			if(o.getKey().startsWith("SYS_CACHE_REDIS_IP_KEY_")) {
				serverCount += o.getKey().substring(o.getKey().lastIndexOf("_")+1) + ",";
			}
			
			
			// Per-server fields are not stored one by one; their suffix was collected above, and
			// they are merged into SYS_CACHE_REDIS_HOSTS_KEY below.
			if(o.getKey().startsWith("SYS_CACHE_REDIS_IP_KEY_") 
					|| o.getKey().startsWith("SYS_CACHE_REDIS_PASS_KEY_")
					||o.getKey().startsWith("SYS_CACHE_REDIS_PORT_KEY_")
					) {
				continue; // 忽略配置页面打平后的key
			}
			bean.setType("SYS_CACHE_CONFIG");
			bean.setKey(o.getKey());
			bean.setValue(o.getValue().toString());
			list.add(bean);
		}
		
		String[] server = serverCount.split(",");
		
		String hosts = "";

		// Uses the same host assembly as getHosts, except that each resolved password is encrypted
		// before it goes into the stored string.
		for (String s : server) {
			if (StringUtils.isBlank(s)) {
				hosts += ",";
				continue;
			}
			
			String ip = (String) param.get("SYS_CACHE_REDIS_IP_KEY_"+s);
			String port = (String) param.get("SYS_CACHE_REDIS_PORT_KEY_"+s);
			String pass = (String) param.get("SYS_CACHE_REDIS_PASS_KEY_"+s);
			
			String inputPass = Des.strDec(pass, KEY1, KEY2, KEY3);
			String desPass = tempCache.get(inputPass);
			
			if(desPass != null ) {
				pass = Des.strDec(desPass, KEY1, KEY2, KEY3);
			}else {
				pass = inputPass;
			}
			pass = TempoCipher.otherPwdEncrypt(pass); // 密码加密后保存
			
			if(StringUtils.isBlank(ip) || StringUtils.isBlank(port)) {
				hosts += ",";
				continue;
			}
			hosts += (StringUtils.isBlank(ip) ? "" : ip.trim());
			hosts += (StringUtils.isBlank(port) ? "" : ":" + port.trim());
			hosts += (StringUtils.isBlank(pass) ? "" : ":" + pass.trim());
			
			hosts += ",";
		}
		
		// With no IP fields, hosts is a single comma at this point, so the check passes and an
		// entry with an empty value is still saved.
		if(!("".equals(hosts.trim()))) {
			hosts = hosts.trim().substring(0,hosts.trim().length()-1);
			ConfigBean bean = new ConfigBean();
			bean.setType("SYS_CACHE_CONFIG");
			bean.setKey("SYS_CACHE_REDIS_HOSTS_KEY");// 保存打平后的序列化地址
			bean.setValue(hosts);
			list.add(bean);
		}
		
		return list;
	}
	
	/**
	 * po2vo Description db配置数据转换出页面配置数据 
	 * @return Map<String,String> 
	 */
	private Map<String,String> po2vo(Map<String, ConfigBean> param){
		Map<String,String> map = new HashMap<>();
		
		for (Map.Entry<String, ConfigBean> o : param.entrySet()) {
			String key = o.getKey();
			String val = o.getValue().getValue();
			
			// Only the stored host string is rewritten; every other entry reaches the page as
			// stored.
			if("SYS_CACHE_REDIS_HOSTS_KEY".equals(key) && val != null) {
				// 来自db的打平后的数据
				String newVal = "";
				
				String[] ips = val.split(",");
				
				for (int i=0;i<ips.length;i++) {
					String ip = ips[i];
					// Only entries with exactly three parts, ip:port:password, and a colon after
					// index 0 are masked; two-part ip:port entries pass through unchanged.
					if(ip.indexOf(":") >0 && ip.split(":").length == 3) {
						ip = ips[i].split(":")[0];
						String port = ips[i].split(":")[1];
						String pass = ips[i].split(":")[2];
						
						// The stored password is Des-encrypted before caching, and getHosts and
						// vo2po decrypt it again when the placeholder comes back.
						pass = Des.strEnc(pass, KEY1, KEY2, KEY3);
						// The placeholder is MIXPD plus the entry's position, e.g. the first
						// server gets suffix _0. A later load overwrites the same position in the
						// shared tempCache.
						String mix = MIXPD +"_"+ i;
						
						tempCache.put(MIXPD +"_"+ i, pass);
						
						newVal += ip+":"+port+":"+mix+",";
					}else {
						newVal += ips[i]+",";
					}
					
				}
				
				if(!("".equals(newVal.trim()))) {
					newVal = newVal.trim().substring(0,newVal.trim().length()-1);
				}

				val=newVal;
				
			}
			
			
			map.put(key, val);
		}
		
		return map;
	}
	
	/**
	 * isViewName Description 判断页面名称是否位于syscacheconfig/view目录下
	 * @return boolean
	 */
	private static boolean isViewName(String id) {
		// Accepts only a non-blank id with no "..", slash, backslash or colon, so the view path
		// stays a single name under the view folder.
		return StringUtils.isNotBlank(id)
				&& !id.contains("..")
				&& !id.contains("/")
				&& !id.contains("\\")
				&& !id.contains(":");
	}
	
	/**
	 * loadi18nPlugins Description 加载js插件的国际化key 
	 * @return Map<String,Object>
	 */
	private Map<String,Object> loadi18nPlugins(HttpServletRequest request) {
    	//加载国际化
    	String[] i18nPluginCodes = new String[]{"cache"};
		// Only the "cache" plugin's keys are loaded.
		Map<String,Object> i18ns = I18nUtils.listI18n(request,i18nPluginCodes);
    	return i18ns;
    }
	

}
