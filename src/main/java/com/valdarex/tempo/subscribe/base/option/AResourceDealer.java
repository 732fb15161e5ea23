/*
 * Coordinates a batch of subscriptions: a subclass builds the conditions, and each accepted one
 * gets a content transformer scheduled on a single-thread executor. Transformer events are relayed
 * to this dealer's own listeners; a completed transform is shared through a share dealer, and each
 * finished condition, success or failure, is removed from the in-progress map and announced. That
 * announcement starts more conditions from the wait list, keeping at most ten in progress, and
 * when none remain the executor is shut down and an all-completed event carries every condition.
 */
package com.valdarex.tempo.subscribe.base.option;

import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeResource;
import com.valdarex.tempo.subscribe.base.event.ContentTransformerEvent;
import com.valdarex.tempo.subscribe.base.event.ShareEvent;
import com.valdarex.tempo.subscribe.base.event.SubscribeDealerEvent;
import com.valdarex.tempo.subscribe.base.listener.ABaseEventSource;
import com.valdarex.tempo.subscribe.base.listener.ISingleListener;
import com.valdarex.tempo.subscribe.base.model.DealerLog;
import com.valdarex.tempo.subscribe.base.model.ResourceCondition;
import com.valdarex.tempo.subscribe.base.model.SubscribeShareModel;

import java.util.Collection;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * 
 * @Description: 资源处理类，获取全部子集资源的订阅(转换,分享)情况
 *
 * @param <C>
 *            提交任务参数
 */
public abstract class AResourceDealer<C extends ResourceCondition> extends ABaseEventSource {
	protected final Logger logger = Logger.getLogger(AResourceDealer.class);
	// 开始启动
	public static final String LISTENER_TYPE_TRANSFORM_START = "transform_start";
	// 执行完成
	public static final String LISTENER_TYPE_TRANSFORM_COMPLETED = "transform_completed";
	// 执行异常
	public static final String LISTENER_TYPE_TRANSFORM_FAILED = "transform_failed";
	// 分享完成
	public static final String LISTENER_TYPE_SHARE_COMPLETED = "share_completed";
	// 分享错误
	public static final String LISTENER_TYPE_SHARE_FAILED = "share_failed";
	// 单个条件订阅完成,成功或失败
	public static final String LISTENER_TYPE_SINGLE_SUBSCRIBE_COMPLETED = "single_subscribe_completed";
	// 全部完成
	public static final String LISTENER_TYPE_ALL_COMPLETED = "all_subscribe_completed";
	
	//转换调度器
	private ScheduledExecutorService formaterExecutor;
	//调度日志
	private DealerLog dealerLog = new DealerLog();


	/**
	 * A null condition sends the message to the dealer-wide log, for failures that happen before
	 * any condition exists.
	 */
	protected void recordStepMsg(C condition, Object msg) {
		if (condition == null) {
			this.dealerLog.addLog(msg);
			return;
		}
		condition.addDealerLog(msg);
	}

	/**
	 * 生成Condition 主键，（默认使用资源主键,若有订阅到两边应用的，需覆盖以存储两条记录）
	 * 
	 * @param resource
	 * @param subscribeModel
	 * @return
	 */
	protected String generateConditionKey(RuntimeResource resource, Object subscribeModel) {
		// Uses the resource code, so two conditions on the same resource get the same key unless a
		// subclass overrides this.
		return resource.getCode();
	}
	// 全部任务开始执行后执行，单次任务不做通知
	protected void onAllTransfromerStarted(){}

	/**
	 * Map keys should match each condition's conditonKey, since completion looks the condition up
	 * by that key.
	 */
	protected abstract Map<String, C> createSubscribeConditions() throws Exception;

	public DealerLog getDealerLog() {
		return dealerLog;
	}

	/**
	 * Keyed by condition key and cleared at the start of each run, so they hold only the latest
	 * run's failures.
	 */
	protected Map<String, AContentTransformer> transformErrors = new LinkedHashMap<String, AContentTransformer>();
	protected Map<String, AShareDealer> shareErrors = new LinkedHashMap<String, AShareDealer>();

	protected C newCondition() throws InstantiationException, IllegalAccessException {
		// The condition class needs an accessible no-argument constructor.
		return getConditionClass().newInstance();
	}

	// C.class
	protected abstract Class<C> getConditionClass();

	protected abstract boolean isMeetingCondition(C condition);

	protected abstract Object getShareConfig();

	protected abstract AContentTransformer buildContentTransformer(C condition);

	protected abstract Object createShareContent(ContentTransformerEvent transformEvent, C condition);

	protected abstract AShareDealer buildShareDealer(Object shareConfig);

	/**
	 * Binds a listener to the condition whose transformer it is registered on.
	 */
	private abstract class ATransListener implements ISingleListener {
		protected C condtion;

		public ATransListener(C condtion) {
			super();
			this.condtion = condtion;
		}

	}

	private class TransErrorListener extends ATransListener {

