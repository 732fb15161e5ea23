/*
 * Parses an XML payload of employee records and creates or updates, for each record, an
 * organization user and its login account. It reads field paths and code values from sync
 * configuration through SyncUtils.getMappings. It first resolves a root organization from the
 * whole document, then looks up each record's department under that root. A record that fails
 * validation or a lookup is written to the error log and skipped, and the loop goes on to the next
 * record. New users get roles from addDefaultRoleInfo, while existing users are merged with the
 * incoming fields through buildOrgUser before the update.
 */
package com.valdarex.tempo.organization.sync.empsync.service;

import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.organization.model.OrgUserRole;
import com.valdarex.tempo.organization.model.Organization;
import com.valdarex.tempo.organization.model.UserInfo;
import com.valdarex.tempo.organization.org.service.IOrgService;
import com.valdarex.tempo.organization.orguser.service.IOrgUserService;
import com.valdarex.tempo.organization.role.service.IOrgUserRoleService;
import com.valdarex.tempo.organization.sync.empsync.IEmpSyncService;
import com.valdarex.tempo.organization.sync.syncconfig.model.SyncConfigInfo;
import com.valdarex.tempo.organization.sync.syncconfig.service.ISyncConfigErrorLogService;
import com.valdarex.tempo.organization.sync.syncconfig.service.ISyncConfigService;
import com.valdarex.tempo.organization.sync.util.SyncUtils;
import com.valdarex.tempo.organization.user.service.IPFUserInfoService;
import com.valdarex.tempo.utils.IDGenerator;
import com.valdarex.tempo.utils.TempoCipher;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EmpSyncService implements IEmpSyncService {

	private static final Logger LOG = Logger.getLogger(EmpSyncService.class);
	@Autowired
	private ISyncConfigService syncConfigService;

	@Autowired
	private ISyncConfigErrorLogService syncConfigErrorLogService;
	
	@Autowired
	private IOrgService orgService;

	@Autowired
	private IOrgUserService orgUserService;

	@Autowired
	private IPFUserInfoService userInfoService;

	@Autowired
	private IOrgUserRoleService orgUserRoleService;

	/**
	 * Returns "1" whenever the loop finishes, even if every record was skipped, so per-record
	 * failures show up only in the error log; other returned strings are failure messages.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public String sync(String empInfo) {
		
		//用户信息为空
		if(empInfo==null||"".equals(empInfo)){
			// Empty input is rejected before any configuration is loaded; the message is both
			// logged and returned.
			String msg = "用户同步：同步失败，用户信息为空";
			syncConfigErrorLogService.createErrorLog(msg,"2");
			return msg;
		}
		// Config rows of type "2" are turned into two maps: codepathmapping gives the path of each
		// field inside a record, plus the source codes for sex and status, and codevaluemapping
		// gives the values those codes are stored as.
		List<SyncConfigInfo> syncConfigInfos = syncConfigService.listByType("2");

		// 获取映射关系
		Map<String, Map<String, String>> mappings = SyncUtils.getMappings(syncConfigInfos);
		Map<String, String> codePathMapping = mappings.get("codepathmapping");
		Map<String, String> codeValueMapping = mappings.get("codevaluemapping");

		// Any exception from parsing, lookup or persistence ends the whole loop, so the records
		// after the failing one are not processed.
		try {
			// 禁止解析外部实体
			SAXReader reader = new SAXReader();
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// The features are set before read so they apply to this parse.
			Document doc = reader.read(new StringReader(empInfo));
			
			// Each direct child of the root element is treated as one employee record, except the
			// element named ROOTORGCODE, which the loop skips.
			List<Element> elements = doc.getRootElement().elements();
			List<Organization> rootOrgs = orgService.getRootOrgs();
			Organization rootOrg = SyncUtils.getRootOrg(doc,codePathMapping,rootOrgs);
			// Without a root organization no department can be resolved, so the whole payload is
			// rejected.
			if(rootOrg==null){
				String msg = "用户同步：同步失败，所属根组织不存在";
				syncConfigErrorLogService.createErrorLog(msg,"2");
				return msg;
			}
			OrgUser newOrgUser = null;
			UserInfo newUserInfo = null;
		
			for (Element ele : elements) {
				if(ele.getName().equals("ROOTORGCODE")){
					continue;
				}
				// Every field is read with the path configured for it; a field whose path yields
				// nothing comes back as null.
				String empName = SyncUtils.getValue(null,ele, codePathMapping.get("user_name")); // 获取人员名称
				String empCode = SyncUtils.getValue(null,ele, codePathMapping.get("user_code")); // 获取人员编码
				String empDeptCode = SyncUtils.getValue(null,ele, codePathMapping.get("user_deptcode")); // 获取人员deptcode
				
				String empLoginName =  SyncUtils.getValue(null,ele, codePathMapping.get("user_loginname")); //获取用户名，如果用户名为空，默认采用人员code
				// The login name falls back to the employee code, e.g. code E001 with no login
				// name gives the login E001.
				empLoginName = empLoginName==null?empCode:empLoginName;
				
				String password = SyncUtils.getValue(null,ele, codePathMapping.get("user_password")); //用户密码
				// Recorded before the default is applied, so the update path overwrites a stored
				// password only when the payload carried one; the default is used only for new
				// accounts.
				boolean hasPassword = password!=null;
				// no password given: the initial one, the setting tempo_security_initPassword, else 123456
				password = password==null?StringUtils.defaultIfBlank(LoadProperties.getPro("tempo_security_initPassword"), "123456"):password;
				
				String email = SyncUtils.getValue(null,ele, codePathMapping.get("user_mail")); //邮箱
				String ip = SyncUtils.getValue(null,ele, codePathMapping.get("user_ip")); //ip地址
				String mac = SyncUtils.getValue(null,ele, codePathMapping.get("user_mac")); //mac地址
				String phone = SyncUtils.getValue(null,ele, codePathMapping.get("user_phone")); //手机号
				String tel = SyncUtils.getValue(null,ele, codePathMapping.get("user_tel")); //电话
				String weixin = SyncUtils.getValue(null,ele, codePathMapping.get("user_weixin")); //微信
				String empSort = SyncUtils.getValue(null,ele, codePathMapping.get("user_sort")); //排序
				// An empty sort value becomes "0" so getBigDecimalValue always gets a number to
				// convert.
				empSort = SyncUtils.isEmptyObject(empSort)?"0":empSort;
				String sex = SyncUtils.getValue(null,ele, codePathMapping.get("user_sex")); //性别
				// The incoming sex is matched against the source codes held in codePathMapping:
				// the user_sex_0 code becomes "2", the user_sex_1 code becomes the configured
				// user_sex_1 value, and any other value passes through as is.
				if (!SyncUtils.isEmptyObject(sex)) {
					if(sex.equals(codePathMapping.get("user_sex_0"))) {
						sex = "2";
					} else if(sex.equals(codePathMapping.get("user_sex_1"))) {
						sex = codeValueMapping.get("user_sex_1");
					}
				}
				sex = SyncUtils.isEmptyObject(sex)? "0":sex;
				
				String status =  SyncUtils.getValue(null,ele, codePathMapping.get("user_status")); //用户状态
				// Status uses the same scheme, but both codes are translated through
				// codeValueMapping; an unmatched value passes through, and an empty one becomes
				// "1".
				if(status!=null){
					if(status.equals(codePathMapping.get("user_status_0"))){
						status = codeValueMapping.get("user_status_0");
					}else if(status.equals(codePathMapping.get("user_status_1"))){
						status = codeValueMapping.get("user_status_1");
					}
				}
				status =  SyncUtils.isEmptyObject(status)?"1":status;
				
				// Validation comes after all fields are read; a record missing its name, code or
				// department code is logged and skipped.
				if (SyncUtils.isEmptyObject(empName) || SyncUtils.isEmptyObject(empCode)|| SyncUtils.isEmptyObject(empDeptCode) ) {
					String msg = "用户同步：用户信息不完整,人员名称、人员编码、所属组织编码等不能为空";
					syncConfigErrorLogService.createErrorLog(msg,"2");
					continue;
				}
				
				// The department search is limited to the root organization's level code, so the
				// same code under another root is not matched; the first match becomes the user's
				// department.
				List<Organization> targetOrgs = orgService.getByCodeAndDlc(empDeptCode, rootOrg.getdLevelCode());
				if(targetOrgs==null||targetOrgs.size()<=0){
					String msg = "用户同步：人员["+empName+"]所属组织编码["+empDeptCode+"]不存在";
					syncConfigErrorLogService.createErrorLog(msg,"2");
					continue;
					
				}
				// Finding an existing user by employee code decides between the insert and the
				// update branch.
				OrgUser targetOrgUser = orgUserService.findByUserCode(empCode);
				// A new object with a fresh UUID is built for both branches; on update only its
				// field values are copied onto the stored user.
				newOrgUser = new OrgUser();
				newOrgUser.setId(IDGenerator.getUUID());
				newOrgUser.setName(empName);
				newOrgUser.setCode(empCode);
				newOrgUser.setDeptId(targetOrgs.get(0).getId());
				newOrgUser.setHandPhoneNo(phone);
				newOrgUser.setWeixinNo(weixin);
				newOrgUser.setFamilyPhone(tel);
				newOrgUser.setEmail(email);
				newOrgUser.setSex(SyncUtils.getBigDecimalValue(sex));
				newOrgUser.setSortNo(SyncUtils.getBigDecimalValue(empSort));
				newOrgUser.setSystemUser(new BigDecimal(1));
				
				// For a new person, the login name must not belong to any existing account.
				if(targetOrgUser==null){
					//判断用户名是否存在
					List<UserInfo> targetUserInfo = userInfoService.getUserByLoginId(empLoginName);
					if(targetUserInfo!=null&&targetUserInfo.size()>0){
						String msg = "用户同步：用户名["+empLoginName+"]已被其他人员使用";
						syncConfigErrorLogService.createErrorLog(msg,"2");
						continue;
					}
					
					// Only a non-null insert result leads to creating the login account and
					// assigning roles.
					Object resultObj  =  orgUserService.insertOrgUser(newOrgUser);
					if(resultObj!=null){
						newUserInfo = new UserInfo();
						newUserInfo.setId(IDGenerator.getUUID());
						newUserInfo.setCreatetime(new Date());
						newUserInfo.setIpAddress(ip);
						newUserInfo.setMacAddress(mac);
						newUserInfo.setStatus(new BigDecimal("1"));
						newUserInfo.setUserId(newOrgUser.getId());
						newUserInfo.setUserName(empLoginName);
						// insertUser encodes the password
						newUserInfo.setPassword(password);
						newUserInfo.setStatus(SyncUtils.getBigDecimalValue(status));
						userInfoService.insertUser(newUserInfo);
						// Roles are assigned only to newly inserted users; the update branch
						// leaves roles unchanged.
						addDefaultRoleInfo(newOrgUser,codePathMapping,ele);
						
					}else {
						String msg = "用户同步：["+newOrgUser.getName()+"]新增失败";
						syncConfigErrorLogService.createErrorLog(msg,"2");
						continue;
					}
					
				}else{
					//判断用户名是否已被其他人员使用
					boolean nameTaken = false;
					// The name counts as taken only if some account with it belongs to a different
					// user id, so a person may keep their own login name.
					List<UserInfo> sameNameUsers = userInfoService.getUserByLoginId(empLoginName);
					if(sameNameUsers!=null){
						for(UserInfo sameNameUser : sameNameUsers){
							if(!targetOrgUser.getId().equals(sameNameUser.getUserId())){
								nameTaken = true;
							}
						}
					}
					if(nameTaken){
						String msg = "用户同步：用户名["+empLoginName+"]已被其他人员使用";
						syncConfigErrorLogService.createErrorLog(msg,"2");
						continue;
					}
					// The stored entity keeps its id, code and system-user flag, and only the
					// fields copied by buildOrgUser change.
					targetOrgUser =buildOrgUser(targetOrgUser,newOrgUser);
					Object targetObj =  orgUserService.updateOrgUser(targetOrgUser);
					if(targetObj!=null){
						//更新用户信息
						UserInfo targetUserInfo= userInfoService.getUserByOrgUserId(targetOrgUser.getId());
						// An existing account is updated in place; otherwise a new account is
						// created for the existing user.
						if(targetUserInfo!=null){
							//存在原先的用户信息，直接做更新操作
							targetUserInfo.setUserName(empLoginName);
							targetUserInfo.setIpAddress(ip);
							targetUserInfo.setMacAddress(mac);
							targetUserInfo.setStatus(SyncUtils.getBigDecimalValue(status));
							if(hasPassword){
								// The password is encoded here with TempoCipher.userPwdEncode,
								// unlike the insert path where insertUser does the encoding.
								targetUserInfo.setPassword(TempoCipher.userPwdEncode(password));
							}
							userInfoService.updateUser(targetUserInfo);
						}else{
							//不存在才新增用户信息
							targetUserInfo = new UserInfo();
							targetUserInfo.setId(IDGenerator.getUUID());
							targetUserInfo.setCreatetime(new Date());
							targetUserInfo.setIpAddress(ip);
							targetUserInfo.setMacAddress(mac);
							targetUserInfo.setStatus(new BigDecimal("1"));
							targetUserInfo.setUserId(targetOrgUser.getId());
							targetUserInfo.setUserName(empLoginName);
							// insertUser encodes the password
							targetUserInfo.setPassword(password);
							targetUserInfo.setStatus(SyncUtils.getBigDecimalValue(status));
							userInfoService.insertUser(targetUserInfo);
						}
						
					}else{
						// A failed update is logged and the record skipped, so no account change
						// is made for it.
						String msg = "用户同步：["+targetOrgUser.getName()+"]更新失败";
						syncConfigErrorLogService.createErrorLog(msg,"2");
						continue;
					}
				}
			}
			
			return "1";
		} catch (Exception e) {
			// The exception message is logged, saved to the error log and returned with a prefix.
			e.printStackTrace();
			LOG.error("用户同步失败：" + e.getMessage());
			syncConfigErrorLogService.createErrorLog(e.getMessage(),"2");
			return "用户同步失败:" + e.getMessage();
		}
		
	}

	/**
	 * 给新增的用户加上角色
	 * @param newOrgUser
	 * @param codePathMapping 
	 */
	public void addDefaultRoleInfo(OrgUser newOrgUser, Map<String, String> codePathMapping,Element ele) {
        // The role field path comes from user_role_code, or RY_ROLE_CODES if that key is blank;
        // its value is a comma list, e.g. "ADMIN, USER" gives the codes ADMIN and USER after
        // trimming.
        String keyCode=codePathMapping.get("user_role_code");
        if(keyCode==null||keyCode.trim().equals("")) {
        	keyCode="RY_ROLE_CODES";
        }
        String roleCodesStr=SyncUtils.getValue(null,ele, keyCode);
        if(roleCodesStr==null||roleCodesStr.trim().equals("")){
			//无角色信息
			return;
        }
        String[] roleCodes=roleCodesStr.split(",");
        List<OrgUserRole> userRoles=new ArrayList<>();
        for(int i=0;i<roleCodes.length;i++) {
        	String code=roleCodes[i].trim();
        	// A code with no matching role id is skipped without any log entry.
        	String roleId=syncConfigService.queryRoleIdByCode(code);
        	if(roleId==null) {
        		continue;
        	}
        	OrgUserRole orgUserRole = new OrgUserRole();
			orgUserRole.setId(IDGenerator.getUUID());
			orgUserRole.setRoleId(roleId);
			orgUserRole.setUserId(newOrgUser.getId());
			// Each role is tied to the user's id and the department the sync just assigned.
			orgUserRole.setDeptId(newOrgUser.getDeptId());
            userRoles.add(orgUserRole);
        }
        // Called once with all the collected roles, which may be an empty list if no code
        // resolved.
        orgUserRoleService.insertOrgUserRole(userRoles);
		
	}

	/**
	 * Copies the incoming values onto the loaded user and returns that same instance, so its id,
	 * code and system-user flag stay as stored.
	 */
	private OrgUser buildOrgUser(OrgUser targetOrgUser, OrgUser orgUser) {
		targetOrgUser.setName(orgUser.getName());
		targetOrgUser.setSex(orgUser.getSex());
		targetOrgUser.setBirthday(orgUser.getBirthday());
		targetOrgUser.setHandPhoneNo(orgUser.getHandPhoneNo());
		targetOrgUser.setFamilyPhone(orgUser.getFamilyPhone());
		targetOrgUser.setWeixinNo(orgUser.getWeixinNo());
		targetOrgUser.setEmail(orgUser.getEmail());
		targetOrgUser.setSortNo(orgUser.getSortNo());
		targetOrgUser.setDeptId(orgUser.getDeptId());
		return targetOrgUser;
	}

}
