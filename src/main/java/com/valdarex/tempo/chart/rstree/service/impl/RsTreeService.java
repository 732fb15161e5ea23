/*
 * Finds which organizations a user may see in a tree chart. listAllOrgs reads the user's
 * departments for the root from the session, merges nested ones, then searches the cached
 * organization tree from the root for the topmost nodes whose ids match those departments. Other
 * helpers rebuild per-department subtrees from a flat cache using level-code prefixes.
 */
package com.valdarex.tempo.chart.rstree.service.impl;

import com.valdarex.tempo.chart.rstree.model.OrganizationComparer;
import com.valdarex.tempo.chart.rstree.service.IRsTreeService;
import com.valdarex.tempo.organization.job.InitOrgCache;
import com.valdarex.tempo.organization.model.Organization;
import com.valdarex.tempo.syscache.service.SysCacheServiceFacade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RsTreeService implements IRsTreeService {
	@Autowired
	private HttpSession session;
	@Autowired
	private InitOrgCache initOrgCache;
	@Override
	public List<Organization> listAllOrgs(String rootOrgId,boolean isCache) {
		// Without a root id, the id of the root organization map in the session is used.
		if(rootOrgId==null){
			Map<String,Object> rootOrg = (Map)session.getAttribute("rootorgnization");
			rootOrgId=rootOrg.get("id").toString();
		}
		// Departments are keyed by root organization id; each department map is read for "orgid"
		// and for "orgdlc", its level code.
		Map<String,List<Map<String,String>>> userDepts = (Map<String,List<Map<String,String>>>)session.getAttribute("userdepartments");
		List<Map<String,String>> dpts = userDepts.get(rootOrgId);
		// mergeDepts sorts and removes entries from this new list of copied maps, not from the
		// list held in the session.
		List<Map<String,String>> depts = new ArrayList<>();
		for(int i=0; i<dpts.size();i++){
			Map<String,String> m = dpts.get(i);
			Map<String,String> newMap = new HashMap<>();
			for(Map.Entry<String, String> entry:m.entrySet()){
				newMap.put(entry.getKey(), entry.getValue());
			}
			depts.add(newMap);
		}
		mergeDepts(depts);//合并部门
		
		Set<String> orgIds = new HashSet<>();
		for(Map<String,String> dept:depts){
			orgIds.add(dept.get("orgid"));
		}
		// A null or empty tree cache yields null rather than an empty list.
		List<Organization> orgs =(List<Organization>)SysCacheServiceFacade.get("ORGANIZATION_CACHE_ORGTREE_");
		List<Organization> result = new ArrayList<>();
		if(orgs==null || orgs.size()==0){
			return null;
		}
		Organization root = null;
		// Only the top-level cached nodes are checked; if none has the root id, the result stays
		// empty.
		for(Organization organization:orgs){
			if(organization.getId().equals(rootOrgId)){
				root=organization;
			}
		}
		if(root!=null){
			findOrgs(orgIds,root, result);
		}
		
		return result;
	}
	
	/**
	 * Depth-first search: a node whose id is in orgIds is added and its id removed, and its
	 * children are skipped. Example: ids {A, C} with tree R, A under R, C under A gives [A] only.
	 * The search stops once orgIds is empty.
	 */
	private void findOrgs(Set<String> orgIds,Organization root, List<Organization> result){
		if(orgIds.size()>0){
			if(orgIds.contains(root.getId())){//直接找到
				result.add(root);
				orgIds.remove(root.getId());
			}else{
				List<Organization> os = root.getChildren();
				if(os!=null && os.size()>0){
					for(Organization organization:os){
						findOrgs(orgIds,organization, result);
					}
				}
			}
		}
	}
	
	/**
	 * 找到根节点下的所有子节点（按层级编码前缀匹配）
	 * @param rootId
	 * @return
	 */
	private List<Organization> pickAllChildren(String rootId){
		// The root matches its own prefix, so it is included; an unknown root id gives an empty
		// list.
		Map<String,Organization> orgs = (Map<String,Organization>)SysCacheServiceFacade.get("ORGANIZATION_CACHE_JOB");
		Organization root = orgs.get(rootId);
		if(root==null){
			return new ArrayList<>();
		}
		String dLevelCode = root.getdLevelCode();
		List<Organization> result = new ArrayList<>();	
		if(root!=null){
			for(Map.Entry<String,Organization> entry:orgs.entrySet()){
				Organization org = entry.getValue();
				if(org.getdLevelCode()!=null && org.getdLevelCode().startsWith(dLevelCode)){
					result.add(org);
				}
				
			}
		}
		Collections.sort(result,OrganizationComparer.COMPARER);
		return result;
	}
	
	/**
	 * Each organization goes to the first department, in key-set iteration order, whose level code
	 * prefixes its own; organizations under no department are dropped.
	 */
	private Map<String,List<Organization>> pickUserDepts(Set<String> orgIds,List<Organization> allChildrens){
		Map<String,List<Organization>> map = new HashMap<>();
		Map<String,String> orgIdDlevelCode=new HashMap<>();
		for(Organization org:allChildrens){//获得所有权限
			if(orgIds.contains(org.getId())){
				orgIdDlevelCode.put(org.getdLevelCode(), org.getId());
				map.put(org.getId(), new ArrayList<>());
			}
		}
		//找到所有该用户所属部门的所有子节点，开始细分
		Set<String> oridCodeKeys = orgIdDlevelCode.keySet();
		for(Organization org:allChildrens){
			 
			for(String dcode:oridCodeKeys){
				if(org.getdLevelCode().startsWith(dcode)){
					String orgid = orgIdDlevelCode.get(dcode);
					map.get(orgid).add(org);
					break;
				}
			}
			
		}
		return map;
		
	}
	
	/**
	 * In each bucket, the organization whose id equals the key becomes the root, and its children
	 * are rebuilt from that bucket.
	 */
	private List<Organization> genOrgTree(Map<String,List<Organization>> map){
		List<Organization> orgs = new ArrayList<>();
		for(Map.Entry<String,List<Organization>> entry:map.entrySet()){
			Organization root = null;
			List<Organization> os = entry.getValue();
			for(Organization o:os){
				if(o.getId().equals(entry.getKey())){
					root = o;
					break;
				}
			}
			List<Organization> children = genOrgChildren(os,root.getId());
			root.setChildren(children);
			orgs.add(root);
		}
		return orgs;
	}
	
	private List<Organization> genOrgChildren(List<Organization> orgs, String pid){
		List<Organization> children = new ArrayList<>();
		// Iterating backwards keeps remove(i) from shifting entries not yet visited; removed
		// matches shrink the pool for deeper calls.
		for(int i=orgs.size()-1; i>-1;i--){
			Organization o = orgs.get(i);
			if(o.getParentId().equals(pid)){
				children.add(o);
				orgs.remove(i);
			}
		}
		if(orgs.size()>1){
			for(Organization o:children){
				o.setChildren(genOrgChildren(orgs, o.getId()));
			}
		}
		Collections.sort(children,OrganizationComparer.COMPARER);
		return children;
	}
	
	private void mergeDepts(List<Map<String,String>> depts){
		// Shorter codes come first, so any ancestor precedes its descendants; then each later code
		// that starts with an earlier one is dropped. Example: 01, 0101, 02 leave 01 and 02.
		Collections.sort(depts,new Comparator<Map<String,String>>(){
			@Override
			public int compare(Map<String, String> o1, Map<String, String> o2) {
				return o1.get("orgdlc").length()-o2.get("orgdlc").length();
			}
		});
		for(int i=0;i<depts.size()-1;i++){
			String dlc = depts.get(i).get("orgdlc").toString();
			// j advances only when nothing is removed, because remove(j) shifts the next entry
			// into position j.
			for(int j=i+1;j<depts.size();){
				String lc = depts.get(j).get("orgdlc").toString();
				if(lc.startsWith(dlc)){
					depts.remove(j);
				}else{
					j++;
				}
			}
		}
	}
	
	public static void main(String[] args){
		System.out.println("1234".startsWith("2"));
	}

}