		public TransErrorListener(C condtion) {
			super(condtion);
		}

		@Override
		public void doAction(EventObject event) {
			ContentTransformerEvent transEvent = (ContentTransformerEvent) event;
			AContentTransformer source = (AContentTransformer) transEvent.getSource();
			// Records the failing transformer, relays the event, then finishes the condition so
			// processing moves on.
			transformErrors.put(condtion.getConditonKey(), source);
			notifyListenerEvents(LISTENER_TYPE_TRANSFORM_FAILED, transEvent);
			tryCompleted(condtion.getConditonKey());
		}
	}
	
	private class TransStartedListener implements ISingleListener{

		@Override
		public void doAction(EventObject event) {
			// Locks the dealer so the in-progress map isn't changed while scanned; returns at the
			// first transformer that hasn't begun. The check runs on every started event, so the
			// hook may run again as new conditions enter.
			synchronized (AResourceDealer.this) {
				Collection<C> values = dealingLing.values();
				for (C condition : values) {
					if (!condition.getContentTransformer().hasBeginning()) {
						return;
					}
				}
				// 所有都转换开始了，执行
				onAllTransfromerStarted();
			}
		}
		
	}

	private class TransStartListener extends ATransListener {

		public TransStartListener(C condtion) {
			super(condtion);
		}

		@Override
		public void doAction(EventObject event) {
			ContentTransformerEvent transformEvent = (ContentTransformerEvent) event;
			notifyListenerEvents(LISTENER_TYPE_TRANSFORM_START, transformEvent);
		}
	}

	private class TransCompleteListener extends ATransListener {

		public TransCompleteListener(C condtion) {
			super(condtion);
		}

		@Override
		public void doAction(EventObject event) {
			ContentTransformerEvent transformEvent = (ContentTransformerEvent) event;
			notifyListenerEvents(LISTENER_TYPE_TRANSFORM_COMPLETED, transformEvent);
			// When sharing is allowed, a new share dealer is built, tagged with this condition as
			// its source so the share listener can find it, and started; otherwise the condition
			// finishes here.
			boolean isAllowShare = allowShare(condtion);
			if (isAllowShare) {
				Object result = createShareContent(transformEvent, condtion);
				AShareDealer sendDealer = buildShareDealer(getShareConfig());
				sendDealer.setSource(condtion);
				sendDealer.addListener(AShareDealer.LISTENER_TYPE_SHARE_COMPLETED, shareCompleteListener);
				sendDealer.addListener(AShareDealer.LISTENER_TYPE_SHARE_ERROR, shareCompleteListener);
				condtion.setShareDealer(sendDealer);
				List shareTarget = createShareTarget(transformEvent, condtion.getSubscribers());
				sendDealer.doShare(shareTarget, result);
			} else {
				tryCompleted(condtion.getConditonKey());
			}
		}
	}

	private ISingleListener shareCompleteListener = new ISingleListener() {
		@Override
		public void doAction(EventObject event) {
			ShareEvent shareEvent = (ShareEvent) event;
			AShareDealer shareDealer = (AShareDealer) shareEvent.getSource();
			// The condition comes back from the share dealer's source, set before doShare; success
			// and failure both finish the condition.
			C condition = (C) shareDealer.getSource();
			if (shareEvent.getShareState() == ShareEvent.SHARE_FAILED) {
				shareErrors.put(condition.getConditonKey(), shareDealer);
				notifyListenerEvents(LISTENER_TYPE_SHARE_FAILED, shareEvent);
			} else {
				notifyListenerEvents(LISTENER_TYPE_SHARE_COMPLETED, shareEvent);
			}
			tryCompleted(condition.getConditonKey());
		}
	};
	/**
	 * Subscribe completed 监听回调
	 */
	private ISingleListener singleConditionCompleted = new ISingleListener() {
		@Override
		public void doAction(EventObject event) {
			// Each finished condition frees a slot, so more waiting conditions are started.
			popAndExecuteSubscribe();
		}

	};
	private List<C> waitDealList = new Vector<C>();

	/**
	 * A null key skips removal and only checks whether anything is still in progress. The
	 * single-completed event refills the in-progress map inside this same lock, because
	 * synchronized is reentrant.
	 */
	private synchronized void tryCompleted(String resourceCode) {
		if (resourceCode != null) {
			C remove = dealingLing.remove(resourceCode);
			if (remove == null) {
				logger.info("未删除正在处理的条件");
			}

			// 每完成一个订阅（未处理完全部订阅）
			C condition = subscribeConditions.get(resourceCode);
			// 已完成一个订阅
			SubscribeDealerEvent event = new SubscribeDealerEvent(this, condition);
			notifyListenerEvents(LISTENER_TYPE_SINGLE_SUBSCRIBE_COMPLETED, event);
		}
		// 正在执行的任务为0时，全部完成
		if (dealingLing.size() == 0) {
			// The single-completed listener has already refilled the map from the wait list, so
			// this fires only once the wait list is drained too.
			onCompleted();
		}
	}

