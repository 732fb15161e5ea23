/*
 * Decides for each subscription whether a report mail should go out now, then sends it to the
 * subscribers, and reports errors once the run ends. createSubscribeConditions attaches the
 * table-update records and the data-source codes to every condition. isMeetingCondition checks
 * each condition against those records and its last send time. The transformer and share dealer
 * built here produce and deliver the Mail, using mail settings that are loaded once and kept in
 * mailConfig. onCompleted mails transform failures to the sender and manager addresses and writes
 * share failures to the log.
 */
package com.valdarex.tempo.pa.mail.option;

import com.valdarex.tempo.base.config.DicConfigProperties;
import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeResource;
import com.valdarex.tempo.mail.manager.model.MailInfo;
import com.valdarex.tempo.mail.manager.service.IMailService;
import com.valdarex.tempo.mail.server.bean.Mail;
import com.valdarex.tempo.mshare.model.SubscribeBaseCondition;
import com.valdarex.tempo.mshare.option.ASubscriptionDealer;
import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.pa.mail.mail.model.SubscribeMsgRecordCondition;
import com.valdarex.tempo.pa.mail.model.MsgRecords;
import com.valdarex.tempo.pa.mail.msg.service.ITableMsgService;
import com.valdarex.tempo.portal.dao.ISubscribeConditionDao;
import com.valdarex.tempo.portal.model.SubscribeModel;
import com.valdarex.tempo.subscribe.base.event.ContentTransformerEvent;
import com.valdarex.tempo.subscribe.base.event.ShareEvent;
import com.valdarex.tempo.subscribe.base.listener.ISingleListener;
import com.valdarex.tempo.subscribe.base.model.ResourceCondition;
import com.valdarex.tempo.subscribe.base.model.SubscribeShareModel;
import com.valdarex.tempo.subscribe.base.option.AContentTransformer;
import com.valdarex.tempo.subscribe.base.option.AShareDealer;
import com.valdarex.tempo.utils.DateUtils;
import com.valdarex.tempo.utils.MupBeanUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.httpclient.util.DateUtil;

/**
 * 邮件订阅处理类
 */
public class MailSubscriptionDealer extends ASubscriptionDealer<SubscribeMsgRecordCondition>{
	
	/**
	 * 邮件配置信息
	 */
	private MailInfo mailConfig=null;

	@Override
	public MailInfo getShareConfig() {
		// The result is cached in mailConfig, so the mail service and the dictionary are read only
		// on the first call, and later changes to either are not seen by this instance.
		if(mailConfig==null) {
			IMailService mailService=(IMailService) MupBeanUtils.getBean("mailService");
			mailConfig=mailService.listMailInfo();
			// A non-empty pa_subscribe_mail_manager dictionary value replaces the manager address
			// from the mail service, and onCompleted sends error reports to that address.
			String manager=DicConfigProperties.getPro("pa_subscribe_mail_manager");
			if(manager!=null&&!manager.isEmpty()) {
				mailConfig.setManager(manager);
			}
		}
		return mailConfig;
	}

	@Override
	public AContentTransformer buildContentTransformer(ResourceCondition sub) {
		// The cast expects SubscribeMsgRecordCondition, the class getConditionClass reports, and
		// the configured mail template becomes the default body.
		MailContentTransformer mailTransformer=new MailContentTransformer((SubscribeMsgRecordCondition)sub);
		mailTransformer.setMailDefaultContent(getShareConfig().getMailTemplate());
		return mailTransformer;
	}

	@Override
	public AShareDealer<MailInfo, String, Mail> buildShareDealer(Object shareConfig) {
		return new MailShareDealer((MailInfo)shareConfig);
	}

