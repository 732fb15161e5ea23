package com.valdarex.tempo.mine.cloud.io.writemodel.behavior

import com.valdarex.tempo.mine.operator.datameta.ModelData
import com.valdarex.tempo.mine.operator.insight.InsightData

/**
 * @param modelSaveRootPath  模型保存根路径
 * @param producerNodeTypeId 模型生产节点类型标识
 * @param producerNodeId     模型生产节点标识
 * @param producerNodeLabel  模型生产节点标签
 * @param modelClass         模型类名
 * @param otherInfo          其他模型信息
 * @param insightDataClass   模型见解类名
 * @param insightInfo        模型见解信息
 */
class ModelInfo(var modelSaveRootPath: String,
                var producerNodeTypeId: String,
                var producerNodeId: String,
                var producerNodeLabel: String,
                var modelClass: String,
                var otherInfo: ModelData,
                var insightDataClass: String,
                var insightInfo: InsightData
               ) {

  /**
   * 获取模型保存的根路径
   */
  def getModelSaveRootPath: String = modelSaveRootPath

  /**
   * 模型生产节点类型标识
   */
  def getProducerNodeTypeId: String = producerNodeTypeId

  /**
   * 模型生产节点标识
   */
  def getProducerNodeId: String = producerNodeId

  /**
   * 模型生产节点标签
   */
  def getProducerNodeLabel: String = producerNodeLabel

  /**
   * 模型类名
   */
  def getModelClass: String = modelClass

  /**
   * 其他模型信息
   */
  def getOtherInfo: ModelData = otherInfo

  /**
   * 模型见解类名
   */
  def getInsightDataClass: String = insightDataClass

  /**
   * 模型见解信息
   */
  def getInsightInfo: InsightData = insightInfo
}
