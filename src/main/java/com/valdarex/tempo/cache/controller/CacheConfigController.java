/*
 * Serves the cache settings page and its POST endpoints under cacheconfig for loading, saving,
 * clearing and testing the cache. On save, vo2po keeps ordinary fields as CACHE_CONFIG rows and
 * folds the per-server Redis IP, port and password fields into one comma-separated
 * CACHE_REDIS_HOSTS_KEY value. po2vo reverses this for display. Passwords sent to the browser are
 * replaced by mix keys, and the DES-encrypted password is held in the static tempCache map.
 * getHosts and vo2po resolve an incoming mix key only if loadCacheConfig has filled tempCache
 * first. Each JSON endpoint returns status and msg, and turns exceptions into status false.
 */
package com.valdarex.tempo.cache.controller;

import com.valdarex.tempo.cache.service.CacheServiceFacade;
import com.valdarex.tempo.cache.service.ICacheService;
import com.valdarex.tempo.cache.service.impl.RedisCacheConnectService;
import com.valdarex.tempo.jpa.log.util.LogMessage;
import com.valdarex.tempo.jpa.log.util.LogServiceFacade;
import com.valdarex.tempo.parameters.model.ConfigBean;
import com.valdarex.tempo.parameters.service.IConfigManagerService;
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
 * The cache configuration management service provides calls related to cache configuration management.
 */
@Controller
@RequestMapping("cacheconfig")
public class CacheConfigController {

	public static final Logger LOGGER = Logger.getLogger(CacheConfigController.class);

    //Redis passwords are DES-encrypted between the web side and the server. Passwords sent to the web side
    //are replaced by a mix key; the DES-encrypted password is kept in memory under that key.
    private static final String KEY1 = "a1";
    private static final String KEY2 = "B1";
    private static final String KEY3 = "C1";
    private static final String MIXPD = "c385_e_e_4b5b86f873";
    /**
     * Static and synchronized because all requests share it. Entries are keyed by mix key and are
     * put only by po2vo. Nothing here removes them, and a later load with the same entry index
     * overwrites the earlier value.
     */
    private static Map<String, String> tempCache = Collections.synchronizedMap(new HashMap<String, String>());
    @Autowired
    private IConfigManagerService configService;
    @Autowired
    private ICacheService localCacheService;

    /**
     * An id of "index" selects the /cacheconfig/index view. Any other id, e.g. "edit", selects
     * /cacheconfig/view/edit. The model always gets the request and the cache i18n entries as a
     * JSON string.
     */
    @RequestMapping(value = "/view/{id}")
    public ModelAndView index(@PathVariable String id, HttpServletRequest request) {
        ModelAndView m = new ModelAndView();
        String url = "/cacheconfig/index";
        if (!"index".equals(id)) {
            url = "/cacheconfig/view/" + id;
        }
        m.addObject("request", request);
        m.setViewName(url);
        Map<String, Object> i18ns = loadi18nPlugins(request);
        m.addObject("i18ndict", JSONObject.fromObject(i18ns).toString());
        return m;
    }

