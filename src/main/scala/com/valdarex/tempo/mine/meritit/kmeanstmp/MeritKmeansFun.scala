/*
 * Clusters numeric rows with MLlib k-means and returns each row's cluster index as one
 * non-nullable double column named "predict". getResult runs the whole path; getRdd and getDf
 * expose its parsing and wrapping steps separately.
 */
package com.valdarex.tempo.mine.meritit.kmeanstmp

import org.apache.spark.mllib.clustering.KMeans
import org.apache.spark.mllib.linalg.{Vector, Vectors}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types.{DoubleType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Dataset, Row, SparkSession}

object MeritKmeansFun {

  // Turns each row into a dense vector by parsing every column value as a double
  def getRdd(data:Dataset[Row]):RDD[Vector]={
    // A null or non-numeric cell throws once the RDD is evaluated.
    data.rdd.map {row =>Vectors.dense( row.toSeq.toArray.map(_.toString.toDouble))}
  }

  def getDf(resRDD:RDD[(Int)], sess:SparkSession):DataFrame={
    sess.createDataFrame(resRDD.map(x =>Row.fromSeq(Seq(x.toDouble))),StructType(Array(StructField("predict",DoubleType,false))))
  }

  def getResult(numClusters:Int =2, numIterations:Int = 20,data:Dataset[Row]):DataFrame={
    val rdata =data.rdd.map {row =>Vectors.dense( row.toSeq.toArray.map(_.toString.toDouble))}
    val clusters = KMeans.train(rdata,numClusters,numIterations)
    // Predicting over the training vectors gives each input row its own cluster, e.g. numClusters
    // 2 yields only 0.0 or 1.0.
    val resRDD =clusters.predict(rdata).map(x =>Row.fromSeq(Seq(x.toDouble)))
    data.sparkSession.createDataFrame(resRDD,StructType(Array(StructField("predict",DoubleType,false))))

  }
}
