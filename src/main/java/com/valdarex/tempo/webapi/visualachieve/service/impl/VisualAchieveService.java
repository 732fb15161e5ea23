/*
 * Resolves a caller's user code to an active user and the top ancestor organization of their
 * department, then queries the DAO and reshapes the rows for the response. Both public methods run
 * the same lookup chain: org user, user info, status check, root organization. Any failed step
 * returns a map with success false and a message. On success they add keys to the caller's
 * parameter map for the DAO, then pass the rows through transData.
 */
package com.valdarex.tempo.webapi.visualachieve.service.impl;

import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.organization.model.Organization;
import com.valdarex.tempo.organization.model.UserInfo;
import com.valdarex.tempo.organization.org.service.IOrgService;
import com.valdarex.tempo.organization.orguser.service.IOrgUserService;
import com.valdarex.tempo.organization.user.service.IPFUserInfoService;
import com.valdarex.tempo.webapi.visualachieve.dao.IVisualAchieveDao;
import com.valdarex.tempo.webapi.visualachieve.service.IVisualAchieveService;
import com.thoughtworks.xstream.core.util.Base64Encoder;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VisualAchieveService implements IVisualAchieveService {

	
	@Autowired
	private IVisualAchieveDao visualAchieveDao;
	@Autowired
	private IOrgUserService orgUserService;
	@Autowired
	private IOrgService orgService;
	@Autowired
	private IPFUserInfoService userInfoService;
	
	@Override
	public Map<String, Object> list(Map<String, Object> param) {
		Map<String, Object> map = new HashMap<String, Object>();
		String userId = (String) param.get("userId");
		OrgUser orgUser = orgUserService.findByUserCode(userId);
		if (orgUser == null) {
			map.put("success", false);
			map.put("msg", "无法找到对应的人员");
			return map;
		}
		UserInfo userInfo = userInfoService.getUserByOrgUserId(orgUser.getId());
		if (userInfo == null) {
			map.put("success", false);
			map.put("msg", "无法找到对应的用户");
			return map;
		}
		// A null status counts the same as 0, so only a non-zero status lets the request continue.
		if (userInfo.getStatus()==null||userInfo.getStatus().intValue() == 0) {
			map.put("success", false);
			map.put("msg", "用户已被禁用");
			return map;
		}
		// With "farthest", the ancestor found scopes the query through its id as rootOrgId.
		Organization org = orgService.getParentOrgById(orgUser.getDeptId(), "farthest");

		// 获取到当前用户的登陆信息
		param.put("userName", userInfo.getUserName());
		param.put("rootOrgId", org.getId());
		List<Map<String, Object>> list = visualAchieveDao.page(param);
		List<Map<String, Object>> data = transData(list);
		map.put("success", true);
		map.put("data", data);
	
		return map;
	}
	
	@Override
    public Map<String, Object> listCollect(Map<String, Object> param) {
    	Map<String, Object> map = new HashMap<String, Object>();
		String userId =  (String) param.get("userId"); 
		OrgUser orgUser = orgUserService.findByUserCode(userId);
		if (orgUser == null) {
			map.put("success", false);
			map.put("msg", "无法找到对应的人员");
			return map;
		}
		UserInfo userInfo = userInfoService.getUserByOrgUserId(orgUser.getId());
		if (userInfo == null) {
			map.put("success", false);
			map.put("msg", "无法找到对应的用户");
			return map;
		}
		if (userInfo.getStatus()==null||userInfo.getStatus().intValue() == 0) {
			map.put("success", false);
			map.put("msg", "用户已被禁用");
			return map;
		}
		Organization org = orgService.getParentOrgById(orgUser.getDeptId(), "farthest");

		// 获取到当前用户的登陆信息
		param.put("userName", userInfo.getUserName());
		// Overwrites the incoming user code under "userId" with the org user's internal id, so the
		// DAO receives the id rather than the code.
		param.put("userId", orgUser.getId());
		param.put("rootOrgId", org.getId());
		List<Map<String, Object>> list = visualAchieveDao.pageCollect(param);
		List<Map<String, Object>> data = transData(list);
		map.put("success", true);
		map.put("data", data);
	
		return map;
    } 
	
	/**
	 * Maps upper-case column keys to camel-case response keys and keeps the input order. Null or
	 * empty input yields an empty list.
	 */
	private List<Map<String, Object>> transData(List<Map<String, Object>> list) {
		List<Map<String, Object>> data = new ArrayList<>();
		Map<String, Object> dataItem = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if (list != null && list.size() > 0) {
			// entries with an already seen URL are skipped
			Set<String> urls = new HashSet<String>();
			for (Map<String, Object> item : list) {
				dataItem = new HashMap<String, Object>();
				String id = (String) item.get("ID");
				String name = (String) item.get("NAME");
				String url = (String) item.get("URL");
				String author = (String) item.get("AUTHOR");
				byte[] imgArr = (byte[]) item.get("IMAGE");
				String createtime = null;
				Object target = item.get("CREATETIME");
				// The first row with a given URL wins. A null URL is tracked too, so only the
				// first row without a URL is kept.
				if(urls.contains(url)){
					continue;
				}
				// A non-Timestamp CREATETIME, such as a String, leaves publishDate null.
				if(target!=null&&target instanceof Timestamp){
					Timestamp time = (Timestamp) target;
					Date date = new Date(time.getTime());
				    createtime = sdf.format(date);
				}
				Object callCount = item.get("CALLCOUNT");
				// Parses the value's text form, so a numeric column value 12 becomes 12 and a
				// missing value becomes 0.
				int callCountValue = callCount == null ? 0 : Integer.parseInt(callCount.toString());
				// Image bytes are sent as a Base64 string. No bytes gives a null image.
				String image = imgArr != null ? new Base64Encoder().encode(imgArr) : null;
				dataItem.put("id", id);
				dataItem.put("name", name);
				dataItem.put("url", url);
				dataItem.put("image", image);
				dataItem.put("publishDate", createtime);
				dataItem.put("callCount", callCountValue);
				dataItem.put("author", author);
				
				urls.add(url);
				data.add(dataItem);
			}
		}
		return data;
	}
	
}
