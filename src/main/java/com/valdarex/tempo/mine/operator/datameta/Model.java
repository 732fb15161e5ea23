package com.valdarex.tempo.mine.operator.datameta;

import com.valdarex.tempo.mine.operator.insight.InsightData;

import java.io.Serializable;

/**
 * metadata for model
 */
public class Model implements Serializable {
    /**
     * Java serialization of a Model fails if data, modelData or insightData hold objects that are
     * not Serializable.
     */
    private static final long serialVersionUID = -1285226680289724269L;

    /** node type id. */
    private String producerNodeTypeId;

    /** node id. */
    private String producerNodeId;

    /** Node label. */
    private String producerNodeLabel;

    /** 模型本身 */
    private Object data;

    /** 算子写出的模型信息 */
    private ModelData modelData;

    /** insightData. */
    private InsightData insightData;

    /**
     * constructor.
     *
     * @param producerNodeTypeId producer node type id
     * @param data model data
     */
    public Model(String producerNodeTypeId, Object data) {
        // Node id and label stay null until their setters are called.
        this.producerNodeTypeId = producerNodeTypeId;
        this.data = data;
    }

    /**
     * constructor.
     *
     * @param producerNodeTypeId producer node type id
     * @param producerNodeId producer node id
     * @param data model data
     */
    public Model(String producerNodeTypeId, String producerNodeId, Object data) {
        // The label stays null until setProducerNodeLabel is called.
        this.producerNodeTypeId = producerNodeTypeId;
        this.producerNodeId = producerNodeId;
        this.data = data;
    }

    /**
     * get data.
     *
     * @return data.
     */

    public Object getData() {
        // Untyped; callers cast to the model class the producer node wrote.
        return data;
    }

    /**
     * set data.
     *
     * @param data model data
     */
    public void setData(Object data) {
        this.data = data;
    }

    /**
     * get Producer Node Type ID.
     *
     * @return producerNodeTypeId
     */
    public String getProducerNodeTypeId() {
        return producerNodeTypeId;
    }

    /**
     * set Producer node type id.
     *
     * @param producerNodeTypeId producer node type id
     */
    public void setProducerNodeTypeId(String producerNodeTypeId) {
        this.producerNodeTypeId = producerNodeTypeId;
    }

    /**
     * get Producer Node Id.
     *
     * @return producerNodeId
     */
    public String getProducerNodeId() {
        return producerNodeId;
    }

    /**
     * set Producer Node Id.
     *
     * @param producerNodeId producer node id
     */
    public void setProducerNodeId(String producerNodeId) {
        this.producerNodeId = producerNodeId;
    }

    /**
     * get modelData.
     *
     * @return modelData
     */
    public ModelData getModelData() {
        return modelData;
    }

    /**
     * set modelData.
     *
     * @param modelData model data written by the operator
     */
    public void setModelData(ModelData modelData) {
        this.modelData = modelData;
    }

    /**
     * get InsightData.
     *
     * @return insightData.
     */
    public InsightData getInsightData() {
        return insightData;
    }

    /**
     * set Insight data.
     *
     * @param insightData insight data
     */
    public void setInsightData(InsightData insightData) {
        this.insightData = insightData;
    }

    /**
     * getProducerNodeLabel.
     *
     * @return producerNodeLabel
     */
    public String getProducerNodeLabel() {
        return producerNodeLabel;
    }

    /**
     * set producerNodeLabel.
     *
     * @param producerNodeLabel producer node label
     */
    public void setProducerNodeLabel(String producerNodeLabel) {
        this.producerNodeLabel = producerNodeLabel;
    }
}