	@Override
	public boolean isMeetingCondition(ResourceCondition condition) {
		// The checks run in order, and the first one that fails records a step message and returns
		// false: already sent today, no tables, bad update records, mixed batches within one
		// frequency, business data not updated in its period, and finally already sent in the
		// relevant period.
		SubscribeMsgRecordCondition msgConditon=(SubscribeMsgRecordCondition)condition;
		Date sendTime=msgConditon.getHasSendTime();
		if(sendTime!=null && isToday(sendTime)) {//今天发送过了
			recordStepMsg(msgConditon, "今天已经发送过邮件");
			return false;
		}
		//使用表
		Set<String> tableSet=buildConditionUsedTables(msgConditon);
		recordStepMsg(msgConditon, String.format("资源使用到的表：%s", tableSet.isEmpty()?"无":tableSet.toString()));
		if(tableSet.isEmpty()) {//没有使用表
			recordStepMsg(msgConditon, "资源未检测到使用任何表");
			return false;
		}
		String hasResourceTree=msgConditon.getResource().getHasResourceTree();
		if("1".equals(hasResourceTree)) {
			recordStepMsg(msgConditon, "资源中包含组织机构树权限");
		}
		//开始执行
		Map<String,MsgRecords> msgRecords=new HashMap<>();
		Set<String> frequencys=new HashSet<>();
		String minFrequency=null;
		//更新表更新频率
		Map<String,String> frequencyBsTimeMap=new HashMap<>();//对应批次
		// A table with no update record is skipped here, and the check fails after the loop only
		// if none of the tables has one.
		for(String table:tableSet) {
			MsgRecords records=msgConditon.getMsgRecords().get(table);
			if(records!=null) {
				msgRecords.put(table, records);
				//频率
				String frequency=records.getFrequency();
				String bsTime=records.getBsTime();
				String updateTime=records.getUpdateTime();
				if(frequency==null||frequency.trim().isEmpty()) {
					recordStepMsg(msgConditon, String.format("无效的更新频率：%s",frequency));
					return false;
				}
				if(bsTime==null||bsTime.isEmpty()) {
					recordStepMsg(msgConditon, String.format("无效的批次标记：%s", bsTime));
					return false;
				}
				if(updateTime==null||updateTime.isEmpty()||DateUtils.parse(updateTime,"yyyy-MM-dd")==null) {
					recordStepMsg(msgConditon, String.format("更新日期不合法：%s", updateTime));
					return false;
				}
				frequency=frequency.trim();
				// Batches are grouped by the trimmed code before it is raised to day, so codes
				// "30" and "40" are tracked as separate groups even though both count as day
				// later.
				String currentBsTime=frequencyBsTimeMap.get(frequency);
				if(currentBsTime==null) {//记录下来
					currentBsTime=bsTime;
					frequencyBsTimeMap.put(frequency, currentBsTime);
				}else if(!currentBsTime.equals(bsTime)){//同一频率的批次不同，终止发送
					recordStepMsg(msgConditon, String.format("同频率表更新的批次不同：%s, %s, %s",table, bsTime,currentBsTime));
					return false;
				}
				//最小更新频率计算
				if(frequency.compareTo("40")<=0) {//天以下的频率按照天频率处理
					recordStepMsg(msgConditon, String.format("天以下的频率按照天频率处理：%s",frequency));
					frequency="40";
				}
				frequencys.add(frequency);
				// Every code added here sorts at or above "40", so the shortest period used
				// below is at least day.
				if(minFrequency==null) {
					minFrequency=frequency;
				}else {
					if(frequency.compareTo(minFrequency)<0) {
						minFrequency=frequency;
					}
				}
			}
		}
		if(msgRecords.size()==0) {
			recordStepMsg(msgConditon, String.format("没有在【数据更新表】中发现【资源涉及的表】：%s", tableSet));
			return false;
		}
		//业务数据的更新时间是否在当前频率周期内
		Set<Map.Entry<String, MsgRecords>> entrySet=msgRecords.entrySet();
		for(Map.Entry<String, MsgRecords> entry:entrySet) {
			MsgRecords msg=entry.getValue();
			String frequency=msg.getFrequency().trim();
			// This repeats the first loop's raise to day. It uses the trimmed stored code, and
			// the date was already checked to parse.
			if(frequency.compareTo("40")<=0) {//天以下的频率按照天频率处理
				frequency="40";
			}
			Date date=DateUtils.parse(msg.getUpdateTime(), "yyyy-MM-dd");
			// isTimeInCurrentFrequency returns true for any code other than "40", "50" and "60",
			// so a table with such a code always passes this check.
			if(!isTimeInCurrentFrequency(date, frequency)) {
				recordStepMsg(msgConditon, String.format("业务数据本周期未更新：%s, %s",entry.getKey(), msg.getUpdateTime()));
				return false;
			}
		}
		//所有资源频率一样，且与最新发送时间距离是频率的一个周期
		if(frequencys.size()==1) {//同一频率
			recordStepMsg(msgConditon, String.format("同频率：%s",frequencys));
			String frequency=frequencys.iterator().next();
			// For a code outside 40/50/60, any non-null send time counts as already sent, because
			// the period test returns true.
			if(sendTime!=null && isTimeInCurrentFrequency(sendTime, frequency)) {
				recordStepMsg(msgConditon, String.format("同频率已经发送：%s, %s",frequency,DateUtil.formatDate(sendTime, "yyyy-MM-dd")));
				return false;
			}
			recordStepMsg(msgConditon, String.format("同频率未发送：%s",frequency));
		}else {//出现了不同的频率
			recordStepMsg(msgConditon, String.format("不同频率：%s",frequencys));
			// With mixed frequencies only the shortest period counts: with daily and monthly
			// tables last sent yesterday, isToday is false and the method returns true.
			if(sendTime!=null && isTimeInCurrentFrequency(sendTime, minFrequency)) {
				recordStepMsg(msgConditon, String.format("最小频率已经发送：%s, %s",minFrequency,DateUtil.formatDate(sendTime, "yyyy-MM-dd")));
				return false;
			}
		}
		return true;
	}
	/**
	 * 是不是今天
	 * @param date
	 * @return
	 */
	private boolean isToday(Date date) {
		// The deprecated Date getters work in the JVM default time zone, so two moments match when
		// they share a local calendar day.
		Date today=new Date();
		return date.getYear()==today.getYear()&&date.getMonth()==today.getMonth()&&date.getDate()==today.getDate();
	}
	/**
	 * 是不是本周一刻
	 * @param date
	 * @return
	 */
	private boolean isThisWeek(Date date) {
		Date today=new Date();
		// getDay returns 0 for Sunday, so this shift makes Monday 0 and Sunday 6, and a Sunday's
		// week start lies six days earlier.
		int todayDay=(today.getDay()-1+7)%7;//0-6
		int dateDay=(date.getDay()-1+7)%7;//0-6
		//比较两者所在周的周一，跨月的周也能正确判断
		Date todayWeekStart=new Date(today.getYear(),today.getMonth(),today.getDate()-todayDay);
		Date dateWeekStart=new Date(date.getYear(),date.getMonth(),date.getDate()-dateDay);
		return todayWeekStart.equals(dateWeekStart);
	}
	/**
	 * 是不是本月一刻
	 * @param date
	 * @return
	 */
	private boolean isThisMonth(Date date) {
		Date today=new Date();
		return date.getYear()==today.getYear()&&date.getMonth()==today.getMonth();
	}
	/**
	 * 判断时间是否在频率周期下
	 * @param date
	 * @param frequency 天：40；周：50；月：60
	 */
	private boolean isTimeInCurrentFrequency(Date date,String frequency) {
		// Codes other than the three below leave flag true, and callers then treat the date as
		// inside the period.
		boolean flag=true;
		if(frequency.compareTo("40")==0) {//天
			flag=isToday(date);
		}else if(frequency.compareTo("50")==0) {//周
			flag=isThisWeek(date);
		}else if(frequency.compareTo("60")==0) {//月
			flag=isThisMonth(date);
		}
		return flag;
	}
	/**
	 * 构建订阅使用的表的列表
	 * @param condition
	 * @return 
	 * 		Set<table> 表清单
	 */
	private Set<String> buildConditionUsedTables(SubscribeMsgRecordCondition condition){
		HashSet<String> result=new HashSet<>();
		RuntimeResource resource=condition.getResource();//主资源
		List<RuntimeResource> childResource=condition.getChildResource();
		Map<String,String> sourceCodeMap=condition.getSourceCodeMap();
		String tables=resource.getTables();
		// The main resource is scanned only when its tables string is set, while every child
		// resource is passed on and getResourceUsedTables repeats the same empty check.
		if(tables!=null&&!tables.isEmpty()) {
			getResourceUsedTables(resource, sourceCodeMap,result);
		}
		if(childResource!=null) {
			for(RuntimeResource child:childResource) {//子资源
				getResourceUsedTables(child,sourceCodeMap, result);
			}
		}
		return result;
	}
	/**
	 * 计算资源使用的表
	 * @param res
	 * @param sourceCodeMap 数据源ID与数据源code的映射
	 * @param result
	 */
	private void getResourceUsedTables(RuntimeResource res,Map<String,String> sourceCodeMap,Set<String> result) {
		String tables=res.getTables();
		if(tables!=null&&!tables.isEmpty()) {
			// Each entry must have at least five dot-separated parts; with fewer, the split index
			// throws ArrayIndexOutOfBoundsException and the whole check fails with it. The catalog
			// part is read but is not part of the key.
			String[] tableStrings=tables.split(";");
			for(int i=0;i<tableStrings.length;i++) {//data_src.catalog.schema.table.type； 
				String[] split=tableStrings[i].split("\\.");
				String dsId=split[0];
				String catalog=split[1];
				String schema=split[2];
				String table=split[3];
				String type=split[4];
				String sourceCode=sourceCodeMap.get(dsId);//{0000101:sourcecode1,0000102:sourcecode2}
				// Views, and entries whose data-source id is missing from sourceCodeMap, are left
				// out, and the set removes tables shared between the main and child resources.
				if(sourceCode!=null&&"table".equals(type)) {//不考虑视图类型
					result.add(String.format("%s.%s.%s", sourceCode,schema,table).toUpperCase());
				}
			}
		}
	}
	@Override
	public Map<String, SubscribeMsgRecordCondition> createSubscribeConditions() throws Exception {
		// The update records and the data-source map are queried once, and the same map objects
		// are set on every condition, so the query cost does not grow with the number of
		// conditions.
		Map<String, SubscribeMsgRecordCondition> conditions=super.createSubscribeConditions();
		ITableMsgService tableMsgService=(ITableMsgService) MupBeanUtils.getBean("tableMsgService");
		ISubscribeConditionDao conditionDao=(ISubscribeConditionDao) MupBeanUtils.getBean("subscribeConditionDao");
		Map<String, MsgRecords> recordMap=tableMsgService.queryAllUsedMsg();
		Map<String,String> dsInfos=conditionDao.listAllDsName();
		for(SubscribeBaseCondition sc:conditions.values()) {
			SubscribeMsgRecordCondition condition=(SubscribeMsgRecordCondition)sc;
			condition.setSourceCodeMap(dsInfos);
			condition.setMsgRecords(recordMap);
		}
		return conditions;
	}
	@Override
	protected Class<? extends SubscribeBaseCondition> getConditionClass() {
		return SubscribeMsgRecordCondition.class;
	}
	@Override
	protected Object createShareContent(ContentTransformerEvent event,ResourceCondition condtion) {
		// Any transformer result that is not a Mail gives null.
		Object result=event.getResult();
		if(result instanceof Mail) {
			Mail mail=(Mail)event.getResult();
			return mail;
		}
		return null;
	} 
	
