/*
 * Decides which mail subscriptions may be sent, in two ways. detect loads all subscriptions,
 * resources, table update records and data-source name mappings. It keeps each subscription whose
 * tables report as updated, then saves and starts capture-and-send for those IDs. newDetect runs a
 * MailSubscriptionDealer and reacts to its events, counting screenshot failures per key per day in
 * SysCache, while a cached status flag stays 1 until all subscriptions complete.
 */
package com.valdarex.tempo.pa.mail.mail.service.impl;

import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeResource;
import com.valdarex.tempo.mail.server.bean.Mail;
import com.valdarex.tempo.mshare.model.SubscribeBaseCondition;
import com.valdarex.tempo.pa.mail.mail.dao.IDetectMailDao;
import com.valdarex.tempo.pa.mail.mail.model.SubscribeMsgRecordCondition;
import com.valdarex.tempo.pa.mail.mail.service.ICaptureSendMailService;
import com.valdarex.tempo.pa.mail.mail.service.IDetectMailService;
import com.valdarex.tempo.pa.mail.mail.util.CaptureSendMailUtil;
import com.valdarex.tempo.pa.mail.model.MsgRecords;
import com.valdarex.tempo.pa.mail.msg.service.ITableMsgService;
import com.valdarex.tempo.pa.mail.option.MailShareDealer;
import com.valdarex.tempo.pa.mail.option.MailSubscriptionDealer;
import com.valdarex.tempo.portal.model.SubInfo;
import com.valdarex.tempo.portal.model.SubscribeModel;
import com.valdarex.tempo.subscribe.base.event.ShareEvent;
import com.valdarex.tempo.subscribe.base.listener.ISingleListener;
import com.valdarex.tempo.subscribe.base.option.AContentTransformer;
import com.valdarex.tempo.syscache.service.SysCacheServiceFacade;
import com.valdarex.tempo.utils.DateUtils;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DetectMailService implements IDetectMailService {

	@Autowired
	private ITableMsgService tableMsgService;
	
	@Autowired
	private ICaptureSendMailService captureSendMailService; 
	
	@Autowired
	private IDetectMailDao detectMailDao;
	
	private Logger logger = Logger.getLogger(DetectMailService.class);
	
	/**
	 * Drops each entry whose key does not contain today's date string, so only today's counters
	 * remain; keys are gathered first and removed in a second pass instead of during iteration
	 * over the live key set.
	 */
	private void removeOldTrys(Map<String, Integer> tryMap, String today){
		if(tryMap.isEmpty()) return;
		List<String> removeList = new ArrayList<String>();
		Set<String> set = tryMap.keySet();
		for(String key : set){
			if(!key.contains(today)) removeList.add(key);
		}
		if(removeList.isEmpty()) return;
		for(String oldKey : removeList){
			tryMap.remove(oldKey);
		}
	}
	/**
	 * The counter key is the given key plus "_" plus today, e.g. "k" on day D gives "k_D". The
	 * first call that day stores 1, later calls 2, 3 and so on, and the new count is returned.
	 */
	private Integer addTryCount(Map<String, Integer> tryMap, String key, String today){
		String todayKey = key+"_"+today;
		Integer count = tryMap.get(todayKey);
		if(count == null) {
			count = 1;
		}else {
			count = count + 1;
		}
		tryMap.put(todayKey, count);
		return count;
	}
	/**
	 * A missing cache entry starts a new map; the map is put back under the same cache key so a
	 * newly created one is stored.
	 */
	private Integer updateTodayTryCount(String key){
		@SuppressWarnings("unchecked")
		Map<String, Integer> trys = (Map<String, Integer>) SysCacheServiceFacade.get(CaptureSendMailUtil.SEND_MAIL_TRY_TRANS_TIMES);
		if(trys == null) trys = new HashMap<String, Integer>();
		String today = DateUtils.getCurrDateStr();
		removeOldTrys(trys,today);
		Integer count = addTryCount(trys, key, today);
		SysCacheServiceFacade.put(CaptureSendMailUtil.SEND_MAIL_TRY_TRANS_TIMES, trys);
		return count;
	}
	
	@Override
	public boolean newDetect() {
		// Only the all_subscribe_completed listener below resets this flag to 0.
		SysCacheServiceFacade.put(CaptureSendMailUtil.SEND_MAIL_STATUS_CACHE, 1);
		final MailSubscriptionDealer dealer = new MailSubscriptionDealer();
		// Every listener has to be added before dealSubscription is called at the end.
		dealer.addListener("transform_completed", new ISingleListener() {
			@Override
			public void doAction(EventObject event) {
			}
		});
		dealer.addListener("transform_failed", new ISingleListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void doAction(EventObject event) {
				//当天截图失败达到maxCount次后，发送无图邮件并更新订阅发送状态
				AContentTransformer<SubscribeBaseCondition, Mail> source = (AContentTransformer<SubscribeBaseCondition, Mail>)event.getSource();
				SubscribeMsgRecordCondition condition = (SubscribeMsgRecordCondition)source.getSubscriptionInfo();
				Integer count = DetectMailService.this.updateTodayTryCount(condition.getConditonKey());
				int maxCount = 3;
				// With maxCount 3, the first and second failure of a day do nothing; the third and
				// any later failure that day send the blank mail.
				if(null == count || count < maxCount) {
					//当天尝试次数小于maxCount次，不发邮件
				}else {
					// The update is made by resource code before the blank mail is built and sent
					// through the same dealer.
					DetectMailService.this.captureSendMailService.updateSubscribeSendedByResource(condition.getResource().getCode());
					Mail blankMail = source.getContentOnBlank();
					dealer.sendMail(blankMail, condition);
					DetectMailService.this.logger.info(String.format("截图尝试次数大于%s次，发送无图邮件，资源:%s", maxCount, condition.getResource().getName()));
				}
			}
		});
		dealer.addListener("share_completed", new ISingleListener() {
			@Override
			public void doAction(EventObject event) {
				ShareEvent e = (ShareEvent) event;
				// This local dealer shadows the outer one; it is the MailShareDealer from the
				// event, and its source is the subscription condition.
				MailShareDealer dealer = (MailShareDealer) e.getSource();
				SubscribeMsgRecordCondition condition = (SubscribeMsgRecordCondition) dealer.getSource();
				DetectMailService.this.captureSendMailService.updateSubscribeSendedByResource(condition.getResource().getCode());
			}
		});
		dealer.addListener("share_failed", new ISingleListener() {
			@Override
			public void doAction(EventObject event) {
				
			}
		});
		dealer.addListener("all_subscribe_completed", new ISingleListener() {
			@Override
			public void doAction(EventObject event) {
				DetectMailService.this.logger.info("===============所有完成");
				SysCacheServiceFacade.put(CaptureSendMailUtil.SEND_MAIL_STATUS_CACHE, 0);
			}
		});
		dealer.dealSubscription();
		return true;
	}
	
	
	@Override
	public boolean detect() {
		Map<String, MsgRecords> recordMap = tableMsgService.queryAllMsg();
		List<SubInfo> listAllSubs = detectMailDao.listAllSubs();
		Map<String, List<RuntimeResource>> res =  detectMailDao.listAllResource();
		Map<String, String> dsInfos = detectMailDao.listAllDsName();
		List<String> subscribes = new ArrayList<String>();
		for(SubInfo info : listAllSubs) {
			SubscribeModel model = info.getSubModel();
			// Resources are looked up by subscription code, and subscriptions with none are
			// skipped. The first resource supplies the type and the name used in logs.
			List<RuntimeResource> rs = res.get(model.getCode());
			if(rs == null) continue;
			RuntimeResource firstRs = rs.get(0);
			// A scene is judged only on the first resource's tables. A null from resolveTables is
			// passed to isUpdatedOver unchanged.
			if("scene".equals(firstRs.getType())) {//scene 类型不存在多张报告
				List<MsgRecords> rcds = this.resolveTables(firstRs.getTables(), recordMap, dsInfos);
				String updateOver = tableMsgService.isUpdatedOver(rcds, info.getSendTime());//null 表示更新完毕，否则未更新完毕
				if(updateOver == null) {
					logger.info(String.format("场景:[%s]满足发送邮件条件", firstRs.getName()));
					subscribes.add(info.getSubId());
				}else {
					logger.info(String.format("场景:[%s]不满足发送邮件条件[%s]", firstRs.getName(), updateOver));
				}
				continue;
			}
			//主题、报表
			boolean fit = true;
			// For themes and reports, tables of resources 1 onward are checked. It fits only if at
			// least one resolves to records and every such list reports updated. With a single
			// resource the loop never runs, allTablesIsNull stays true, and nothing is sent.
			boolean allTablesIsNull = true;
			String updateOver = null;
			for(int i = 1; i < rs.size(); i++) {
				List<MsgRecords> rcds = this.resolveTables(rs.get(i).getTables(), recordMap, dsInfos);
				if(rcds == null || (rcds != null && rcds.size()<=0)) continue;
				allTablesIsNull = false;
				updateOver = tableMsgService.isUpdatedOver(rcds, info.getSendTime());//null 表示更新完毕，否则未更新完毕
				if(updateOver == null) continue;
				fit = false;
				break;
			}
			if(fit && !allTablesIsNull) {
				logger.info(String.format("主题/报告:[%s]满足发送邮件条件", firstRs.getName()));
				subscribes.add(info.getSubId());
			}else {
				logger.info(String.format("主题/报告:[%s]不满足发送邮件条件[%s, allTablesIsNull:%s]", firstRs.getName(), updateOver, allTablesIsNull));
			}
		}
		// Send records are saved before capture-and-send starts, and both are skipped when no
		// subscription fits.
		if(subscribes.size()>0) {
			logger.info("需发送邮件的订阅ID包括: " + StringUtils.join(subscribes, ","));
			captureSendMailService.saveSubscribeSend(subscribes);
			captureSendMailService.captureSendMails(subscribes);
		}
		return true;
	}

	/**
	 * Each semicolon-separated entry is split on dots. Part 0 is the data source name, replaced by
	 * its dsInfos mapping if present; parts 2 and 3 give schema and table, and part 4 must be
	 * "table". Example: "a.x.s.t.table" with a→DS looks up "DS.S.T". Unmatched keys are skipped,
	 * so the result may be empty; null means there was no table text.
	 */
	private List<MsgRecords> resolveTables(String tables, Map<String, MsgRecords> recordMap, Map<String, String> dsInfos){
		if(tables == null || tables.trim().length() == 0) {
			logger.info("要判断的场景不存在表信息");
			return null;
		}
		logger.info("要判断的场景表信息为: " + tables);
		List<MsgRecords> records = new ArrayList<MsgRecords>();
		String [] ts = tables.split(";");
		for(String t : ts) {
			if(t!= null && t.trim().length() > 0) {
				String [] r = t.split("\\.");
				String dsName = r[0];
				if(dsInfos.get(dsName) != null) dsName = dsInfos.get(dsName);
				if("table".equals(r[4])) {
					String param = dsName+"."+r[2]+"."+r[3];
					MsgRecords record = recordMap.get(param.toUpperCase());
					if(record !=null) records.add(record);
				}
			}
		}
		return records;
	}
	
}
