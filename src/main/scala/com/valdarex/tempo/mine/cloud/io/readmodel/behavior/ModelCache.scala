/*
 * Holds loaded models with their insight data in one process-wide concurrent map keyed by string,
 * so each entry is read once and then reused.
 */
package com.valdarex.tempo.mine.cloud.io.readmodel.behavior

import java.util.concurrent.ConcurrentHashMap

import com.valdarex.tempo.mine.operator.datameta.Model
import com.valdarex.tempo.mine.operator.insight.InsightData

object ModelCache {
  val modelMap = new ConcurrentHashMap[String, ModelType]()

  def put(key: String, model: ModelType): ModelType = modelMap.put(key, model)

  def get(key: String): ModelType = modelMap.get(key)
}

class ModelType(var obj: Model, var insightData: InsightData) {

}
