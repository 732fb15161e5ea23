/*
 * Mutable pair of an insight data object and its class name, named like the keys loadModel reads.
 */
package com.valdarex.tempo.mine.operator.checkpointutils

import com.valdarex.tempo.mine.operator.insight.InsightData

class ModelInsightInfo(var insightDataClass: String, var insightData: InsightData) {
  def getInsightDataClass: String = {
    insightDataClass
  }

  def getInsightData: InsightData = {
    insightData
  }
}
