/*
 * Base for delivering transformed content to a list of targets. A subclass implements doShare and
 * reports the outcome through notifyCompletedEvent or notifyErrorEvent, which fire share-completed
 * or share-error events to registered listeners. The source field lets a listener map the dealer
 * back to the object that started the share.
 */
package com.valdarex.tempo.subscribe.base.option;

import com.valdarex.tempo.subscribe.base.event.ShareEvent;
import com.valdarex.tempo.subscribe.base.listener.ABaseEventSource;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * 
 * @Description: 订阅转换完成后，发布处理者
 *
 * @param <L> 分享配置类型
 * @param <T> target 类型
 * @param <K> content 类型
 */
public abstract class AShareDealer <L,T,K> extends ABaseEventSource{

	protected static Logger logger=Logger.getLogger(AShareDealer.class);
	//分享完成
	public static final String LISTENER_TYPE_SHARE_COMPLETED="share_completed";
	//分享错误
	public static final String LISTENER_TYPE_SHARE_ERROR="share_error";
	//分享配置
	protected L shareConfig;
	//分享目标
	private List<T> target;
	// 分享的源 
	private Object source;
	// 异常信息
	private Object errorInfo;
	
	/**
	 * True once notifyErrorEvent has run; nothing in this class clears it.
	 */
	public boolean isError() {
		return this.errorInfo != null;
	}

	
	public AShareDealer(L shareConfig){
		this.shareConfig=shareConfig;
	}
	
	public L getShareConfig(){
		return this.shareConfig;
	}

	/**
	 * 执行消息分享
	 * @param targets
	 * @param content
	 */
	public abstract void doShare(List<T> targets,K content);

	public List<T> getTarget() {
		return target;
	}

	public void setTarget(List<T> target) {
		this.target = target;
	}

	public Object getSource() {
		return source;
	}

	public void setSource(Object source) {
		this.source = source;
	}

	protected void  notifyCompletedEvent(String info) {
		notifyListenerEvents(AShareDealer.LISTENER_TYPE_SHARE_COMPLETED, new ShareEvent(this, info, ShareEvent.SHARE_SUCCESS));
	}
	protected void  notifyErrorEvent(Exception e) {
		// Stored before notifying, so listeners already see isError as true.
		this.errorInfo=e;
		ShareEvent event = new ShareEvent(this, e, ShareEvent.SHARE_FAILED);
		notifyListenerEvents(AShareDealer.LISTENER_TYPE_SHARE_ERROR, event);
	}


	public Object getErrorInfo() {
		return this.errorInfo;
	}
}
