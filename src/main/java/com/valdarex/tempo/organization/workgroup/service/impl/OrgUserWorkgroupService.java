/*
 * Spring service that links users to workgroups, passing each operation to the injected
 * workgroup-user DAO. Paged listings build a PageAble from the request params map and hand both to
 * the DAO. Batch insert and delete loop over their input one record at a time. The user lookup
 * reduces link records to their workgroup ids.
 */
package com.valdarex.tempo.organization.workgroup.service.impl;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.organization.model.OrgUserWorkgroup;
import com.valdarex.tempo.organization.workgroup.dao.IOrgUserWorkgroupDao;
import com.valdarex.tempo.organization.workgroup.service.IOrgUserWorkgroupService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OrgUserWorkgroupService implements IOrgUserWorkgroupService {
	@Autowired
	private IOrgUserWorkgroupDao userWorkgroupDao;
	
	@Override
	public List<OrgUserWorkgroup> queryUserByWorkgroupId(String id) {
		return userWorkgroupDao.queryUserByWorkgroupId(id);
	}

	@Override
	public List<OrgUser> listUnSelUserByWgId(String workgroupId, String dLevelCode,String name) {
		return userWorkgroupDao.listUnSelUserByWgId(workgroupId, dLevelCode,name);
	}

	@Override
	public List<OrgUserWorkgroup> insertOrgUserWorkgroup(
			List<OrgUserWorkgroup> userWorkgroups) {
		// Collects what the DAO returns for each insert, in input order; an empty input list
		// yields an empty result list.
		List<OrgUserWorkgroup> list = new ArrayList<OrgUserWorkgroup>();
		for (OrgUserWorkgroup orgUserWorkgroup : userWorkgroups) {
			list.add(userWorkgroupDao.insertOrgUserWorkgroup(orgUserWorkgroup));
		}
		return list;
	}

	@Override
	public GridView listUnSelAllUserByWgId(Map<String, Object> params) {
		PageAble pa=PageAble.createPage(params);
		return	userWorkgroupDao.listUnSelAllUserByWgId(params,pa);
	}

	@Override
	public int deleteOrgUserWorkgroup(List<String>  ids) {
		// Sums the per-id counts the DAO reports; ids whose link record cannot be found are
		// skipped and add nothing, and an empty list returns 0.
		int count = 0;
		for (String id : ids) {
			OrgUserWorkgroup orgUserWorkgroup = userWorkgroupDao.queryOrgUserWorkgroupById(id);
			if (orgUserWorkgroup != null) {
				int cou =userWorkgroupDao.deleteOrgUserWorkgroup(id);
				count =count+ cou;
			}
		}
		return count;
	}

	@Override
	public GridView listUserWorkgroup(Map<String, Object> params) {
		PageAble pa=PageAble.createPage(params);
		return userWorkgroupDao.listUserWorkgroup(params,pa);
	}

	@Override
	public GridView queryOrgUserByWorkgroupIdAndUName(Map<String, Object> params) {
		PageAble pa=PageAble.createPage(params);
		// The workgroup id is read from key "id" and the user-name filter from "name"; a missing
		// name becomes an empty string before it reaches the DAO.
		String workgroupId = (String) params.get("id");
		String uName =(String)params.get("name");
		if (uName==null) {
			uName="";
		}
		return userWorkgroupDao.queryOrgUserByWorkgroupIdAndUName(workgroupId,uName,pa);
	}

	@Override
	public List<String> getWorkgroupIdByUserId(String userId) {
		List<OrgUserWorkgroup> list = userWorkgroupDao.getWorkgroupIdByUserId(userId);
		List<String> workgroupIds = new ArrayList<String>();
		// A null or empty DAO result yields an empty list rather than null.
		if (list!=null&&list.size()>0) {
			for (int i = 0; i < list.size(); i++) {
				workgroupIds.add(list.get(i).getWorkgroupId());
			}
		}
		return workgroupIds;
	}
}
