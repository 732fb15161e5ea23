package org.apache.spark.ml.tempo.algorithm.association.gsp

import org.apache.spark.ml.fpm.PrefixSpan
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.tempo.algorithm.association.{AssociationRules, RulesModel}
import org.apache.spark.ml.tempo.support.OperatorSupport.quote
import org.apache.spark.ml.util.{MLReadable, MLReader}
import org.apache.spark.ml.Estimator
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.{Dataset, Row}

/**
  * Sequential association rules. The rows of one `assocID`, ordered by `assocDate`, make a
  * sequence; each row is one element, whose items are the row's non-empty feature values. The
  * frequent sequential patterns (at most `itemMax` items) come from Spark's PrefixSpan. A pattern
  * of k elements gives the rules "first j elements -> the remaining ones" (0 < j < k), with
  * support n(pattern)/n and confidence n(pattern)/n(first j elements), n counting sequences. In
  * the rule table an element's items are joined by "," and elements by " -> ".
  */
class SequenceAssociation(override val uid: String) extends Estimator[SeqAssocModel] {
  private var featureCols: Array[String] = Array()
  private var minConfidence = 0.5
  private var minSupport = 0.1
  private var itemMax = 10
  private var assocID: String = _
  private var assocDate: String = _
  private var sortCol: String = _

  def setFeatureCols(value: Array[String]): this.type = { featureCols = value; this }
  def setMinConfidence(value: Double): this.type = { minConfidence = value; this }
  def setMinSupport(value: Double): this.type = { minSupport = value; this }
  def setItemMax(value: Int): this.type = { itemMax = value; this }
  def setAssocID(value: String): this.type = { assocID = value; this }
  def setAssocDate(value: String): this.type = { assocDate = value; this }
  def setSortCol(value: String): this.type = { sortCol = value; this }

  override def fit(dataset: Dataset[_]): SeqAssocModel = {
    val spark = dataset.sparkSession
    import spark.implicits._
    val items = array_sort(array_distinct(filter(array(featureCols.map(c => trim(col(quote(c)).cast("string"))): _*),
      i => i.isNotNull && i =!= "")))
    val sequences = dataset.select(col(quote(assocID)).as("id"), struct(col(quote(assocDate)).as("date"), items.as("items")).as("e"))
      .groupBy("id").agg(sort_array(collect_list("e")).as("es"))
      .select(filter(transform(col("es"), e => e.getField("items")), s => size(s) > 0).as("sequence")).cache()
    val n = sequences.count()
    val patterns = new PrefixSpan().setMinSupport(minSupport).setMaxPatternLength(itemMax).setSequenceCol("sequence")
      .findFrequentSequentialPatterns(sequences).collect()
      .map { case Row(s: Seq[_], freq: Long) => s.map(_.asInstanceOf[Seq[String]]) -> freq }.toMap
    sequences.unpersist()
    def show(elements: Seq[Seq[String]]) = elements.map(_.mkString(",")).mkString(" -> ")
    val rules = for ((p, c) <- patterns.toSeq if p.size > 1; j <- 1 until p.size;
                     confidence = c.toDouble / patterns(p.take(j)) if confidence >= minConfidence)
      yield (show(p.take(j)), show(p.drop(j)), confidence, c.toDouble / n)
    val sorted = AssociationRules.sortRules(rules.toDF("preItems", "floItems", "confidence", "support"), sortCol)
    new SeqAssocModel(uid, sorted, sorted).setParent(this)
  }

  override def copy(extra: ParamMap): SequenceAssociation = this

  override def transformSchema(schema: StructType): StructType = schema
}

class SeqAssocModel(override val uid: String, override val modelDf: Dataset[_], override val webDf: Dataset[_])
  extends RulesModel[SeqAssocModel](uid, modelDf, webDf) {
  override def copy(extra: ParamMap): SeqAssocModel = copyValues(new SeqAssocModel(uid, modelDf, webDf), extra)
}

object SeqAssocModel extends MLReadable[SeqAssocModel] {
  override def read: MLReader[SeqAssocModel] = RulesModel.reader(classOf[SeqAssocModel], new SeqAssocModel(_, _, _))
}
