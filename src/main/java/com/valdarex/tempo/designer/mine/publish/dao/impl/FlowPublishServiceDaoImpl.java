/*
 * Stores, finds and approves published flow services through the injected base DAO, mostly with
 * positional-parameter HQL. The approval listing is built as native SQL instead: buildWhere
 * appends filters and collects bind values, prosessByDbType adds ordering and paging, and the same
 * filtered SQL is wrapped again to count all matches. Both of those helpers use the dialect read
 * once in the constructor, which picks MySQL syntax or Oracle-style syntax. Result keys of the
 * listing are lowercased before the rows are wrapped in a GridView.
 */
package com.valdarex.tempo.designer.mine.publish.dao.impl;

import com.valdarex.tempo.designer.mine.publish.dao.IFlowPublishServiceDao;
import com.valdarex.tempo.designer.mine.publish.model.FlowPublishService;
import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.sysconfig.webapi.model.TempoApiCodeInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.SQLQuery;
import org.hibernate.transform.Transformers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public class FlowPublishServiceDaoImpl implements IFlowPublishServiceDao{
	@Autowired
	private IBaseDao<FlowPublishService, String> basedao;

    /**
     * Holds hibernate.dialect from hibernate.properties on the classpath; it stays null if the
     * file can't be read or has no such key. Any value containing "mysql" in any case selects
     * MySQL syntax, and anything else, null included, selects the Oracle-style branches.
     */
    private String dialect;
    
    public FlowPublishServiceDaoImpl() {
        Properties prop = new Properties();
        ClassPathResource classPathRes = new ClassPathResource("hibernate.properties");
        try{
            // try-with-resources closes the stream even when load fails; an IOException is only
            // printed, so the object is still built with a null dialect.
            try (InputStream in = classPathRes.getInputStream()) {
                prop.load(in);
            }
            dialect = (String)prop.get("hibernate.dialect");
        }catch(IOException e){
            e.printStackTrace();
        }
    }
	
	@Override
	public GridView page(Map params, PageAble pa) {
		String themeId = (String) params.get("themeId");
		Object nameParam = params.get("name");
		String hql = "from FlowPublishService where themeId=?";
		String[] hqlParams = new String[]{themeId};
		if(nameParam!=null){
			hql += " and name  like ?";
			hqlParams = new String[]{themeId, "%"+nameParam.toString()+"%"};
		}
		if(themeId==null || !StringUtils.isNotBlank(themeId.toString())){
			return null;
		}
		return basedao.list(hql, hqlParams, pa);
	}

	@Override
	public boolean save(FlowPublishService service) {
		// Success is judged only by the base DAO returning a non-null value.
		return basedao.save(service)!=null;
	}

	@Override
	public boolean update(FlowPublishService service) {
		return basedao.update(service)!=null;
	}

	@Override
	public FlowPublishService get(String serviceId) {
		// Session.get returns null when no row has this id.
		return basedao.getSession().get(FlowPublishService.class, serviceId);
	}

	@Override
	public void delete(String id) {
		basedao.delete("delete from FlowPublishService where id = ? ", new String[]{id});
		
	}

	@Override
	public List<FlowPublishService> getServicesWithPublishObjId(String id) {
		return basedao.list("from FlowPublishService where flowid=?",new String[]{id});
	}
	
	@Override
	public List<TempoApiCodeInfo> getServiceAuths(String serviceid) {
		List<TempoApiCodeInfo> codes = new ArrayList<TempoApiCodeInfo>();
		// Joins the service's auth records to API code entries by client code, restricted to the
		// one API id, so the result holds the code info of every client authorised on this
		// service.
		String sql = "select a from FlowPublishServiceAuth s, TempoApiCodeInfo  a where s.serviceid = ?  and s.authid = a.clientCode and a.apiId = 'flowPublishServiceInvokeApi'";
		codes = basedao.getSession().createQuery(sql).setParameter(0, serviceid).list();
		return codes;
	}

	@Override
	public int getServiceCountWithPublishObjId(String id) {
		// The base DAO returns a long count, which is narrowed to int here.
		return ((int)basedao.count("from FlowPublishService where flowid=?",new String[]{id}));
	}

	@SuppressWarnings("unchecked")
	@Override
	public GridView listApproveService(Map params, PageAble pa) {
		// Ends with "where 1=1" so buildWhere can append every filter as " and ..." without
		// tracking whether it is the first.
		String apprivoSql = "SELECT s.ID AS id,s.APPROVESTATUS as approvestatus, "
				+ " s. NAME AS servicename,  r. NAME AS themename, r.CREATETIME as apprivodate, "
				+ "p. NAME AS projectname, u.USER_NAME AS username,  ou. NAME AS empname, "
				+ "d. NAME AS deptname, s.CREATE_TIME as createtime "
				+ "FROM PF_TEMPO_FLOWPUBLISH_SERVICE s  LEFT JOIN PF_TEMPO_RESOURCE r ON s.THEMEID = r.ID "
				+ "LEFT JOIN PF_TEMPO_PROJECT p ON r.PARENT_ID = p.id  LEFT JOIN PF_USER_INFO u ON s.CREATOR = u.ID"
				+ " LEFT JOIN PF_ORG_USER ou ON  u.USER_ID = ou.ID LEFT JOIN PF_ORG_DEPARTMENT d ON "
				+ "ou.DEPT_ID = d.ID where 1=1 ";
		List<Object> values = new ArrayList<Object>();
		// Values are added in the same order as their "?" placeholders, which bindValues relies
		// on.
		String sql = buildWhere(params,apprivoSql,values);
		String pageSql = prosessByDbType(sql, pa);
		 SQLQuery pageQuery = basedao.getSession().createSQLQuery(pageSql);
		 bindValues(pageQuery, values);
		 pageQuery.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
		 List<Map<String,Object>> result = pageQuery.list();
		 // Counts over the filtered but unpaged SQL, so total covers all matching rows, not just
		 // the current page.
		 SQLQuery countQuery = basedao.getSession().createSQLQuery("select count(1) from (" + sql + ") t");
		 bindValues(countQuery, values);
		 Object count = countQuery.uniqueResult();
		 // A missing count becomes 0; going through Number accepts whatever numeric type the
		 // driver returns for count(1).
		 long total = count == null ? 0L : ((Number) count).longValue();
		 // Lowercasing lets callers read keys such as "servicename" whether the driver reports
		 // aliases in upper or lower case.
		 columnsToLowerCase(result);
		 GridView gv = new GridView(pa.getPageSize(), (int)total, result);
		return gv;
	}
	
	  /**
	   * Looks only at the first row's keys and assumes every row has the same ones. If any key
	   * contains uppercase, each such key in every row is renamed to its lowercase form, changing
	   * the maps in place; an empty list is left as is.
	   */
	  private void columnsToLowerCase(List<Map<String, Object>> result) {
	        boolean isUpperCase = false;
	        String[] columns = null;
	        if (result.size() > 0) {
	            Map<String, Object> map = result.get(0);
	            Set<String> keys = map.keySet();
	            if (!isUpperCase) {
	                for (String key : keys) {
	                    if (!key.equals(key.toLowerCase())) {
	                        isUpperCase = true;
	                    }
	                }
	            }
	            columns = keys.toArray(new String[]{});
	        }
	        if (isUpperCase) {
	            for (Map<String, Object> map : result) {
	                for (String key : columns) {
	                    String lowerKey = key.toLowerCase();
	                    // A key that is already lowercase equals lowerKey, so this check keeps it
	                    // from being removed right after being copied onto itself.
	                    if (!map.containsKey(lowerKey)) {
	                        map.put(lowerKey, map.get(key));
	                        map.remove(key);
	                    }
	                }
	            }
	        }
	    }

	/**
	 * Positions are zero-based and follow list order.
	 */
	private void bindValues(SQLQuery query, List<Object> values) {
		for (int i = 0; i < values.size(); i++) {
			query.setParameter(i, values.get(i));
		}
	}

	@SuppressWarnings("rawtypes")
	private String buildWhere(Map params, String apprivoSql, List<Object> values) {
		if(MapUtils.isEmpty(params)){
			return apprivoSql;
		}
		String serviceName = MapUtils.getString(params, "serviceName", null);
		if(StringUtils.isNotBlank(serviceName)){
			apprivoSql +=" and s.NAME like ?";
			values.add("%" + serviceName + "%");
		}
		String status = MapUtils.getString(params, "status", null);
		if(StringUtils.isNotBlank(status)){
			apprivoSql += " and s.APPROVESTATUS is not null";
		}else {
			apprivoSql += " and s.APPROVESTATUS is null";
		}
		String themeName = MapUtils.getString(params, "themeName", null);
		if(StringUtils.isNotBlank(themeName)){
			apprivoSql +=" and r.NAME like ?";
			values.add("%" + themeName + "%");
		}
		String projectName = MapUtils.getString(params, "projectName", null);
		if(StringUtils.isNotBlank(projectName)){
			apprivoSql  +=" and p.NAME like ?";
			values.add("%" + projectName + "%");
		}
		String approveUser = MapUtils.getString(params, "approveUser", null);
		if(StringUtils.isNotBlank(approveUser)){
			apprivoSql +=" and ou.NAME like ?";
			values.add("%" + approveUser + "%");
		}
		String approveDate = MapUtils.getString(params, "approveDate", null);
		// approveDate must be a yyyy-MM-dd string, because it is compared as text with
		// r.CREATETIME formatted that way in the dialect's own function.
		if(StringUtils.isNotBlank(approveDate)){
	        if(null != dialect && dialect.toLowerCase().indexOf("mysql") > -1){
	        	apprivoSql += " AND DATE_FORMAT(r.CREATETIME, '%Y-%m-%d') = ? ";
	        }else {
	        	apprivoSql += " AND TO_CHAR(r.CREATETIME,'yyyy-MM-dd') = ? ";
	        }
	        values.add(approveDate);
		}
		return apprivoSql;
	}

	@SuppressWarnings("rawtypes")
	public String buildWhere(Map params, String apprivoSql) {
		if(MapUtils.isEmpty(params)){
			return apprivoSql;
		}
		// 单引号转义，防止拼接的文本值破坏 SQL
		String serviceName = MapUtils.getString(params, "serviceName", null);
		if(StringUtils.isNotBlank(serviceName)){
			apprivoSql +=" and s.NAME like '%"+serviceName.replace("'", "''")+"%'";
		}
		String status = MapUtils.getString(params, "status", null);
		if(StringUtils.isNotBlank(status)){
			apprivoSql += " and s.APPROVESTATUS is not null";
		}else {
			apprivoSql += " and s.APPROVESTATUS is null";
		}
		String themeName = MapUtils.getString(params, "themeName", null);
		if(StringUtils.isNotBlank(themeName)){
			apprivoSql +=" and r.NAME like '%"+themeName.replace("'", "''")+"%'";
		}
		String projectName = MapUtils.getString(params, "projectName", null);
		if(StringUtils.isNotBlank(projectName)){
			apprivoSql  +=" and p.NAME like '%"+projectName.replace("'", "''")+"%'";
		}
		
		String approveUser = MapUtils.getString(params, "approveUser", null);
		if(StringUtils.isNotBlank(approveUser)){
			apprivoSql +=" and ou.NAME like '%"+approveUser.replace("'", "''")+"%'";
		}
		
		String approveDate = MapUtils.getString(params, "approveDate", null);
		if(StringUtils.isNotBlank(approveDate)){
	        if(null != dialect && dialect.toLowerCase().indexOf("mysql") > -1){
	        	apprivoSql += " AND DATE_FORMAT(r.CREATETIME, '%Y-%m-%d') = '"+approveDate.replace("'", "''")+"' ";
	        }else {
	        	apprivoSql += " AND TO_CHAR(r.CREATETIME,'yyyy-MM-dd') = '"+approveDate.replace("'", "''") + "' ";
	        }
			
		}
		
		return apprivoSql;
	}
	
	/**
	 * 不同数据库的分页处理
	 * @param sql
	 * @param pa
	 * @return 分页后的 SQL
	 */
	private String prosessByDbType(String sql, PageAble pa) {
		
		    String resSql ;
    		//说明： 数据库第一个从 ROWNUM 为 1
    		int start = (pa.getPage()-1) * pa.getPageSize()+1;
    		int end =  pa.getPage() * pa.getPageSize();
            // Pages are 1-based: page 2 with size 10 gives start 11 and end 20, which becomes
            // "LIMIT 10 , 10" for MySQL and RNUM 11 to 20 for the ROWNUM form. Both sort by
            // creation time and then approval date, newest first.
            if(null != dialect && dialect.toLowerCase().indexOf("mysql") > -1){
            	// MYSQL 数据库
            	resSql = sql + " order by createtime desc, apprivodate desc LIMIT " + (start-1) + " , " + pa.getPageSize() + " ";
            }else {
            	// ORACLE 数据库
            	resSql = "SELECT T3.* FROM (SELECT T2.*, ROWNUM RNUM FROM (" + sql + " order by createtime desc, apprivodate desc) T2 ) T3 WHERE T3.RNUM >= "
    				+ start + " AND T3.RNUM <= " + end + " ";
            }
	       return resSql;
	}

	@Override
	public void approveService(String allowsId, String disAllows) {
		String hql = "update FlowPublishService set approveStatus=? where id=?";
		Object[] params = null;
		if(disAllows.length()>0){
			String[] disAllowsArr = disAllows.split(",");
			for(int i=0;i<disAllowsArr.length;i++){
				params = new Object[]{"0",disAllowsArr[i]};
				basedao.update(hql, params);
			}
		}
		if (allowsId.length()>0) {
			String[] allowIdArr = allowsId.split(",");
			for(int i=0;i<allowIdArr.length;i++){
				params = new Object[]{"1",allowIdArr[i]};
				basedao.update(hql, params);
			}
		}
	}

	@Override
	public List<FlowPublishService> list() {
		return basedao.list("from FlowPublishService", new String[] {});
	}

	@Override
	public boolean existName(String name, String id, String themeId) {
		if (id == null) {
			return basedao.list("from FlowPublishService where name = ? and themeid = ?", new String[] {name, themeId}).size() > 0;
		}
		return basedao.list("from FlowPublishService where name = ? and id != ? and themeid = ?", new String[] {name, id, themeId}).size() > 0;
	}

	@Override
	public int updateResultType(String serviceId) {
		// Returns whatever row count the base DAO's update reports.
		return basedao.update("update FlowPublishService set resultType = 'EXECUTE' where id = ? " , new Object[] {serviceId});
	}
}
