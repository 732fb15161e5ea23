/*
 * Bundles a fitted Spark pipeline with a Java map of string class-to-number entries.
 */
package com.valdarex.tempo.mine.cloud.clustering.kmeans.behavior

import org.apache.spark.ml.PipelineModel


case class CustomModel(pipelineModel: PipelineModel, class2Num: java.util.HashMap[String, String])
