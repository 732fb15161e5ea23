/*
 * Base for a task that produces content for one subscription by being run repeatedly on a
 * scheduler. The first run calls beginTransform and later runs call loopTransform; a non-null
 * result ends the task with a completed event, an exception ends it with a failed event, and a
 * null result after maxWaiting seconds calls transformTimeout and fires a failed event. Ending
 * cancels the stored future and resets state, so the instance can start over. Listeners register
 * under the type constants below.
 */
package com.valdarex.tempo.subscribe.base.option;

import com.valdarex.tempo.subscribe.base.event.ContentTransformerEvent;
import com.valdarex.tempo.subscribe.base.listener.ABaseEventSource;

import java.util.concurrent.ScheduledFuture;

import org.apache.log4j.Logger;

/**
 * 
 * @Description: 转换器基类，处理单个订阅资源，定时器定时请求转换
 *
 */
public abstract class AContentTransformer<T, K> extends ABaseEventSource implements Runnable {
	private Logger logger = Logger.getLogger(AContentTransformer.class);
	// 开始启动
	public static final String LISTENER_TYPE_TRANSFORM_START = "transform_start";
	// 已启动
	public static final String LISTENER_TYPE_TRANSFORM_STARTED = "transform_started";
	// 执行完成
	public static final String LISTENER_TYPE_TRANSFORM_COMPLETED = "transform_completed";
	// 执行异常		
	public static final String LISTENER_TYPE_TRANSFORM_FAILED = "transform_failed";
	//未开始状态
	public static final int TRANS_STATUS_UNDO = -1;
	//空结果
	public static final int TRANS_STATUS_BLANK = 0;
	//成功
	public static final int TRANS_STATUS_SUCCESS = 1;
	//异常
	public static final int TRANS_STATUS_ERROR = 2;

	/**
	 * 
	 * @param subInfo 订阅信息
	 */
	public AContentTransformer(T subInfo) {
		super();
		this.subInfo = subInfo;
	}

	/**
	 * 最大执行时间
	 * 
	 * @return 单位：秒
	 */
	public abstract long maxWaiting();

	/**
	 * 异常后返回结果
	 * 
	 * @param error 异常信息
	 * @return
	 */
	public abstract K getContentOnError(Exception error);
	
	/**
	 * 空内容返回结果
	 * 
	 * @return
	 */
	public abstract K getContentOnBlank();

	/**
	 * 开始执行事件
	 * 
	 * @return 返回内容
	 */
	protected abstract K beginTransform() throws Exception;

	/**
	 * 执行频率
	 * 
	 * @return 单位：秒
	 */
	public abstract long period();

	/**
	 * 延时
	 * 
	 * @return 单位：秒
	 */
	public abstract long delay();

	/**
	 * 循环执行事件
	 * 
	 * @return 返回内容
	 */
	protected abstract K loopTransform() throws Exception;

	/**
	 * 超时后执行的操作
	 */
	protected abstract void transformTimeout();

	/**
	 * Starts as TRANS_STATUS_UNDO; notifyErrorEvent sets ERROR after the reset has run, so the
	 * error status remains once the task has ended.
	 */
	protected int transformStatus = -1;
	public boolean isError(){
		return this.transformStatus==TRANS_STATUS_ERROR;
	}
	// 任务future
	private ScheduledFuture<K> taskFuture;
	// 订阅信息
	private T subInfo;
	// 标识内容转换是否已经开始
	private boolean hasBeginning = false;
	// 开始时间
	private long beginTime;
	// 已执行时长，单位：秒
	private long executeElapseTime;
	//异常信息
	private Object errorInfo;
	/**
	 * Counts runs after the first; reset to zero when the task ends.
	 */
	protected int loopCount;

