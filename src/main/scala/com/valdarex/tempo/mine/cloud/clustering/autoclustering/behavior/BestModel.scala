/*
 * Holds the best result's name, parameters and producer id.
 */
package com.valdarex.tempo.mine.cloud.clustering.autoclustering.behavior

import scala.collection.mutable

case class BestModel(bestAlgName: String, bestParams: mutable.Map[String, String], bestAlgId: String)