    /**
     *	Load configuration items for the cache.
     */
	@RequestMapping(value = "/loadCacheConfig", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, String> loadCacheConfig() {
		String type = "CACHE_CONFIG";
        // listConfig returns beans keyed by config key. po2vo masks the Redis passwords before
        // they reach the browser.
        Map<String, ConfigBean> map = this.configService.listConfig(type);
        return po2vo(map);
    }

    /**
     * Save configuration items for the cache.
     * @param param
     * @return
     */
    @RequestMapping(value = "/saveCacheConfig", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> saveCacheConfig(@RequestParam Map<String, Object> param) {
        Map map = new HashMap<String, String>();
        try {
        	String type = "CACHE_CONFIG";
    		// The cache is cleared before the new settings are written, so entries built under the
    		// old settings are dropped. If clearing throws, nothing is deleted or saved.
    		if(CacheServiceFacade.isCacheEnabled()){
    			CacheServiceFacade.clear();
    		}
			// vo2po runs before the delete, so a conversion failure leaves the stored settings
			// untouched.
			List<ConfigBean> list = vo2po(param);
        	// Deleting the whole type and then saving the list replaces every CACHE_CONFIG row,
        	// including keys the form did not send.
        	configService.deleteConfigByType(type);
        	configService.saveConfig(list);
            map.put("status", true);
            map.put("msg", "ok");
            // The audit log entry is written only after the save succeeds.
            LogServiceFacade.noteSystemConfigLog(new LogMessage("修改数据缓存成功","2", "1", "logmanagement.funcmodule_sysmanage_datacache", 0));
        } catch (Exception e) {
            e.printStackTrace();
            map.put("status", false);
            map.put("msg", e.getMessage());
        }
        return map;
    }

    /**
     * Clear cache.
     * @return
     */
    @RequestMapping(value = "/clearCache", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> clearCache() {
        Map map = new HashMap<String, String>();
        try {
    		// When caching is disabled nothing is cleared, but the response is still status true.
    		if(CacheServiceFacade.isCacheEnabled()){
    			CacheServiceFacade.clear();
    		}
            map.put("status", true);
            map.put("msg", "ok");
        } catch (Exception e) {
            e.printStackTrace();
            map.put("status", false);
            map.put("msg", e.getMessage());
        }
        return map;
    }

    /**
     *    Test the local cache or redis connection.
     * @return
     */
    @RequestMapping(value = "/test", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> test(@RequestParam Map<String, Object> param) {
        Map map = new HashMap<String, String>();
        try {
        	// The branch is chosen in this order. CACHE_SERVER "ehcache" (case-insensitive) tests
        	// the local cache. Otherwise CACHE_REDIS_DEPLOY "cluster" tests a Redis cluster.
        	// Anything else tests a single Redis server.
        	if("ehcache".equalsIgnoreCase((String) param.get("CACHE_SERVER"))){
	        	try {
					// The test passes if the put and get do not throw; the value read back is not
					// compared.
					localCacheService.put("TEMPO_TEST", "test");
					localCacheService.get("TEMPO_TEST");
		            map.put("status", true);
		            map.put("msg", "ok");
				} catch (Exception e) {
					LOGGER.error("data cache local test connection fail: " + e.getMessage());
		            map.put("status", false);
		            map.put("msg", e.getMessage());
				}
        	}else if("cluster".equalsIgnoreCase((String) param.get("CACHE_REDIS_DEPLOY"))){
        		try {
					RedisCacheConnectService.testClusterConnection(this.getHosts(param));
		            map.put("status", true);
		            map.put("msg", "ok");
				} catch (Exception e) {
					LOGGER.error("data cache redis cluster test connection fail: " + e.getMessage());
		            map.put("status", false);
		            map.put("msg", e.getMessage());
				}
        	}else{
        		try {
					RedisCacheConnectService.testSigleConnection(this.getHosts(param));
		            map.put("status", true);
		            map.put("msg", "ok");
				} catch (Exception e) {
					LOGGER.error("data cache redis stand-alone test connection fail: " + e.getMessage());
		            map.put("status", false);
		            map.put("msg", e.getMessage());
				}
        	}
        } catch (Exception e) {
            e.printStackTrace();
            map.put("status", false);
            map.put("msg", e.getMessage());
        }
        return map;
    }

    //Get the host configuration item for redis.
    private String getHosts(Map<String, Object> param) {
    	// Server suffixes come from keys such as CACHE_REDIS_IP_KEY_2, using the text after the
    	// last underscore ("2"). Each server becomes ip:port:password, and the servers are joined
    	// by commas in the request map's iteration order.
    	String serverCount = "";
    	for (Map.Entry<String, Object> entry : param.entrySet()) {
			if(entry.getKey().startsWith("CACHE_REDIS_IP_KEY_"))
			serverCount += entry.getKey().substring(entry.getKey().lastIndexOf("_") + 1) + ",";
		}
    	String[] server = serverCount.split(",");
        String hosts = "";
    	for(String s:server){
    		if(!StringUtils.isBlank(s)){
		        String ip = (String) param.get("CACHE_REDIS_IP_KEY_" + s);
		        String port = (String) param.get("CACHE_REDIS_PORT_KEY_" + s);
		        String pass = (String) param.get("CACHE_REDIS_PASS_KEY_" + s);
	            // The incoming password is first DES-decrypted. If the result is a mix key in
	            // tempCache, the stored DES value is decrypted to get the real password. Otherwise
	            // the decrypted input is used as the password.
	            String inputPass = Des.strDec(pass, KEY1, KEY2, KEY3);
	            String desPass = tempCache.get(inputPass);
	            if (desPass != null) {
	            	pass = Des.strDec(desPass, KEY1, KEY2, KEY3);
	            } else {
	            	pass = inputPass;
	            }
		        // A server without an IP or port adds nothing. The comma below is still appended
		        // for it, so the result can contain an empty entry.
		        if(!StringUtils.isBlank(ip) && !StringUtils.isBlank(port)){
			        hosts += !StringUtils.isBlank(ip)?ip.trim():"";
			        hosts += !StringUtils.isBlank(port)?":" + port.trim():"";
			        hosts += !StringUtils.isBlank(pass)?":" + pass.trim():"";
		        }
    		}
	        hosts += ",";
    	}
        // Drops the final comma, e.g. "h1:6379,h2:6380:pw," becomes "h1:6379,h2:6380:pw". With no
        // servers, "".split gives one blank element, so hosts is "," and the method returns "".
        if(!"".equals(hosts.trim())){
        	hosts = hosts.trim().substring(0, hosts.trim().length() - 1);
        }
        return hosts;
	}

    /**
     * Makes one CACHE_CONFIG bean per request field, using the value's toString. The exception is
     * the per-server IP, port and password fields, which are combined into one
     * CACHE_REDIS_HOSTS_KEY bean in the same form as getHosts. Here the passwords are also
     * re-encrypted with TempoCipher for storage.
     */
    private List<ConfigBean> vo2po(Map<String, Object> param) {
		List<ConfigBean> list = new ArrayList<ConfigBean>();
		String serverCount = "";
    	for (Map.Entry<String, Object> entry : param.entrySet()) {
    		// A bean is created for every entry but is added only for non-server keys.
    		ConfigBean bean = new ConfigBean();
			if(entry.getKey().startsWith("CACHE_REDIS_IP_KEY_")){
				serverCount += entry.getKey().substring(entry.getKey().lastIndexOf("_") + 1) + ",";
			}
			if(!entry.getKey().startsWith("CACHE_REDIS_IP_KEY_")
			   && !entry.getKey().startsWith("CACHE_REDIS_PASS_KEY_") 
			   && !entry.getKey().startsWith("CACHE_REDIS_PORT_KEY_")){
				bean.setType("CACHE_CONFIG");
				bean.setKey(entry.getKey());
				bean.setValue(entry.getValue().toString());
				list.add(bean);
			}
		}
    	String[] server = serverCount.split(",");
    	String hosts = "";
    	for(String s:server){
    		if(!StringUtils.isBlank(s)){
    	        String ip = (String) param.get("CACHE_REDIS_IP_KEY_" + s);
    	        String port = (String) param.get("CACHE_REDIS_PORT_KEY_" + s);
    	        String pass = (String) param.get("CACHE_REDIS_PASS_KEY_" + s);
    	        // Decrypt the password sent from the web side.
    	        String inputPass = Des.strDec(pass, KEY1, KEY2, KEY3);
	            String desPass = tempCache.get(inputPass);
	            if (desPass != null) {
	            	pass = Des.strDec(desPass, KEY1, KEY2, KEY3);
	            } else {
	            	pass = inputPass;
	            }
    	        //Encrypt for storage
    	        pass = TempoCipher.otherPwdEncrypt(pass);
		        if(!StringUtils.isBlank(ip) && !StringUtils.isBlank(port)){
			        hosts += !StringUtils.isBlank(ip)?ip.trim():"";
			        hosts += !StringUtils.isBlank(port)?":" + port.trim():"";
			        hosts += !StringUtils.isBlank(pass)?":" + pass.trim():"";
		        }
    		}
	        hosts += ",";
    	}
    	// With no IP fields, hosts is "," at this point. It trims to "", and a
    	// CACHE_REDIS_HOSTS_KEY row with an empty value is still added.
    	if(!"".equals(hosts.trim())){
    		hosts = hosts.trim().substring(0, hosts.trim().length() - 1);
    		ConfigBean bean = new ConfigBean();
    		bean.setType("CACHE_CONFIG");
    		bean.setKey("CACHE_REDIS_HOSTS_KEY");
    		bean.setValue(hosts);
    		list.add(bean);
    	}
		return list;
	}

    /**
     * For CACHE_REDIS_HOSTS_KEY, each comma-separated entry with exactly three colon-separated
     * parts has its password DES-encrypted and stored in tempCache under a mix key. The mix key
     * then replaces the password in the returned value. Entries of other shapes, such as
     * "host:6379", pass through unchanged, and every other key keeps its raw value.
     */
    private Map<String, String> po2vo(Map<String, ConfigBean> param) {
		Map<String, String> map = new HashMap<String, String>();
		for (Map.Entry<String, ConfigBean> entry : param.entrySet()) {
			String key = entry.getKey();
			String val = entry.getValue().getValue();
			// For redis hosts, the password is DES-encrypted and replaced by a mix key
			if("CACHE_REDIS_HOSTS_KEY".equals(key) && val != null){
				String newVal = "";
				String[] ips = val.split(",");
				for(int i = 0;i < ips.length;i++){
					// indexOf > 0 rejects entries that start with a colon. The split must give
					// exactly ip, port and password.
					if(ips[i].indexOf(":")>0 && ips[i].split(":").length == 3){
					 	String ip = ips[i].split(":")[0];
					 	String port = ips[i].split(":")[1];
	        	        String pass = ips[i].split(":")[2];
	        	        String desPass = Des.strEnc(pass, KEY1, KEY2, KEY3);
	        	        // Keep the encrypted password in memory under the mix key
		        		String mix = MIXPD + "_" +i;
		            	tempCache.put(MIXPD + "_" +i, desPass); 
	        	        newVal += ip + ":" + port + ":" + (mix) + ",";
					}else{
						newVal += ips[i] + ",";
					}
				}
				// Removes the trailing comma added after the last entry.
				if(!"".equals(newVal.trim())){
					newVal = newVal.trim().substring(0, newVal.trim().length() - 1);
				}
				val = newVal;
			}
			map.put(key, val);
		}
		return map;
	}

	private Map<String, Object> loadi18nPlugins(HttpServletRequest request) {
        // Only the "cache" i18n bundle is loaded for the page.
        String[] ip = { "cache", };
        Map<String, Object> i18ns = I18nUtils.listI18n(request, ip);
        return i18ns;
    }
}
