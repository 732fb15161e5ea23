/*
 * Implements the resource service by passing most calls straight to IResourceDao and adding
 * privilege bookkeeping through IPriviService. Saving a resource also saves a default child for
 * the visual and mining types, then grants privilege type "1" to a merged set of users. List
 * queries come back from the DAO as row maps and are filtered here to rows whose PRIVITYPE is "1".
 * The two injected collaborators are the only fields, so no per-call data is kept between calls.
 */
package com.valdarex.tempo.resource.service.impl;

import com.valdarex.tempo.organization.model.Privilege;
import com.valdarex.tempo.organization.service.IPriviService;
import com.valdarex.tempo.resource.dao.IResourceDao;
import com.valdarex.tempo.resource.model.TempoResource;
import com.valdarex.tempo.resource.service.IResourceService;
import com.valdarex.tempo.utils.IDGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ResourceService implements IResourceService {
	@Autowired
	private IResourceDao resourceDao;
	@Autowired
	private IPriviService priviService;

	@Override
	public boolean updateContent(TempoResource resource) {
		return resourceDao.updateContent(resource);
	}

	@Override
	public Map<String,Object> updateResource(Map<String, Object> param, List<String> newPrivi, List<String> deletePrivi){
		String name = (String)param.get("name");
		String id = (String)param.get("id");
		this.resourceDao.updateName(name, id);
		if(newPrivi.size()>0) {
			List<Privilege> privis = new ArrayList<Privilege>();
			Privilege privilege = null;
			for (String code : newPrivi) {
				privilege = new Privilege();
				privilege.setUserCode(code);
				privilege.setType("1");
				privis.add(privilege);
			}
			this.priviService.save(privis, id);
		}
		if(deletePrivi.size()>0){
			for(String code : deletePrivi) {
				this.priviService.deleteByUserCodeAndObjId(code, id);
			}
		}
		Map<String,Object> map = new HashMap<>();
		map.put("name",name);
		return map;
	}

	@Override
	public TempoResource getResourceById(String id) {
		return resourceDao.getResourceById(id);
	}

	@Override
	public TempoResource saveTempoResource(TempoResource resource, List<String> codes) throws Exception {
		TempoResource re = resourceDao.saveTempoResource(resource);
		if(TempoResource.VISUAL_TYPE.equals(resource.getType())){
			TempoResource newRsource = new TempoResource();
			newRsource.setId(IDGenerator.getUUID());
			newRsource.setAuthor(resource.getAuthor());
			// A visual resource gets a desktop scene child named "1" with sort 1, fresh UUIDs for
			// its id and code, and a visit time equal to the parent's create time.
			newRsource.setName("1");
			newRsource.setType("scene");
			newRsource.setCode(IDGenerator.getUUID());
			newRsource.setDevice("desktop");
			newRsource.setParentId(resource.getId());
			newRsource.setSort(1);
			newRsource.setCreateTime(resource.getCreateTime());
			newRsource.setVisitTime(resource.getCreateTime());
			newRsource.setVisitUser(resource.getVisitUser());
			newRsource.setRootOrgId(resource.getRootOrgId());
			newRsource.setAppId(resource.getId());
			if(re!=null){
				this.resourceDao.saveTempoResource(newRsource);
			}
		}else if(TempoResource.MINING_TYPE.equals(resource.getType())){
			TempoResource flowRsource = new TempoResource();
			flowRsource.setId(IDGenerator.getUUID());
			flowRsource.setAuthor(resource.getAuthor());
			flowRsource.setName("流程1");
			flowRsource.setType("flow");
			flowRsource.setParentId(resource.getId());
			flowRsource.setSort(1);
			flowRsource.setCreateTime(resource.getCreateTime());
			flowRsource.setVisitTime(resource.getCreateTime());
			flowRsource.setVisitUser(resource.getVisitUser());
			flowRsource.setRootOrgId(resource.getRootOrgId());
			flowRsource.setAppId(resource.getId());
			if(re!=null){
				this.resourceDao.saveTempoResource(flowRsource);
			}
		}
		if(codes==null){
			codes = new ArrayList<String>();
		}
		// The set removes duplicates. For example, codes [a, b], author a and project users [b, c]
		// give one privilege each for a, b and c, in no fixed order.
		Set<String> sets = new HashSet<String>(codes);
		sets.add(re.getAuthor());
		// The extra users come from the parent project, looked up by resource.getParentId(); the
		// CODE value of each returned row is added to the set.
		List<Map<String, Object>> map = priviService.getPrivisUserByProjectId(resource.getParentId(), "1", resource.getAuthor());
		if(map != null && map.size() > 0){
			for(Map<String, Object> mapItem : map){
				String userCode = (String)mapItem.get("CODE");
				sets.add(userCode);
			}
		}
		List<Privilege> privis = new ArrayList<Privilege>();
		Privilege privi = null;
		for(String code : sets){
			privi = new Privilege();
			privi.setUserCode(code);
			privi.setType("1");
			privis.add(privi);
		}
		// The privileges are attached to the saved resource's id.
		priviService.save(privis,re.getId());
		return re;
	}

	@Override
	public Map<String,Object> queryTempoResourceMapById(String id,String currentUserCode) {
		Map<String,Object> obj = null;
		// listMap receives the user code twice, then the id. The first row is returned, or null
		// when no row matches.
		Object[] params ={currentUserCode,currentUserCode,id};
		List<Map<String,Object>> list = this.resourceDao.listMap(params);
		if(list.size()>0){
			obj = list.get(0);
		}
		return  obj;
	}

	@Override
	public List<TempoResource> queryResourceByParentId(String parentId, String type) {
		return resourceDao.queryResourceByParentId(parentId, type);
	}

	@Override
	public byte[] getThumb(String id) {
		return resourceDao.getThumb(id);
	}

	@Override
	public boolean deleteResource(String resourceId) {
		boolean flag = resourceDao.deleteResource(resourceId);
		return flag;
	}

	@Override
	public boolean deleteResourceByPid(String resourceId) {
		boolean flag = resourceDao.deleteResourceByParentId(resourceId);
		return flag;
	}

	@Override
	public boolean deletePrivis(String resourceId) {
		return priviService.removeByObjId(resourceId);
	}

	@Override
	public List<Map<String, Object>> queryResource(String parentId, String type,
			String sortType, String currentUserCode) {
		// Keeps only rows whose PRIVITYPE is "1". A null or empty DAO result yields an empty list,
		// never null.
		List<Map<String,Object>> list = resourceDao.queryResource(parentId, type, sortType, currentUserCode);
		List<Map<String,Object>> results = new ArrayList<Map<String,Object>>();
		if(list != null && list.size() > 0) {
			for(Map<String, Object> item : list){
				String priviType = (String)item.get("PRIVITYPE");
				if("1".equals(priviType) ){
					results.add(item);
				}
			}
			return results;
		}
		return results;
	}

	@Override
	public List<Map<String, Object>> listUserSubject(String parentId, String type,
			String sortType, String currentUserCode,String searchWord) {
		// Applies the same PRIVITYPE filter as queryResource plus a name test. With searchWord
		// "sales", a row named "Q1 sales" is kept and one named "Budget" is dropped. commons-lang
		// contains returns false for a null NAME, so such rows drop out whenever a word is given.
		List<Map<String,Object>> list = resourceDao.queryResource(parentId, type, sortType, currentUserCode);
		List<Map<String,Object>> results = new ArrayList<Map<String,Object>>();
		if(list != null && list.size() > 0) {
			for(Map<String, Object> item : list){
				String priviType = (String)item.get("PRIVITYPE");
				// A search word keeps only the rows whose name contains it.
				if("1".equals(priviType) && (StringUtils.isBlank(searchWord) || StringUtils.contains((String)item.get("NAME"), searchWord))){
					results.add(item);
				}
			}
			return results;
		}
		return results;
	}

	@Override
	public boolean isNameExist(Map<String, Object> param) {
		List<TempoResource> resources = this.resourceDao.getByName(param);
		if(resources!=null&&resources.size()>0){
			return true;
		}
		return false;
	}

	@Override
	public Map updateName(String name, String id) {
		Map<String,String> map = new HashMap<String,String>();
		TempoResource tr = resourceDao.getResourceById(id);
		try {
			long count = resourceDao.countResourceByName(name, id, tr.getParentId());
			if (count > 0) {
				map.put("status", "false");
				map.put("errorType", "2");
			} else {
				boolean flag = resourceDao.updateName(name, id);
				if (!flag) {
					map.put("status", "false");
					map.put("errorType", "3");
				}else {
					map.put("status", "true");
				}
			}
		} catch(Exception e){
			map.put("status", "false");
			map.put("msg", e.getMessage());
		}
		return map;
	}

	@Override
	public List<TempoResource> getResourceByPid(String parentId) {
		return resourceDao.getResourceByPid(parentId);
	}

	@Override
	public boolean hasProjectPriv(String id, String userCode){
		Map<String,Object> map = resourceDao.queryProjectById(id, userCode);
		if(map==null){
			return false;
		}
		return true;
	}

	@Override
	public boolean isResourcePublish(String id) {
		TempoResource resource = this.getResourceById(id);
		Integer status = resource.getState();
		if(status!=null&&status==1){
			return true;
		}
		return false;
	}

	/**
	 * These listing and scene lookups pass their arguments unchanged to the DAO and return its
	 * result.
	 */
	@Override
	public List<TempoResource> listResouceByCodesDevice(String[] codes, String device) {
		return resourceDao.listResouceByCodesDevice(codes,device);
	}

	@Override
	public List<TempoResource> listResourceByPidDevice(String id, String device) {
		return resourceDao.listResourceByPidDevice(id,device);
	}

	@Override
	public List<TempoResource> listAllScene() {
		return resourceDao.listAllScene();
	}

	@Override
	public List<String> listResourceIdsByPidDevice(String id, String device) {
		return resourceDao.listResourceIdsByPidDevice(id,device);
	}


    @Override
    public TempoResource querySceneByCodeDevice( String code, String device,String pid){
        return this.resourceDao.querySceneByCodeDevice(code,device,pid);
    }

	@Override
	public List<String> listResourceIdsByCodesDevice(String[] codes, String device, String pid) {
		return resourceDao.listResourceIdsByCodesDevice(codes,device,pid);
	}

}