	  //对用户的序号排序
	  public Comparator<SubscribeShareModel<SubscribeModel,OrgUser>> subscribeShareComparator = new Comparator<SubscribeShareModel<SubscribeModel,OrgUser>>() {
	  
		  // Orders users by sortNo, highest first: comparing 3 with 5 gives 5-3=2, so the user
		  // with 5 comes first. Users without a sortNo go last, and intValue drops fractions, so
		  // 2.1 and 2.9 tie.
		  public int compare(SubscribeShareModel<SubscribeModel,OrgUser> sub0,SubscribeShareModel<SubscribeModel,OrgUser> sub1) {
			  
			  BigDecimal sort0 = sub0.getUser().getSortNo();
			  BigDecimal sort1 = sub1.getUser().getSortNo();
			  
			  int result = 0;
			  if(sort0 == null && sort1 == null) {
				  result = 0;
			  }else if(sort0 != null && sort1 != null) {
				  result = sort1.intValue() - sort0.intValue() ;
			  }else {
				  result = sort1 == null?-1:1;
			  }
			  return result;
		  }
		 
	};
	  
  
	/**
	 * Splits every argument on semicolons, commas and spaces and drops blank pieces: "a; b" splits
	 * into "a", "" and "b", and the empty piece is skipped. Duplicates are kept, so a sender that
	 * is also the manager appears twice.
	 */
	private List<String> analyseMails(String... mail){
		List<String> mails=new ArrayList<>();
		for(int i=0;i<mail.length;i++) {
			String email=mail[i];
			if(email!=null&&!email.isEmpty()) {
				String[] split=email.split("[;, ]");
				for(int s=0;s<split.length;s++) {
					String smail=split[s].trim();
					if(!smail.isEmpty()) {
						mails.add(smail);
					}
				}
			}
		}
		return mails;
	}
	@Override
	protected void onCompleted() {
		super.onCompleted();
		// The error report goes to the sender plus every manager address, with one <br> line per
		// failed transformer giving the resource name and the message, or 未知 when there is no
		// error info.
		if(this.transformErrors.size()>0) {	
			//给管理员发送转换执行中的错误信息
			MailInfo config = getShareConfig();
			List<String> to=analyseMails(config.getFrom(), config.getManager());
			Mail mail = new Mail();
			mail.setFrom(config.getFrom());
			mail.setSubject("处理订阅遇到错误");
			StringBuilder errorContent = new StringBuilder();
			Set<Map.Entry<String, AContentTransformer>> entrySet=this.transformErrors.entrySet();
			for (Map.Entry<String, AContentTransformer> entry : entrySet) {
				AContentTransformer transformer=entry.getValue();
				Object errorInfo=transformer.getErrorInfo();
				@SuppressWarnings("unchecked")
				SubscribeBaseCondition<SubscribeModel, OrgUser> condition=(SubscribeBaseCondition<SubscribeModel, OrgUser>)transformer.getSubscriptionInfo();
				RuntimeResource resource = condition.getResource();
				if(errorInfo==null) {//未知错误
					errorContent.append(String.format("<br>%s   %s", resource.getName(),"未知"));
				}else if(errorInfo instanceof Exception) {//异常信息
					errorContent.append(String.format("<br>%s   %s", resource.getName(),((Exception) errorInfo).getMessage()));
				}else {//其它错误
					errorContent.append(String.format("<br>%s   %s", resource.getName(),errorInfo.toString()));
				}
			}
			AShareDealer<MailInfo,String,Mail> shareDealer=buildShareDealer(config);
			// The listener is registered before doShare, so a failed send of the error report is
			// only logged and does not raise a further mail.
			shareDealer.addListener("share_error", new ISingleListener() {
				@Override
				public void doAction(EventObject event) {
					ShareEvent se=(ShareEvent)event;
					@SuppressWarnings("unchecked")
					AShareDealer<MailInfo,String,Mail> shareDealer=(AShareDealer<MailInfo,String,Mail>)se.getSource();
					//发送失败，记录日志
					if(shareDealer.getErrorInfo() instanceof Exception) {
						logger.error("给服务器发送错误邮件失败", (Exception)shareDealer.getErrorInfo());
					}else {
						logger.error(String.format("给服务器发送错误邮件失败:%s", shareDealer.getErrorInfo()));
					}
				}
			});
			mail.setContent(errorContent.toString());
			shareDealer.doShare(to,mail);
		}
		if(this.shareErrors.size()>0) {
			// Each failed share dealer is logged on its own, and logErrorOnShare reads the
			// resource name through the source condition that sendMail sets.
			for(int i=0;i<shareErrors.size();i++) {
				@SuppressWarnings({ "unchecked", "rawtypes" })
				AShareDealer<MailInfo,String,Mail> aShareDealer=(AShareDealer)shareErrors.get(i);
				logErrorOnShare(aShareDealer);
			}
		}
	}
	  
