/*
 * Base for serializable node results. It records the producing port, port type and label, the
 * producing node's id, type and category, an optional sub-process id, a cycle label and a
 * last-updated time. The port constructors stamp lastUpdated with the current time, while the
 * no-argument constructor leaves it null. The helpers clean doubles for display: both check
 * methods pass values through dealDoubleNFValue, which asks doubleIsValid and swaps NaN or
 * infinite values for 0.0 with an error log.
 */
package com.valdarex.tempo.mine.operator.insight;

import com.valdarex.tempo.exception.MineException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.apache.log4j.Logger;

public abstract  class InsightData implements Serializable {
	private static final Logger LOG = Logger.getLogger(InsightData.class);
	private static final long serialVersionUID = 1997504578329828282L;
	public static final String LOCTYPE_RES = "result";
	public static final  String LOCTYPE_PROCEDURE = "proceduce";
	/**
	 * This is the key that InsightNode.getInsightDataByPort matches on.
	 */
	private String port; 
	/**
	 * 端口分类,用于区分同一节点多个端口对应的InsightData
	 */
	private String portType;
	/**
	 * 端口标签,用于找出port相同但portLabel不同(节点配置不同)的InsightData
	 */
	private String portLabel;
	/**
	 * 产生此InsightData的节点Id(原Data端口所属节点id)
	 */
	private String producerNodeId;
	/**
	 * 此节点Id所属节点的类型
	 */
	private String producerNodeTypeId;
	
	/**
	 * 此节点Id所属节点的类别
	 */
	private String producerNodeCategory;
	
	/**
	 * 此节点所属的子过程Id（若存在），可能为空
	 */
	private String subProcessNodeId;
	/**
	 * 最后更新时间
	 */
	private Date lastUpdated;
	
	/**
	 * 子结果信息
	 */
	private String subInsight;
	
	private String cycleLabel;
	
	
	
	public String getCycleLabel() {
		return cycleLabel;
	}
	public void setCycleLabel(String cycleLabel) {
		this.cycleLabel = cycleLabel;
	}

	public String getProducerNodeTypeId() {
		return producerNodeTypeId;
	}

	public Date getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(Date lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public void setProducerNodeTypeId(String producerNodeTypeId) {
		this.producerNodeTypeId = producerNodeTypeId;
	}

	public String getProducerNodeId() {
		return producerNodeId;
	}

	public void setProducerNodeId(String producerNodeId) {
		this.producerNodeId = producerNodeId;
	}

	public String getPortType() {
		return portType;
	}

	public void setPortType(String portType) {
		this.portType = portType;
	}

	/**
	 * Every instance starts as LOCTYPE_PROCEDURE; only setLocType changes it.
	 */
	private String locType = LOCTYPE_PROCEDURE;

	public InsightData() {
		super();
	}

	public InsightData(String port) {
		this();
		this.setLastUpdated(new Date());
		this.port = port;
	}
	
	public InsightData(String port, String portLabel) {
		// Chains through the port constructor, so lastUpdated is stamped before portLabel is set.
		this(port);
		this.portLabel = portLabel;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	/**
	 * DatasetInsightData overrides the accessors of these two with its own fields.
	 */
	private String type;
	private String nodeConfigId;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getNodeConfigId() {
		return nodeConfigId;
	}

	public void setNodeConfigId(String nodeConfigId) {
		this.nodeConfigId = nodeConfigId;
	}

	public String getLocType() {
		return locType;
	}



	public String getProducerNodeCategory() {
		return producerNodeCategory;
	}

	public void setProducerNodeCategory(String producerNodeCategory) {
		this.producerNodeCategory = producerNodeCategory;
	}

	public void setLocType(String locType) {
		this.locType = locType;
	}
	

	public String getSubProcessNodeId() {
		return subProcessNodeId;
	}

	public void setSubProcessNodeId(String subProcessNodeId) {
		this.subProcessNodeId = subProcessNodeId;
	}


	public String getPortLabel() {
		return portLabel;
	}

	public void setPortLabel(String portLabel) {
		this.portLabel = portLabel;
	}
	/**
	 * Fills a queue with five letters, removes the head and prints the other four, b to e; it
	 * touches no instance state.
	 */
	public static void main(String arg[]){
		Queue<String> queue = new LinkedList<String>();
        queue.offer("a");
        queue.offer("b");
        queue.offer("c");
        queue.offer("d");
        queue.offer("e");
        queue.poll();
        for (String q : queue) {
            System.out.println(q);
        }
	}

	public String getSubInsight() {
		return subInsight;
	}

	public void setSubInsight(String subInsight) {
		this.subInsight = subInsight;
	}
	
	/**
	 * 对double类型的参数的NaN或者Infinite进行处理
	 * 
	 * @param showInfoParam
	 * @return
	 */
	public List<Double> checkArrayDoubleValidity(List<Double> showInfoParam) {
		// Null input returns null. Otherwise null elements become 0.0, Double elements pass
		// through dealDoubleNFValue, and other elements are parsed from toString. The results go
		// into a new list first, then the caller's list is cleared and refilled, so the same
		// object is returned. For example, [1.5, NaN, null] becomes [1.5, 0.0, 0.0].
		if(showInfoParam == null) {
			return null;
		} else {
			List<Double> showInfo = new ArrayList<Double>();
			for(Object dVObj : showInfoParam) {
				if(dVObj == null) {
					showInfo.add(0.0);
				} else if(dVObj instanceof Double) {
					Double dV = dealDoubleNFValue((Double) dVObj);
					showInfo.add(dV);
				}else {
					showInfo.add(Double.valueOf(dVObj.toString()));
				}
			}
			// Needs a modifiable list; a fixed-size list such as one from Arrays.asList throws
			// UnsupportedOperationException here.
			showInfoParam.clear();
			for(Double dVObj : showInfo) {
				showInfoParam.add(dVObj);
			}
			return showInfoParam;
		}
		
	}
	/**
	 * Unlike the list version, builds a new HashMap and leaves the input unchanged. Null values
	 * become 0.0 with an error log naming errorTip. Null input returns null, and an empty map
	 * returns an empty map.
	 */
	public Map<String,Double> checkMapDoubleValidity(Map<String,Double> varImportance,String errorTip) {
		Map<String,Double> mapHasNodeInfinate = new HashMap<>();
		if(varImportance!=null){
			for (Map.Entry<String, Double> en : varImportance.entrySet()) {
				Double value = en.getValue();
				String key = en.getKey();
				if(value==null){
					mapHasNodeInfinate.put(key, 0.0);
					LOG.error(errorTip+" -> has null value,set it to default 0.0!");
					continue;
				}else{
					value = dealDoubleNFValue(value);
					mapHasNodeInfinate.put(key,value);					
				}
			}
			return mapHasNodeInfinate;
		}
		return null;
	}
	/**
	 * Finite values come back unchanged; NaN or an infinity becomes 0.0 and is logged at error
	 * level with a MineException attached for its stack trace.
	 */
	public Double dealDoubleNFValue(Double dVObj) {
		boolean valueIsValid = doubleIsValid(dVObj);
		if(!valueIsValid) {
			String mess = "showInfo has invalid value["+dVObj.toString()+"],set it to 0.0!";
			dVObj = 0.0;
			LOG.error(mess,new MineException(mess));
		}
		return dVObj;
	}
	/**
	 * Returns false only for NaN and either infinity; the argument must be non-null, since methods
	 * are called on it directly.
	 */
	public  boolean doubleIsValid(Double value) {
		boolean isValid = true;
		if(value.isInfinite() || value.isNaN()) {
			isValid = false;
		}
		return isValid;
	}
}
