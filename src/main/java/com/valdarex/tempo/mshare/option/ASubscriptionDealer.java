/*
 * Groups subscriptions into conditions, one per key from generateConditionKey, so that the
 * subscribers of the same resource share one condition. createSubscribeConditions uses the
 * subscribeConditionService bean to load the subscriptions for subscribeCodes, the subscribing
 * users, and the report and scene resources. It then attaches each subscription whose resource and
 * user both exist as a subscriber of its condition. subscribeCodes must be set before that call,
 * because it is passed to three of the queries.
 */
package com.valdarex.tempo.mshare.option;

import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeResource;
import com.valdarex.tempo.mshare.model.SubscribeBaseCondition;
import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.portal.model.SubInfo;
import com.valdarex.tempo.portal.model.SubscribeModel;
import com.valdarex.tempo.portal.service.ISubscribeConditionService;
import com.valdarex.tempo.subscribe.base.model.SubscribeShareModel;
import com.valdarex.tempo.subscribe.base.option.AResourceDealer;
import com.valdarex.tempo.utils.DateUtils;
import com.valdarex.tempo.utils.MupBeanUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class ASubscriptionDealer<C extends SubscribeBaseCondition> extends AResourceDealer {

    /**
     *  日志
     */
	protected static Logger logger = Logger.getLogger(ASubscriptionDealer.class);

	/**
	 * 允许重复分享
	 */
	protected boolean allowDuplicateShare = false;

    private List<String> subscribeCodes;


    /**
     * 创建订阅条件
     * @return 返回订阅条件Map key为订阅条件的key
     * @throws Exception
     */
	@SuppressWarnings("unchecked")
	protected Map<String, C> createSubscribeConditions() throws Exception {
		// LinkedHashMap keeps conditions in the order their first subscription appears in
		// listAllSubs.
		Map<String, C> conditions = new LinkedHashMap<String,C>();
		try {
		    ISubscribeConditionService conditionDao = (ISubscribeConditionService) MupBeanUtils.getBean("subscribeConditionService");
		    //订阅集合
			List<SubInfo> listAllSubs = conditionDao.listSubs(subscribeCodes);
			//用户集合
			Map<String, OrgUser> subUsers = conditionDao.listAllSubOrgUser();
			//资源集合
			Map<String, RuntimeResource> allResource = new HashMap<String,RuntimeResource>();
			Map<String, RuntimeResource> reportMap = conditionDao.listAllSubscribeReport(subscribeCodes);
			Map<String, RuntimeResource> sceneMap = conditionDao.listAllSubscribeScene(subscribeCodes);
		    allResource.putAll(reportMap);
		    // Scenes are put after reports, so a scene whose code equals a report code replaces
		    // that report in the lookup.
		    allResource.putAll(sceneMap);
		    
		    //仪表盘资源
			Map<String,List<RuntimeResource>> reportChildResource = conditionDao.listReportChildrenResource(reportMap.values());
			C condition = null;
			SubscribeModel subModel = null;
			for (SubInfo subInfo : listAllSubs) {
				subModel = subInfo.getSubModel();
                String userId = subModel.getUserId();
                String resKey = subModel.getCode();
                RuntimeResource resource = allResource.get(resKey);
                // Subscriptions are looked up by their code, so a code absent from both the report
                // and the scene maps drops that subscription.
                if (resource == null) { //资源不存在
                	continue;
                }
                OrgUser orgUser = subUsers.get(userId);
                if (orgUser == null) { //用户不存在
                	continue;
                }
                String condtionKey = generateConditionKey(resource,subModel);
				condition = conditions.get(condtionKey);
				// Only the first subscription for a key creates the condition, so its resource,
				// child resources and hasSendTime come from that subscription. Later subscriptions
				// with the same key only add subscribers.
				if (condition == null) {
					condition = (C) newCondition();
					condition.setResource(resource);
					condition.setConditonKey(condtionKey);
					if (!allowDuplicateShare && subInfo.getSendTime()!=null) {
						// The send time is parsed with the day-only pattern, so any time of day is
						// not kept.
						condition.setHasSendTime(DateUtils.parse(subInfo.getSendTime(),"yyyy-MM-dd"));
					}
					if ("report".equals(resource.getType())) {
						condition.setChildResource(reportChildResource.get(resource.getCode()));
					}
					conditions.put(condtionKey, condition);
				}
                // Every matching subscription adds one subscriber, even if the same user appears
                // more than once under a key.
                condition.getSubscribers().add(new SubscribeShareModel(subModel,orgUser));
			}
		} catch (InstantiationException |IllegalAccessException e) {
			logger.error("订阅条件类实例化失败",e);
			throw e;
		}
		return conditions;
	}


	/**
	 * 获取allowDuplicateShare
	 * @return
	 */
	public boolean isAllowDuplicateShare() {
		return allowDuplicateShare;
	}

	/**
	 * 设置allowDuplicateShare
	 * @param allowDuplicateShare
	 */
	public void setAllowDuplicateShare(boolean allowDuplicateShare) {
		this.allowDuplicateShare = allowDuplicateShare;
	}

    /**
     * 获取订阅编码
     * @return
     */
    public List<String> getSubscribeCodes() {
        return subscribeCodes;
    }

    /**
     * 设置订阅编码
     * @param subscribeCodes
     */
    public void setSubscribeCodes(List<String> subscribeCodes) {
        this.subscribeCodes = subscribeCodes;
    }
}