	private void logErrorOnShare(AShareDealer<MailInfo,String,Mail> shareDealer) {
		// The source is cast to the condition that sendMail attaches with setSource, and its
		// resource gives the name used in the log line.
		SubscribeBaseCondition<SubscribeModel, OrgUser> condition=(SubscribeBaseCondition<SubscribeModel, OrgUser>)shareDealer.getSource();
		RuntimeResource resource = condition.getResource();
		Object errorInfo=shareDealer.getErrorInfo();
		if(errorInfo==null) {//未知错误
			logger.error(String.format("发送订阅邮件出现错误:%s",resource.getName()));
		}else if(errorInfo instanceof Exception) {//异常信息
			logger.error(String.format("发送订阅邮件出现错误:%s",resource.getName()), (Exception)errorInfo);
		}else {//其它错误
			logger.error(String.format("发送订阅邮件出现错误:%s, 原因:%s",resource.getName(),errorInfo.toString()));
		}
	}
	/**
	 * 给订阅人员发送邮件
	 * @param mail 邮件实体类
	 * @param condition 订阅条件
	 */
	public void sendMail(Mail mail,SubscribeBaseCondition<SubscribeModel,OrgUser> condition) {
		// createShareTarget sorts the subscriber list and returns only email addresses, skipping
		// users who have none.
		List shareTarget=createShareTarget(null, condition.getSubscribers());
		AShareDealer<MailInfo, String, Mail> shareDealer=buildShareDealer(getShareConfig());
		// setSource must come before doShare so that the error listener can reach the resource
		// name through logErrorOnShare.
		shareDealer.setSource(condition);
		shareDealer.addListener("share_error", new ISingleListener() {
			@Override
			public void doAction(EventObject event) throws Exception {
				ShareEvent se=(ShareEvent)event;
				AShareDealer dealer=(AShareDealer)event.getSource();
				logErrorOnShare(dealer);
			}
		});
		shareDealer.doShare(shareTarget, mail);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected List createShareTarget(ContentTransformerEvent transformEvent, List shareTargetList) {
		// Collections.sort reorders the list passed in, so the caller's subscriber list is left
		// sorted by sortNo. sendMail passes null for the event.
		Collections.sort(shareTargetList,subscribeShareComparator);
		List<String> targetList=new ArrayList<>();
		for(Object item:shareTargetList) {
			SubscribeShareModel<SubscribeModel, OrgUser> subModel=(SubscribeShareModel<SubscribeModel, OrgUser>)item;
			OrgUser user=subModel.getUser();
			String mail=user.getEmail();
			if(mail!=null&&!mail.isEmpty()) {
				targetList.add(mail);
			}else {
				// Users without an email are logged by name and code and left out, so the returned
				// list can be shorter than the subscriber list, or empty.
				logger.error(String.format("用户%s(%s)未设置邮箱，无法发送订阅的邮件",user.getName(),user.getCode()));
			}
		}
		return targetList;
	}
	
}
