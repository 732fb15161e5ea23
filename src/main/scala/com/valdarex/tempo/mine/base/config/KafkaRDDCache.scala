/*
 * Process-wide, unsynchronized map from node id to a string RDD; adding under an existing id
 * replaces the earlier entry.
 */
package com.valdarex.tempo.mine.base.config

import org.apache.spark.rdd.RDD

object KafkaRDDCache {
  private val rddDataMap = scala.collection.mutable.HashMap[String,RDD[String]]()

  def addRddData(nodeId:String,rddData:RDD[String]) ={
    rddDataMap.put(nodeId,rddData)
  }

  def getRddData(nodeId:String): Option[RDD[String]] ={
    rddDataMap.get(nodeId)
  }

}
