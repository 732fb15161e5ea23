/*
 * Serves the subscription-management page and its JSON endpoints under /subscribeManager. The
 * index action renders the page with the "subscribemgr" i18n entries embedded as a JSON string.
 * The list endpoints turn the posted parameters into a PageAble and leave paging and filtering to
 * ISubscribeManagerService. getSingleSubscribeInfo builds its own MailSubscriptionDealer for one
 * resource code and reports the last send time, the dealer log, the subscribers and the
 * transformer path. resetHasSendedTime clears a resource's send records through
 * ICaptureSendMailService. The only shared state is the two injected services, so requests do not
 * affect each other here.
 */
package com.valdarex.tempo.subscribe.manager.controller;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.pa.mail.mail.model.SubscribeMsgRecordCondition;
import com.valdarex.tempo.pa.mail.mail.service.ICaptureSendMailService;
import com.valdarex.tempo.pa.mail.option.MailContentTransformer;
import com.valdarex.tempo.pa.mail.option.MailSubscriptionDealer;
import com.valdarex.tempo.portal.model.SubscribeModel;
import com.valdarex.tempo.subscribe.base.model.DealerLog;
import com.valdarex.tempo.subscribe.base.model.SubscribeShareModel;
import com.valdarex.tempo.subscribe.manager.service.ISubscribeManagerService;
import com.valdarex.tempo.utils.DateUtils;
import com.valdarex.tempo.utils.I18nUtils;

import edu.emory.mathcs.backport.java.util.Arrays;
import edu.emory.mathcs.backport.java.util.Collections;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * @ClassName: SubscribeManagerController
 * @Description: 订阅管理开发
 */
@Controller
@RequestMapping("/subscribeManager")
public class SubscribeManagerController {
	/**
	 * Backs the two paged list endpoints, listSubscribe and listUsers.
	 */
	@Autowired
	private ISubscribeManagerService subscribeManagerService;
	
	/**
	 * Used here only to delete a resource's send records.
	 */
	@Autowired
	private ICaptureSendMailService captureSendMailService;
	
	@RequestMapping("/index")
	public ModelAndView index(HttpServletRequest request, HttpServletResponse response){
		ModelAndView modelAndView = new ModelAndView();
		String url = "/subscribemgr/index";
		modelAndView.addObject("request", request);
		modelAndView.setViewName(url);
		// The helper nests the dictionary under "i18ndict", so the next line takes it back out and
		// serializes it for the page script.
		Map<String, Object> i18ns = loadi18nPlugins(request);

		modelAndView.addObject("i18ndict",JSONObject.fromObject(i18ns.get("i18ndict")).toString());
		return modelAndView;
	}
	
	/**
	 * 加载订阅列表头的i18n
	 * @param request 请求参数
	 */
	private Map<String, Object> loadi18nPlugins(HttpServletRequest request){
		Map<String,Object> result = new HashMap<String,Object>();
		// Loads only the "subscribemgr" group of entries for this request.
		Map<String,Object> i18ns = I18nUtils.listI18n(request,new String[]{"subscribemgr"});
		result.put("i18ndict", i18ns);
		return result;
	}
	
	/**
	 * @Title: listSubscribe
	 * @Description: 显示存在订阅的资源
	 * @param param
	 * @param resp
	 * @param request
	 * @return GridView
	 */
	@RequestMapping(value = "/listSubscribe", method = { RequestMethod.POST })
	@ResponseBody
	public GridView listSubscribe(@RequestParam Map<String, Object> param, HttpServletResponse resp, HttpServletRequest request){
		// Null when the parameter is absent; the DAO implementation turns null into an empty
		// search, which lists every subscribed resource.
		String searchWord = (String)param.get("searchWord");
		// Paging settings are read from the same parameter map as the search word.
		PageAble pa = PageAble.createPage(param);
		GridView listRecord = subscribeManagerService.listSubscribeResources(searchWord, pa);
		return listRecord;
	}
	