	protected boolean allowShare(C condtion) {
		logger.info(String.format("允许分享- %s", condtion.getResource().getName()));
		return true;
	}

	// 全部完成
	protected void onCompleted() {
		// Shutting down and clearing the executor lets the next dealSubscription create a fresh
		// one.
		formaterExecutor.shutdown();
		formaterExecutor = null;
		// 通知完成
		SubscribeDealerEvent event = new SubscribeDealerEvent(this, subscribeConditions);
		notifyListenerEvents(LISTENER_TYPE_ALL_COMPLETED, event);

	}
	/**
	 * Clears the previous run's errors, log and queue and drops the single-completed listener, so
	 * it isn't registered twice when dealSubscription adds it again.
	 */
	private void resetDealerFields() {
		transformErrors.clear();
		shareErrors.clear();
		dealerLog.clear();
		waitDealList.clear();
		//清除订阅完成的调度执行
		 removeListener(LISTENER_TYPE_SINGLE_SUBSCRIBE_COMPLETED,singleConditionCompleted);
	}

	/**
	 * 开始订阅资源转换并分享，通过全部完成事件返回结果
	 */
	public boolean dealSubscription() {
		// Refuses to start while conditions from a previous run are still in progress.
		if (dealingLing.size() > 0) {
			logger.error(String.format("当前任务正在执行，数量:%s", dealingLing.size()));
			return false;
		}
		resetDealerFields();
		if (formaterExecutor == null) {
			this.formaterExecutor = Executors.newSingleThreadScheduledExecutor();
		}
		try {
			this.subscribeConditions = createSubscribeConditions();
		} catch (Exception e) {
			logger.error("任务异常", e);
			recordStepMsg(null, "任务异常," + e.getMessage());
			// Ends the run at once with an all-completed event, which also shuts down the
			// executor.
			tryCompleted(null);
			return false;
		}
		//未处理列表赋值
		waitDealList.addAll(this.subscribeConditions.values());
		//条件监听,
		addListener(LISTENER_TYPE_SINGLE_SUBSCRIBE_COMPLETED,singleConditionCompleted);
		// Holding the lock through the first fill keeps completion callbacks on the executor
		// thread from running between starting conditions and the final check; with no accepted
		// condition the run ends here.
		synchronized (this) {
			popAndExecuteSubscribe();
			tryCompleted(null);
		}
		// Results arrive through the all-completed event, not this return value.
		return false;
	}
	private synchronized void popAndExecuteSubscribe() {
		 while (!waitDealList.isEmpty()) {
			 // A rejected condition is dropped without entering the in-progress map or firing any
			 // event.
			 C first = waitDealList.remove(0);
			 if (isMeetingCondition(first)) {
				 startSingleCondition(first);
			 }
			 // Stops once ten conditions are in progress; e.g. with 25 waiting, the first call
			 // starts 10 and each completion then starts one more.
			 if(this.maxExecutorCount()>0 && dealingLing.size()>=this.maxExecutorCount()) {
				 break;
			 }
		 }
	}
	private int maxExecutorCount() {
		return 10;
	}


	// 正在处理的任务队列
	protected Map<String, C> dealingLing = new LinkedHashMap<String, C>();
	// 当前订阅资源
	protected Map<String, C> subscribeConditions;

	private void startSingleCondition(C sub) {
		// Registered as in progress before scheduling, so an early completion finds it to remove.
		dealingLing.put(sub.getConditonKey(), sub);
		AContentTransformer contentTransformer = buildContentTransformer(sub);

		contentTransformer.addListener(AContentTransformer.LISTENER_TYPE_TRANSFORM_START,
				new TransStartListener(sub));
		contentTransformer.addListener(AContentTransformer.LISTENER_TYPE_TRANSFORM_STARTED,
				new TransStartedListener());
		contentTransformer.addListener(AContentTransformer.LISTENER_TYPE_TRANSFORM_COMPLETED,
				new TransCompleteListener(sub));
		contentTransformer.addListener(AContentTransformer.LISTENER_TYPE_TRANSFORM_FAILED,
				new TransErrorListener(sub));
		sub.setContentTransformer(contentTransformer);
		// Delay and period are in seconds; the single-thread executor runs all transformers one at
		// a time.
		ScheduledFuture<?> future = formaterExecutor.scheduleAtFixedRate(contentTransformer,
				contentTransformer.delay(), contentTransformer.period(), TimeUnit.SECONDS);
		contentTransformer.setTaskFuture(future);
	}

	/**
	 * Builds the recipient list passed to doShare from the condition's subscribers.
	 */
	protected abstract List createShareTarget(ContentTransformerEvent transformEvent, List<SubscribeShareModel> subscribers);

	/**
	 * 获取当前订阅资源信息
	 * 
	 * @return
	 */
	public Map<String, C> getSubscribeConditions() {
		return this.subscribeConditions;
	}
}
