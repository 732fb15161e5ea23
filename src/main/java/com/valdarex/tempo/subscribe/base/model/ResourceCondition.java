/*
 * Per-resource subscription state that the resource dealer carries through transform and share:
 * the resource and its children, the key that identifies it in the dealer's maps, the transformer
 * and share dealer attached during processing, the subscribers who receive the result, and a
 * private step log.
 */
package com.valdarex.tempo.subscribe.base.model;

import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeResource;
import com.valdarex.tempo.subscribe.base.option.AContentTransformer;
import com.valdarex.tempo.subscribe.base.option.AShareDealer;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * @Description: 订阅条件
 *
 */
public class ResourceCondition<SUB, U> {
	/**
	 * The resource dealer adds and removes this condition in its maps by this key, so it must be
	 * set before processing and differ between conditions, or one overwrites another.
	 */
	protected String conditonKey;
	// 资源
	protected RuntimeResource resource;
	// 子集
	protected List<RuntimeResource> childResource;
	// 内容转换器，每一个资源对应一个转换器
	protected AContentTransformer contentTransformer;
	protected AShareDealer shareDealer;
	/**
	 * Created empty with no setter, so callers fill the list in place through the getter.
	 */
	protected List<SubscribeShareModel<SUB, U>> subscribers = new ArrayList<SubscribeShareModel<SUB, U>>();

	public RuntimeResource getResource() {
		return resource;
	}

	public void setResource(RuntimeResource resource) {
		this.resource = resource;
	}

	public List<RuntimeResource> getChildResource() {
		return childResource;
	}

	public void setChildResource(List<RuntimeResource> childResource) {
		this.childResource = childResource;
	}


	public List<SubscribeShareModel<SUB, U>> getSubscribers() {
		return subscribers;
	}

	public String getConditonKey() {
		return conditonKey;
	}

	public void setConditonKey(String conditonKey) {
		this.conditonKey = conditonKey;
	}

	/**
	 * Each condition has its own log, separate from the dealer-wide log.
	 */
	private DealerLog dealerLog = new DealerLog();

	public void addDealerLog(Object log) {
		this.dealerLog.addLog(log);
	}

	public DealerLog getDealerLog() {
		return dealerLog;
	}

	public AContentTransformer getContentTransformer() {
		return contentTransformer;
	}

	public void setContentTransformer(AContentTransformer contentTransformer) {
		this.contentTransformer = contentTransformer;
	}

	public AShareDealer getShareDealer() {
		return shareDealer;
	}

	public void setShareDealer(AShareDealer shareDealer) {
		this.shareDealer = shareDealer;
	}
}