	@RequestMapping(value = "/getSingleSubscribeInfo" , method = {RequestMethod.POST})
	@ResponseBody
	public Map<String, Object> getSingleSubscribeInfo(@RequestParam String resourceCode,HttpServletResponse resp, HttpServletRequest request){
		Map<String, Object> result = new HashMap<String, Object>();
		// A new dealer per request, limited to this one code, so the conditions map built next is
		// keyed by resource code and holds at most this resource.
		MailSubscriptionDealer dealer = new MailSubscriptionDealer();
		dealer.setSubscribeCodes(Arrays.asList(new String[]{resourceCode}));
		try{
			Map<String,SubscribeMsgRecordCondition> conditions = dealer.createSubscribeConditions();
			SubscribeMsgRecordCondition condition = conditions.get(resourceCode);
			
			// No condition for the code gives errorCode "-1", while any exception below gives
			// errorCode "1" plus its message, so callers can tell the two apart.
			if (condition != null) {
				// The check only adds a line to the dealer log, which is returned below as
				// meetingLog; it changes no other field.
				boolean meeting = dealer.isMeetingCondition(condition);
				if(meeting){
					condition.addDealerLog("当前满足发邮件条件");
				}
				
	            DealerLog dealerLog = condition.getDealerLog();
	            
				// Without a recorded send time the text stays at the fixed "unknown" label.
				// Otherwise the time is formatted as yyyy-MM-dd and compared as a string with
				// DateUtils.getCurrDateStr(), giving the "today" label on a match and the
				// formatted date otherwise.
				String sendedText = "未知";
				Date hasSendTime = condition.getHasSendTime();
				if(hasSendTime != null){
					String sendTime = DateUtils.format(condition.getHasSendTime(), "yyyy-MM-dd");
					if(sendTime.equals(DateUtils.getCurrDateStr())){
						sendedText = "今天";
					} else {
						sendedText = sendTime;
					}
				}
				result.put("hasSendTime", sendedText);
				result.put("meetingLog",dealerLog.getLogs());
				List<SubscribeShareModel<SubscribeModel,OrgUser>> subscribers = condition.getSubscribers();
				// Sorts the condition's own list in place, so shareTarget lists users in the
				// dealer comparator's order.
				Collections.sort(subscribers, dealer.subscribeShareComparator);
				List<OrgUser> orgusers = new ArrayList<OrgUser>();
				for(int i = 0;i < subscribers.size();i ++){
					SubscribeShareModel<SubscribeModel,OrgUser> subscribe = subscribers.get(i);
					
					orgusers.add(subscribe.getUser());
				}
				result.put("shareTarget", orgusers);

				
				// The cast is needed to reach getTempTransformerPath; a transformer of another
				// type throws ClassCastException, which ends in errorCode "1".
				MailContentTransformer transformer = (MailContentTransformer) dealer.buildContentTransformer(condition);
				
				String tempTransformerPath = transformer.getTempTransformerPath();
				result.put("imageAndLogPath", tempTransformerPath);
			} else {
				result.put("errorCode", "-1");
			}
		}catch (Exception e) {
			e.printStackTrace();
			result.put("errorCode", "1");
			result.put("error", e.getMessage());
		}
		
		return result;
	}
	
	@RequestMapping(value = "/resetHasSendedTime" , method = {RequestMethod.POST})
	@ResponseBody
	public Map<String, Object> resetHasSendedTime(@RequestParam String resourceCode,HttpServletResponse resp, HttpServletRequest request){
		Map<String, Object> result = new HashMap<String, Object>();
		// success is always true when this returns; a failing delete propagates as an exception
		// instead of a false flag.
		captureSendMailService.deleteSubscribeSendedByResource(resourceCode);//删除该资源的发送记录
		result.put("success", true);
		return result;
	}
	
	
	public void viewTransformLog(HttpServletResponse resp, HttpServletRequest request){
		
		
	}
	
	public void viewDealerLog(HttpServletResponse resp, HttpServletRequest request){
		
	}
	
	/**
	 * @Title: listSubscribeUsers
	 * @Description: 显示订阅人的信息
	 * @param param
	 * @param resp
	 * @param request
	 * @return GridView
	 */
	@RequestMapping(value = "/listUsers", method = { RequestMethod.POST })
	@ResponseBody
	public GridView listSubscribeUsers(@RequestParam Map<String, Object> param, HttpServletResponse resp, HttpServletRequest request){
		// Null when the parameter is missing; it is passed on unchanged.
		String resourceCode = (String)param.get("resourceCode");
		PageAble pa = PageAble.createPage(param);
		GridView listRecord = subscribeManagerService.listSubscribeUsers(resourceCode, pa);
		return listRecord;
	}
}
