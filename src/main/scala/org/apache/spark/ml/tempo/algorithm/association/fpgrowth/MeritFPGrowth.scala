package org.apache.spark.ml.tempo.algorithm.association.fpgrowth

import org.apache.spark.ml.fpm.FPGrowth
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.tempo.algorithm.association.{AssociationEstimator, RulesModel}
import org.apache.spark.ml.util.{MLReadable, MLReader}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{DataFrame, Dataset, Row}

/**
  * FP-growth: the frequent item sets come from Spark's FPGrowth (over `numPartitions`
  * partitions); rules as [[AssociationEstimator]] makes them. Without `ifWebPlot` the rule graph
  * is empty.
  */
class MeritFPGrowth(override val uid: String) extends AssociationEstimator[MeritFPGrowthModel](uid) {
  private var numPartitions = 0
  private var ifWebPlot = true

  def setNumPartitions(value: Int): this.type = { numPartitions = value; this }
  def setIfWebPlot(value: Boolean): this.type = { ifWebPlot = value; this }

  override protected def frequentItemSets(baskets: RDD[Array[String]], minCount: Long): Seq[(Seq[String], Long)] = {
    val spark = org.apache.spark.sql.SparkSession.active
    import spark.implicits._
    val fp = new FPGrowth().setItemsCol("items")
      .setMinSupport(if (basketCount == 0) 1.0 else (minCount - 0.5) / basketCount)
    if (numPartitions > 0) fp.setNumPartitions(numPartitions)
    fp.fit(baskets.toDF("items")).freqItemsets.collect()
      .map { case Row(items: Seq[_], freq: Long) => (items.map(_.toString), freq) }.filter(_._2 >= minCount).toSeq
  }

  override protected def createModel(modelDf: DataFrame, webDf: DataFrame): MeritFPGrowthModel =
    new MeritFPGrowthModel(uid, modelDf, if (ifWebPlot) webDf else webDf.limit(0)).setParent(this)
}

class MeritFPGrowthModel(override val uid: String, override val modelDf: Dataset[_], override val webDf: Dataset[_])
  extends RulesModel[MeritFPGrowthModel](uid, modelDf, webDf) {
  override def copy(extra: ParamMap): MeritFPGrowthModel = copyValues(new MeritFPGrowthModel(uid, modelDf, webDf), extra)
}

object MeritFPGrowthModel extends MLReadable[MeritFPGrowthModel] {
  override def read: MLReader[MeritFPGrowthModel] =
    RulesModel.reader(classOf[MeritFPGrowthModel], new MeritFPGrowthModel(_, _, _))
}
