/*
 * Records and reports calls of published flow services. It saves, updates, loads and deletes log
 * rows, returns the latest five, and counts results. It also answers filtered queries: a paged log
 * list with service names, counts grouped by run result, counts per month, and the three services
 * with the highest success or failure rate. The statistics queries share the optional serviceName,
 * client, starttime and endtime filters, with endtime turned into an exclusive bound at the next
 * midnight. The monthly query picks its SQL from the dialect reported by the base DAO.
 */
package com.valdarex.tempo.designer.mine.publish.dao.impl;

import com.valdarex.tempo.designer.mine.publish.dao.IFlowPublishServiceLogDao;
import com.valdarex.tempo.designer.mine.publish.model.FlowPublishServiceLog;
import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.transform.Transformers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public class FlowPublishServiceLogDaoImpl implements IFlowPublishServiceLogDao{
	@Autowired
	private IBaseDao<FlowPublishServiceLog, String> basedao;

	/**
	 * Parses a yyyy-MM-dd string and adds one day, so a "< dayAfter(D)" filter keeps every time on
	 * day D itself. It returns null when parsing gives null.
	 */
	private static Date dayAfter(String endtime) {
		Date end = DateUtils.parse(endtime, "yyyy-MM-dd");
		return end == null ? null : org.apache.commons.lang3.time.DateUtils.addDays(end, 1);
	}
	
	

	@Override
	public FlowPublishServiceLog save(FlowPublishServiceLog log) {
		return basedao.save(log);
	}



	@Override
	public void update(FlowPublishServiceLog log) {
		basedao.update(log);
	}



	@SuppressWarnings("unchecked")
	@Override
	public List<FlowPublishServiceLog> lastFiveLogs(String id) {
		// Newest first by runTime, capped at five rows; fewer come back when fewer exist.
		return basedao.getSession().createQuery("from FlowPublishServiceLog where  serviceId=? order by runTime desc")
				.setParameter(0, id).setFirstResult(0).setMaxResults(5).list();
	}



	@Override
	public int successCount(String id) {
		// Counts rows with runResult 1 for the service; failCount does the same for 0.
		return (int) basedao.count("from FlowPublishServiceLog where  runResult = 1 and serviceId=?", new String[]{id});
	}



	@Override
	public int failCount(String id) {
		return (int) basedao.count("from FlowPublishServiceLog where  runResult = 0 and serviceId=?", new String[]{id});
	}



	@Override
	public FlowPublishServiceLog getLog(String id) {
		return basedao.getSession().get(FlowPublishServiceLog.class, id);
	}



	@Override
	public void deleteByServiceId(String id) {
		basedao.delete("delete from FlowPublishServiceLog where serviceId=?", new String[]{id});
		
	}



	@Override
	public GridView page(Map params, PageAble pa) {
		 // Every filter is optional and blank values are ignored.
		 String serviceName = MapUtils.getString(params,"serviceName",null);
		 String client = MapUtils.getString(params,"client",null);
		 String result = MapUtils.getString(params,"result",null);
		 String starttime = MapUtils.getString(params,"starttime",null);
		 String endtime = MapUtils.getString(params,"endtime",null);
		 // The constructor expression fills each log with the joined service's name, so only logs
		 // whose service row still exists appear.
		 String hql = "select new FlowPublishServiceLog(log.id,log.serviceId,ser.name, log.runTime, log.runResult, log.client, log.type) "
		 		+ "from FlowPublishServiceLog log , FlowPublishService ser where "
		 		+ "log.serviceId = ser.id ";
		 
		 // Parameters are collected in placeholder order and passed positionally.
		 List ps = new ArrayList();
		 if (StringUtils.isNotBlank(serviceName)) {
			hql += " and ser.name like ?";
			ps.add("%" + serviceName + "%");
		 }
		 if (StringUtils.isNotBlank(client)) {
				hql += " and log.client like ?";
				ps.add("%" + client + "%");
			 }
		 if (StringUtils.isNotBlank(result)) {
			hql += " and log.runResult = ?";
			// A non-numeric result value makes Integer.valueOf throw NumberFormatException.
			ps.add(Integer.valueOf(result));
		 }
		 if (StringUtils.isNotBlank(starttime)) {
				hql += " and log.runTime >= ?";
				ps.add(DateUtils.parse(starttime, "yyyy-MM-dd"));
			 }
		 if (StringUtils.isNotBlank(endtime)) {
				hql += " and log.runTime < ?";
				ps.add(dayAfter(endtime));
			 }
		 hql+= " order by runTime desc";
		 return  basedao.list(hql, ps.toArray(), pa);
	}



	@SuppressWarnings("deprecation")
	@Override
	public List status(Map params) {
		String serviceName = MapUtils.getString(params,"serviceName",null);
		String client = MapUtils.getString(params,"client",null);
		String starttime = MapUtils.getString(params,"starttime",null);
		String endtime = MapUtils.getString(params,"endtime",null);
		// Each result row is a map with key "c" for the count and "r" for the runResult value of
		// that group.
		String hql = "select new map(count(1) as c, log.runResult as r)  from FlowPublishServiceLog log , FlowPublishService ser where "
				+ "log.serviceId = ser.id ";
		List ps = new ArrayList();
		 if (StringUtils.isNotBlank(serviceName)) {
				hql += " and ser.name like ?";
				ps.add("%" + serviceName + "%");
			 }
		 if (StringUtils.isNotBlank(client)) {
				hql += " and log.client like ?";
				ps.add("%" + client + "%");
		 }
		 if (StringUtils.isNotBlank(starttime)) {
				hql += " and log.runTime >= ?";
				ps.add(DateUtils.parse(starttime, "yyyy-MM-dd"));
			 }
		 if (StringUtils.isNotBlank(endtime)) {
				hql += " and log.runTime < ?";
				ps.add(dayAfter(endtime));
			 }
		 hql += "group by log.runResult";
		Query query =  basedao.getSession().createQuery(hql);
		for(int i=0;i<ps.size();i++){
			query.setParameter(i, ps.get(i));
		}
		return query.list();
	}



	@SuppressWarnings({ "deprecation"})
	@Override
	public List month(Map params) {
		String serviceName = MapUtils.getString(params,"serviceName",null);
		String client = MapUtils.getString(params,"client",null);
		String starttime = MapUtils.getString(params,"starttime",null);
		String endtime = MapUtils.getString(params,"endtime",null);
		String hql = "";
		// Only Informix and MySQL use MONTH(), which yields a month number; every other dialect
		// uses to_char(..., 'MM'), which yields two-digit text, so the type of "r" depends on the
		// database.
		if (basedao.getDialectString().toLowerCase().indexOf("informix") <= -1 && basedao.getDialectString().toLowerCase().indexOf("mysql") <= -1) {
			// neither informix nor mysql database
			hql = "select count(1) as c, to_char(lg.RUNTIME, 'MM') as r from PF_TEMPO_FlOWPUB_SERVLOG lg "
							+ ", PF_TEMPO_FlOWPUBLISH_SERVICE ser "
							+ "where lg.SERVICEID = ser.id ";
		}else {
			hql = "select count(1) as c, MONTH(lg.RUNTIME) as r from " 
					+ " PF_TEMPO_FlOWPUB_SERVLOG lg "
					+ ", PF_TEMPO_FlOWPUBLISH_SERVICE ser "
					+ "where lg.SERVICEID = ser.id ";
		}
		List ps = new ArrayList();
		 if (StringUtils.isNotBlank(serviceName)) {
				hql += " and ser.NAME like ?";
				ps.add("%" + serviceName + "%");
			 }
		 if (StringUtils.isNotBlank(client)) {
				hql += " and lg.CLIENT like ?";
				ps.add("%" + client + "%");
		 }
		 if (StringUtils.isNotBlank(starttime)) {
				hql += " and lg.RUNTIME >= ?";
				ps.add(DateUtils.parse(starttime, "yyyy-MM-dd"));
			 }
		 if (StringUtils.isNotBlank(endtime)) {
				hql += " and lg.RUNTIME < ?";
				ps.add(dayAfter(endtime));
			 }
		 // Informix groups by the alias r, MySQL repeats MONTH(), and the others repeat the
		 // to_char expression.
		 if (basedao.getDialectString().toLowerCase().indexOf("informix") > -1) {
			 hql += " group by r";
		 }else if(basedao.getDialectString().toLowerCase().indexOf("mysql") > -1){
			 hql += " group by MONTH(lg.RUNTIME)";
		 }else {
			 hql += " group by to_char(lg.RUNTIME, 'MM')";
		 }
		SQLQuery query =  basedao.getSession().createSQLQuery(hql);
		for(int i=0;i<ps.size();i++){
			query.setParameter(i, ps.get(i));
		}
		// Declaring the scalars limits each map to the keys "c" and "r".
		query.addScalar("c");
		query.addScalar("r");
		query.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
		return   query.list();
	}



	@Override
	public List highestSuccessRates(Map params) {
		String serviceName = MapUtils.getString(params,"serviceName",null);
		String client = MapUtils.getString(params,"client",null);
		String starttime = MapUtils.getString(params,"starttime",null);
		String endtime = MapUtils.getString(params,"endtime",null);
		// Assumes runResult is 0 or 1, so the sum counts successes. For a service with 3 successes
		// in 4 calls, tt is 3/4 and r is 3/4*100. min(ser.NAME) supplies the name because grouping
		// is by SERVICEID only.
		String hql = "select count(1) as c, sum(lg.RUNRESULT)/count(1)*100 as r, sum(lg.RUNRESULT)/count(1) as tt,min(ser.NAME) as n  from PF_TEMPO_FlOWPUB_SERVLOG lg "
				+ ", PF_TEMPO_FlOWPUBLISH_SERVICE ser "
				+ "where lg.SERVICEID = ser.id ";
		List ps = new ArrayList();
		 if (StringUtils.isNotBlank(serviceName)) {
				hql += " and ser.NAME like ?";
				ps.add("%" + serviceName + "%");
			 }
		 if (StringUtils.isNotBlank(client)) {
				hql += " and lg.CLIENT like ?";
				ps.add("%" + client + "%");
		 }
		 if (StringUtils.isNotBlank(starttime)) {
				hql += " and lg.RUNTIME >= ?";
				ps.add(DateUtils.parse(starttime, "yyyy-MM-dd"));
			 }
		 if (StringUtils.isNotBlank(endtime)) {
				hql += " and lg.RUNTIME < ?";
				ps.add(dayAfter(endtime));
			 }
		 // Sorting by tt descending and capping at three returns the three services with the
		 // highest success share.
		 hql += "group by lg.SERVICEID order by tt desc";
			SQLQuery query =  basedao.getSession().createSQLQuery(hql);
			for(int i=0;i<ps.size();i++){
				query.setParameter(i, ps.get(i));
			}
			// tt is used only for ordering and is left out of the returned maps.
			query.addScalar("c");
			query.addScalar("r");
			query.addScalar("n");
			query.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
			query.setMaxResults(3);
			return query.list();
	}



	@Override
	public List highestFailureRates(Map params) {
		String serviceName = MapUtils.getString(params,"serviceName",null);
		String client = MapUtils.getString(params,"client",null);
		String starttime = MapUtils.getString(params,"starttime",null);
		String endtime = MapUtils.getString(params,"endtime",null);
		// r is 100 minus the success percentage. The ascending sort on tt puts the lowest success
		// shares, and so the highest failure rates, first.
		String hql = "select count(1) as c, 100-sum(lg.RUNRESULT)/count(1)*100  as r, sum(lg.RUNRESULT)/count(1) as tt, min(ser.NAME) as n from PF_TEMPO_FlOWPUB_SERVLOG lg, "
				+ " PF_TEMPO_FlOWPUBLISH_SERVICE ser "
				+ "where lg.SERVICEID = ser.id";
		List ps = new ArrayList();
		 if (StringUtils.isNotBlank(serviceName)) {
				hql += " and ser.NAME like ?";
				ps.add("%" + serviceName + "%");
			 }
		 if (StringUtils.isNotBlank(client)) {
				hql += " and lg.CLIENT like ?";
				ps.add("%" + client + "%");
		 }
		 if (StringUtils.isNotBlank(starttime)) {
				hql += " and lg.RUNTIME >= ?";
				ps.add(DateUtils.parse(starttime, "yyyy-MM-dd"));
			 }
		 if (StringUtils.isNotBlank(endtime)) {
				hql += " and lg.RUNTIME < ?";
				ps.add(dayAfter(endtime));
			 }
		 hql += " group by lg.SERVICEID order by tt";
			SQLQuery query =  basedao.getSession().createSQLQuery(hql);
			for(int i=0;i<ps.size();i++){
				query.setParameter(i, ps.get(i));
			}
			query.addScalar("c");
			query.addScalar("r");
			query.addScalar("n");
			query.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
			query.setMaxResults(3);
			return query.list();
	}


}
