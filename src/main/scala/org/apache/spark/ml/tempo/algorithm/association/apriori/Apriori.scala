package org.apache.spark.ml.tempo.algorithm.association.apriori

import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.tempo.algorithm.association.{AssociationEstimator, RulesModel}
import org.apache.spark.ml.util.{MLReadable, MLReader}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{DataFrame, Dataset}

/**
  * Apriori: frequent item sets level by level. The candidates of k items join two frequent sets
  * of k-1 items that differ in their last item, keep those whose every (k-1)-subset is frequent,
  * and are counted in one pass over the baskets; at most `maxIterationNum` levels. Rules as
  * [[AssociationEstimator]] makes them.
  */
class Apriori(override val uid: String) extends AssociationEstimator[AprioriModel](uid) {
  private var maxIterationNum = Int.MaxValue

  def setMaxIterationNum(value: Int): this.type = { maxIterationNum = value; this }

  override protected def frequentItemSets(baskets: RDD[Array[String]], minCount: Long): Seq[(Seq[String], Long)] = {
    var level = baskets.flatMap(_.map(i => (Seq(i), 1L))).reduceByKey(_ + _).filter(_._2 >= minCount).collect().toSeq
    var all = level
    var k = 1
    while (level.nonEmpty && k < math.min(itemMax, maxIterationNum)) {
      val prev = level.map(_._1).toSet
      val candidates = (for (a <- prev; b <- prev if a.init == b.init && a.last < b.last) yield a :+ b.last)
        .filter(_.combinations(k).forall(prev.contains)).toArray
      val bc = baskets.sparkContext.broadcast(candidates)
      level = baskets.flatMap { b =>
        val items = b.toSet
        bc.value.filter(_.forall(items.contains)).map(c => (c, 1L))
      }.reduceByKey(_ + _).filter(_._2 >= minCount).collect().toSeq
      bc.destroy()
      all ++= level
      k += 1
    }
    all
  }

  override protected def createModel(modelDf: DataFrame, webDf: DataFrame): AprioriModel =
    new AprioriModel(uid, modelDf, webDf).setParent(this)
}

class AprioriModel(override val uid: String, override val modelDf: Dataset[_], override val webDf: Dataset[_])
  extends RulesModel[AprioriModel](uid, modelDf, webDf) {
  override def copy(extra: ParamMap): AprioriModel = copyValues(new AprioriModel(uid, modelDf, webDf), extra)
}

object AprioriModel extends MLReadable[AprioriModel] {
  override def read: MLReader[AprioriModel] = RulesModel.reader(classOf[AprioriModel], new AprioriModel(_, _, _))
}
