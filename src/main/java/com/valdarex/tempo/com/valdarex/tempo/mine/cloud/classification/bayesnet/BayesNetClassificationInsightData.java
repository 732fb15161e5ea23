package com.valdarex.tempo.com.valdarex.tempo.mine.cloud.classification.bayesnet;

import com.valdarex.tempo.mine.cloud.classification.Insight.ClassificationInsightData;

/**
 * 贝叶斯网络分类算法分类insight对应的实体类
 * Adds a model XML string and a column count to the inherited insight; both stay null and zero
 * until their setters run.
 */
public class BayesNetClassificationInsightData extends ClassificationInsightData{

	/**
	 * Changing this value stops previously serialized instances from being read back.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Null until setModelInfoXml is called; neither constructor sets it.
	 */
	private String modelInfoXml; //模型信息
	
	private int columnCount;
	
	public BayesNetClassificationInsightData() {
		super();
	}

	/**
	 * 构造函数
	 */
	public BayesNetClassificationInsightData(String port) {
		super(port);
	}

	/**
	 * @return the modelInfoXml
	 */
	public String getModelInfoXml() {
		return modelInfoXml;
	}

	/**
	 * Stores the string unchanged; null and non-XML text are accepted.
	 * @param modelInfoXml the modelInfoXml to set
	 */
	public void setModelInfoXml(String modelInfoXml) {
		this.modelInfoXml = modelInfoXml;
	}

	/**
	 * @return the columnCount
	 */
	public int getColumnCount() {
		return columnCount;
	}

	/**
	 * @param columnCount the columnCount to set
	 */
	public void setColumnCount(int columnCount) {
		this.columnCount = columnCount;
	}
}