	@Override
	public void run() {
		K result = null;
		// 如果第一次执行
		if (!hasBeginning) {
			// 通知开始执行事件
			notifyStartEvent();
			// Timing starts before beginTransform, so its own duration counts toward maxWaiting.
			beginTime = System.currentTimeMillis();
			try {
				// 开始内容转换接口
				result = beginTransform();
			} catch (Exception e) {
				// 记录日志并通知异常事件
				logger.error("Content transform failed on begin", e);
				// Cancel and reset before notifying, so listeners see a stopped task.
				cancelThisTask();
				notifyErrorEvent(e);
				return;
			}
			// Set only after beginTransform returns, so the started event and later loop runs
			// follow a successful begin.
			hasBeginning = true;
			// 通知已执行事件
			notifyStartedEvent();
		} else {
			try {
				loopCount++;
				// 执行转换接口
				result = loopTransform();
			} catch (Exception e) {
				// 记录日志并通知异常事件
				logger.error("Content transform failed on loop", e);
				cancelThisTask();
				notifyErrorEvent(e);
				return;
			}
		}
		// Whole seconds since the first run; e.g. a begin at 10000 ms and now 75500 ms gives 65,
		// which times out when maxWaiting returns 60, while exactly 60 would not.
		executeElapseTime = (System.currentTimeMillis() - beginTime) / 1000;
		// A non-null result wins even past the limit; the timeout applies only when this run
		// produced nothing.
		boolean timeout = executeElapseTime > maxWaiting();
		// 如果超最大时长，且返回结果为空
		if (timeout && result == null) {
			// 调用超时接口
			transformTimeout();
			cancelThisTask();
			// 通知异常事件
			Exception e = new Exception("任务执行超时");
			notifyErrorEvent(e);
			return;
		}
		
		//返回值不为空
		if (result != null) {
			// Stops further scheduled runs and resets before notifying; a null result within the
			// limit simply waits for the next period.
			cancelThisTask();
			// 通知执行完成事件
			notifyCompletedEvent(result);
		}
	}

	protected void notifyStartEvent() {
		// Start, started and completed events all carry state 0, the normal state of
		// ContentTransformerEvent.
		ContentTransformerEvent cte = new ContentTransformerEvent(this, TRANS_STATUS_BLANK, null);
		notifyListenerEvents(AContentTransformer.LISTENER_TYPE_TRANSFORM_START, cte);
	}

	protected void notifyStartedEvent() {
		ContentTransformerEvent cte = new ContentTransformerEvent(this, TRANS_STATUS_BLANK, null);
		notifyListenerEvents(AContentTransformer.LISTENER_TYPE_TRANSFORM_STARTED, cte);
	}

	protected void notifyCompletedEvent(Object result) {
		ContentTransformerEvent cte = new ContentTransformerEvent(this, TRANS_STATUS_BLANK, result);
		notifyListenerEvents(AContentTransformer.LISTENER_TYPE_TRANSFORM_COMPLETED, cte);
	}

	protected void notifyErrorEvent(Object result) {
		// Status and error are stored before notifying, so listeners can already read isError and
		// getErrorInfo from the source.
		this.transformStatus=TRANS_STATUS_ERROR;
		this.errorInfo=result;
		ContentTransformerEvent cte = new ContentTransformerEvent(this, ContentTransformerEvent.TRANSFORM_STATE_ERROR, result);
		notifyListenerEvents(AContentTransformer.LISTENER_TYPE_TRANSFORM_FAILED, cte);
	}

	// 取消当前任务计时器
	private void cancelThisTask() {
		if (taskFuture != null) {
			// cancel(false) stops future runs without interrupting one in progress; with no future
			// set, only the state is reset.
			taskFuture.cancel(false);
		}
		resetStatus();
	}

	/**
	 * Returns the instance to its pre-first-run state; errorInfo and executeElapseTime are kept.
	 */
	private void resetStatus() {
		hasBeginning = false;
		loopCount = 0;
		beginTime = 0;
		transformStatus=AContentTransformer.TRANS_STATUS_UNDO;
	}

	public ScheduledFuture<K> getTaskFuture() {
		return taskFuture;
	}

	/**
	 * Ending the task can cancel its repeating runs only if this future has been set.
	 */
	public void setTaskFuture(ScheduledFuture<K> taskFuture) {
		this.taskFuture = taskFuture;
	}

	public int getTransformStatus() {
		return transformStatus;
	}

	public void setSubscriptionInfo(T subInfo) {
		this.subInfo = subInfo;
	}

	public T getSubscriptionInfo() {
		return subInfo;
	}

	public long getExecuteElapseTime() {
		return executeElapseTime;
	}

	public boolean hasBeginning() {
		return hasBeginning;
	}

	public Object getErrorInfo() {
		return errorInfo;
	}
}
