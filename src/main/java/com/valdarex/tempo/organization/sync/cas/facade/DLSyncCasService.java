/*
 * Implements the CAS sync facade for users. The Shiro principal is URL-decoded and read as JSON,
 * and getUserJSON renames its fields into a one-element array keyed the way syncUsersProcess reads
 * it. syncUsersProcess then writes each entry to the organization user table and the login-user
 * table and links roles. Organization sync and getOrgJSON return null, and all lookups and writes
 * go through the injected sync service.
 */
package com.valdarex.tempo.organization.sync.cas.facade;

import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.organization.model.OrgUserRole;
import com.valdarex.tempo.organization.model.Organization;
import com.valdarex.tempo.organization.model.UserInfo;
import com.valdarex.tempo.organization.sync.cas.service.ISyncBaseService;
import com.valdarex.tempo.utils.IDGenerator;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * <p>ClassName:DLSyncCasService
 * <p>ClassDescribe : cas用户同步接口的实现
 */
@Service("tempo.cas.sync.dl.service")
public class DLSyncCasService implements ISyncCasFacade{

	
	@Autowired
	private ISyncBaseService syncBaseService;
	/**
	 * @see com.valdarex.tempo.organization.sync.cas.facade.ISyncCasFacade#getUserName()
	 */
	public Object getUserName() {
		// A principal longer than 20 characters is treated as URL-encoded JSON and replaced by its
		// iscUserSourceId. If decoding or parsing throws, the stack trace is printed and the raw
		// principal is returned.
		String userName = SecurityUtils.getSubject().getPrincipal().toString();
		if (userName!=null && userName.length()>20){
			try {
				String userInfo_utf8 = java.net.URLDecoder.decode(userName,"utf-8");
				JSONObject json = JSONObject.fromObject(userInfo_utf8);
				userName =stringValue(json, "iscUserSourceId");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return userName;
	}

	/**
	 * <p>MethodName:syncUsersProcess
	 * <p>Description:同步用户信息到各个表
	 * <p>Location:
	 * @param session
	 * @param params
	 * @return
	 * @see com.valdarex.tempo.organization.sync.cas.facade.ISyncCasFacade#syncUsersProcess(org.apache.shiro.session.Session, java.util.Map)
	 */
	public Map<String, Object> syncUsersProcess(Session session,
			Map<String, Object> params) {
		//Principal 封装的其实就是是登陆该系统的用户的json格式的用户信息
		//只有拿到该信息才能进行接下来的系统登陆
		String userInfos = getUserJSON(session);
		JSONArray jsonarry =null;
		// A string that does not parse as a JSON array leaves jsonarry null, and the method
		// returns without writing anything.
		try {
			
			//对用户信息的合法性进行校验
			jsonarry  = JSONArray.fromObject(userInfos);
		} catch (Exception e) {}
		if(jsonarry ==null){return null;}
		//取出jsonArray中的第一个并将其转换为JSONObject用以提取其中的用户编码
		JSONObject json = (JSONObject) jsonarry.get(0);
		// The first entry's userCode decides the whole run: if the organization user table already
		// holds that code, no entry is synced.
		String code = json.getString("userCode").toString();//以用户编码为同步条件
		//判断组织表中是否有和该用户编码相同的数据
		if(syncBaseService.isOrgUserCodeExists(code, null)){
			return null;
		}else{
			//将用户信息的json对象转换为JSONArray 并将其中的用户信息转换为集合
			JSONArray jsonArr = JSONArray.fromObject(userInfos);
			Collection<Map> col = JSONArray.toCollection(jsonArr,Map.class);
			Boolean flag = false;
			if(!jsonArr.isEmpty()){
				for(Map vpMap : col){
					//取出用户的各项基本数据 用于封装到org_user表中的user实体
					String userId = vpMap.get("userId")!=null?vpMap.get("userId").toString():"";
					// A missing key is read as an empty string; orgId also fetches the
					// organization whose department code is copied when one is found.
					String userCode = vpMap.get("userCode")!=null?vpMap.get("userCode").toString():"";
					String userName = vpMap.get("userName")!=null?vpMap.get("userName").toString():"";
					String password = vpMap.get("passWord")!=null?vpMap.get("passWord").toString():"";
					String orgId = vpMap.get("orgId")!=null?vpMap.get("orgId").toString():"";
					OrgUser orguser = new OrgUser();
					orguser.setId(userId);
					orguser.setCode(userCode);//编码
					orguser.setName(userName);//名称
					orguser.setUserName(userCode);//用户登陆名
					orguser.setPassword(password);
					orguser.setDeptId(orgId);//设置部门主键
					Organization org = syncBaseService.getOrgById(orgId);
					if(org!=null){
						orguser.setDeptCode(org.getDeptCode());//部门编码
					}
					// A row with this id is updated. Otherwise a new row is inserted only when
					// both code and name are non-empty, so an entry lacking either is skipped here
					// but still reaches the login-user step.
					if(orguser != null && orguser.getCode() != null && syncBaseService.getOrgUserById(orguser.getId()) != null){
						syncBaseService.updateOrgUser(orguser);
					}else {
						if(orguser != null && orguser.getCode() != null && !"".equals(orguser.getCode())){
							if(orguser != null && orguser.getName() != null && !"".equals(orguser.getName())){
								syncBaseService.insertOrgUser(orguser);
							}
						}
					}
					
					/*用权限相关表的用户实体进行数据的封装*/
					UserInfo userInfo=new UserInfo();
					userInfo.setUserId(userId);
					userInfo.setCreatetime(new Date());
					userInfo.setUserCode(userCode);
					userInfo.setName(userName);
					userInfo.setUserName(userCode);
					userInfo.setPassword(password);
					if(org != null){
						userInfo.setDeptCode(org.getDeptCode());//部门编号
					}
					userInfo.setDeptId(orgId);//部门主键
					userInfo.setStatus(new BigDecimal("1"));//用户的状态
					//以编码为依据判断在权限表中是否有同一编码的用户
					if(userInfo.getUserCode() != null && !syncBaseService.isExistUserLoginId(userInfo.getUserCode())){
						//如果编码不同 且 名称不为空 就将UserInfo(用户信息)的数据保存到数据库
						flag = false;
						// Reached only when no login user with this code exists. flag is reset for
						// each entry, so an empty name leaves it false, skips role linking and
						// ends the run.
						if(userInfo.getName() != null && !"".equals(userInfo.getName())){
							 flag = syncBaseService.insertUser(userInfo);
						}
						// The && short-circuits, so the role is linked only after a successful
						// insert. The second role is added only when getSysManager() is non-empty
						// and equals this user's login name, which is the user code.
						flag = flag && assignedRole(orguser,"SYS_SJRY");//划定角色
						if(flag && !"".equals(syncBaseService.getSysManager()) && syncBaseService.getSysManager().equals(orguser.getUserName())){
							flag =assignedRole(orguser,"XTGLY");//划定角色
						}
						// A failed insert or role link returns at once and leaves later entries
						// unsynced; every other path also ends by returning null.
						if(!flag){
							return null;
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * <p>MethodName:assignedRole
	 * <p>Description:保存角色和用户关联表
	 * <p>Location:
	 * @param orguser
	 * @param roleCode
	 * @return
	 */
	private Boolean assignedRole(OrgUser orguser,String roleCode){
		// Needs at least one role row for the code: the ID of the first row is used, and an empty
		// result makes get(0) throw. Success means the insert of the new link, with a fresh UUID
		// and the user's department, returned non-null.
		List orles = syncBaseService.queryRoleByCode(roleCode);
		String roleId = ((Map) orles.get(0)).get("ID").toString();
		OrgUserRole our = new OrgUserRole();
		our.setUserId(orguser.getId());
		our.setRoleId(roleId);
		our.setId(IDGenerator.getUUID());
		our.setDeptId(orguser.getDeptId());
		our = syncBaseService.insertOrgUserRole(our);
		if(our == null){
			return false;
		}else{
			return true;
		}
	}
	/**
	 * 组织信息未实现
	 */
	public Map<String, Object> syncOrgProcess(Session session,
			Map<String, Object> params) {
		return null;
	}
	/**
	 * <p>MethodName:getUserJSON
	 * <p>Description:动态生成用户信息json供下一步保存使用
	 * <p>Location:
	 * @param session
	 * @return
	 * @see com.valdarex.tempo.organization.sync.cas.facade.ISyncCasFacade#getUserJSON(org.apache.shiro.session.Session)
	 */
	public String getUserJSON(Session session) {
		// If decoding or JSON parsing fails, the string is returned as it stands. It is already
		// decoded when only parsing failed, and syncUsersProcess can still try it as a JSON array.
		String userInfo = SecurityUtils.getSubject().getPrincipal().toString();
		//对userInfo进行合法性验证 先判断能否转码 在判断能否转化为json格式的User对象 
		//通过try catch进行校验 不能抛出异常
		JSONObject json = null;
		try {
			userInfo = java.net.URLDecoder.decode(userInfo,"utf-8");
			JSONObject jsonObject = JSONObject.fromObject(userInfo);
			json = jsonObject;
		} catch (Exception e) {
		}
		if(json == null){
			return userInfo;
		}else{
			// For example, {"iscUserId":"u1","iscUserSourceId":"c1"} becomes
			// [{"userId":"u1","userCode":"c1","passWord":"","userName":"","orgId":""}].
			Map<String,String> map = new HashMap<String,String>();
			map.put("userId", stringValue(json, "iscUserId"));
			map.put("userCode", stringValue(json, "iscUserSourceId"));
			map.put("passWord", stringValue(json, "passWord"));
			map.put("userName", stringValue(json, "iscAdCode"));
			map.put("orgId", stringValue(json, "baseOrgId"));
			List<Map<String,String>> list = new ArrayList<Map<String,String>>();
			list.add(map);
			JSONArray jsonArry = JSONArray.fromObject(list);
			userInfo = jsonArry.toString();
		}
		return userInfo;
	}

	/**
	 * Absent keys and JSON null become an empty string, and anything else becomes its
	 * String.valueOf text, so a numeric 5 becomes "5".
	 */
	private static String stringValue(JSONObject json, String key) {
		Object value = json.get(key);
		return (value == null || value instanceof JSONNull) ? "" : String.valueOf(value);
	}
	/**
	 * 组织信息未实现
	 */
	public String getOrgJSON(Session session) {
		return null;
	}

}
