package org.apache.spark.ml.tempo.algorithm.association

import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.tempo.support.OperatorSupport.quote
import org.apache.spark.ml.tempo.support.{DataReader, DataWriter}
import org.apache.spark.ml.util.{MLReader, MLWritable, MLWriter}
import org.apache.spark.ml.{Estimator, Model}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.{DataFrame, Dataset, SparkSession}
import org.json4s.JObject

/**
  * What Apriori and FP-growth share. The input is a wide table: each row is one
  * basket, and its items are "column=value" for each non-empty feature value. With customised
  * fields, a rule's antecedent items must come from the antecedent fields and its consequent items
  * from the consequent fields. The rule filters (`preItemRule`, `floItemRule`, `itemRule`)
  * are comma-separated items, of which the antecedent, the consequent, or either side must hold
  * one. Rules: every split of a frequent item set (of at most `itemMax` items) into antecedent and
  * consequent, with confidence at least `minConfidence` and lift at least `minLift`, sorted by
  * `sortCol` (default confidence), highest first.
  * The fitted estimator keeps the frequent item sets of its last fit (`getitem`).
  */
abstract class AssociationEstimator[M <: Model[M]](override val uid: String) extends Estimator[M] {
  protected var featureCols: Array[String] = Array()
  protected var preItemFields: Array[String] = _
  protected var floItemFields: Array[String] = _
  protected var isCustomizedparam = false
  protected var minSupport = 0.1
  protected var minConfidence = 0.8
  protected var itemMax = Int.MaxValue
  protected var minLift = 0.0
  protected var sortCol: String = _
  protected var preItemRule: String = _
  protected var floItemRule: String = _
  protected var itemRule: String = _
  private var freqItems: Seq[(Seq[String], Long)] = Nil
  protected var basketCount = 0L

  def setFeatureCols(value: Array[String]): this.type = { featureCols = value; this }
  def setPreItemFields(value: Array[String]): this.type = { preItemFields = value; this }
  def setFloItemFields(value: Array[String]): this.type = { floItemFields = value; this }
  def setIsCustomizedparam(value: Boolean): this.type = { isCustomizedparam = value; this }
  def setMinSupport(value: Double): this.type = { minSupport = value; this }
  def setMinConfidence(value: Double): this.type = { minConfidence = value; this }
  def setItemMax(value: Int): this.type = { itemMax = value; this }
  def setMinLift(value: Double): this.type = { minLift = value; this }
  def setSortCol(value: String): this.type = { sortCol = value; this }
  def setPreItemRule(value: String): this.type = { preItemRule = value; this }
  def setFloItemRule(value: String): this.type = { floItemRule = value; this }
  def setItemRule(value: String): this.type = { itemRule = value; this }

  /** The frequent item sets (distinct, sorted items) of the baskets with their basket counts. */
  protected def frequentItemSets(baskets: RDD[Array[String]], minCount: Long): Seq[(Seq[String], Long)]

  protected def createModel(modelDf: DataFrame, webDf: DataFrame): M

  /** Frequent item sets of the last fit: item (its items joined by ","), flag (number of items), support. */
  def getitem(spark: SparkSession): DataFrame = {
    import spark.implicits._
    freqItems.map { case (s, c) => (s.mkString(","), s.size.toString, c.toDouble / basketCount) }
      .toDF("item", "flag", "support")
  }

  override def fit(dataset: Dataset[_]): M = {
    val spark = dataset.sparkSession
    import spark.implicits._
    val baskets = AssociationRules.baskets(dataset, featureCols).cache()
    basketCount = baskets.count()
    freqItems = frequentItemSets(baskets, math.max(1L, math.ceil(minSupport * basketCount - 1e-9).toLong))
      .filter(_._1.size <= itemMax).map { case (s, c) => (s.sorted, c) }
    baskets.unpersist()
    def values(fields: Array[String]) = AssociationRules.baskets(dataset, fields).flatMap(_.toSeq).distinct().collect().toSet
    val (pre, flo) = if (isCustomizedparam) (values(preItemFields), values(floItemFields)) else (null, null)
    def holds(side: Seq[String], rule: String) =
      rule == null || rule.trim.isEmpty || rule.split(",").map(_.trim).exists(side.contains)
    val rules = AssociationRules.rules(freqItems, basketCount).filter { r =>
      r.confidence >= minConfidence && r.lift >= minLift && (pre == null || r.pre.forall(pre) && r.flo.forall(flo)) &&
        holds(r.pre, preItemRule) && holds(r.flo, floItemRule) && holds(r.pre ++ r.flo, itemRule)
    }
    val modelDf = rules.map(r => (r.pre.mkString(","), r.flo.mkString(","), r.confidence, r.support, r.lift, r.leverage))
      .toDF("preItems", "floItems", "confidence", "support", "lift", "leverage")
    val sorted = AssociationRules.sortRules(modelDf, sortCol)
    createModel(sorted, sorted.select("preItems", "floItems", "confidence", "support", "lift"))
  }

  /** Settings and the last fit's item sets stay on this estimator, which the callers read after the fit. */
  override def copy(extra: ParamMap): AssociationEstimator[M] = this

  override def transformSchema(schema: StructType): StructType = schema
}

/** One rule: antecedent, consequent and its measures. */
case class AssociationRule(pre: Seq[String], flo: Seq[String], confidence: Double, support: Double, lift: Double,
                           leverage: Double)

object AssociationRules {

  /** Rules by `sortCol` (confidence when unset or not a rule column), highest first. */
  def sortRules(rules: DataFrame, sortCol: String): DataFrame = {
    val sort = if (sortCol != null && rules.columns.contains(sortCol)) sortCol else "confidence"
    rules.orderBy(col(quote(sort)).desc, col("preItems"), col("floItems"))
  }

  /** The baskets of a wide table: "column=value" for the non-empty values of `cols` in each row, sorted. */
  def baskets(dataset: Dataset[_], cols: Array[String]): RDD[Array[String]] =
    dataset.select(cols.map(c => col(quote(c)).cast("string")): _*).rdd.map { r =>
      cols.indices.flatMap(i => Option(r.getString(i)).map(_.trim).filter(_.nonEmpty).map(cols(i) + "=" + _))
        .distinct.sorted.toArray
    }

  /**
    * Every rule A -> C of a frequent item set S = A ∪ C (A, C disjoint, not empty): confidence
    * n(S)/n(A), support n(S)/n, lift confidence/(n(C)/n), leverage support - n(A)/n * n(C)/n.
    * Subsets of a frequent item set are frequent, so every count is in `freq`.
    */
  def rules(freq: Seq[(Seq[String], Long)], n: Long): Seq[AssociationRule] = {
    val count = freq.toMap
    for ((set, c) <- freq if set.size > 1; k <- 1 until set.size; pre <- set.combinations(k).toSeq) yield {
      val flo = set.diff(pre)
      val (p, f) = (count(pre).toDouble / n, count(flo).toDouble / n)
      val confidence = c.toDouble / count(pre)
      AssociationRule(pre, flo, confidence, c.toDouble / n, confidence / f, c.toDouble / n - p * f)
    }
  }
}

/**
  * A fitted rule model: `modelDf` the rules (preItems, floItems, confidence, support and, for
  * item-set rules, lift and leverage), `webDf` the rule graph's edges. The data passes unchanged.
  */
abstract class RulesModel[M <: Model[M]](override val uid: String, val modelDf: Dataset[_], val webDf: Dataset[_])
  extends Model[M] with MLWritable {

  override def transform(dataset: Dataset[_]): DataFrame = dataset.toDF()

  override def transformSchema(schema: StructType): StructType = schema

  override def write: MLWriter = new DataWriter(this, JObject(), path => {
    modelDf.toDF().write.parquet(path + "/modelDf")
    webDf.toDF().write.parquet(path + "/webDf")
  })
}

object RulesModel {
  /** The reader of a rule model saved by [[RulesModel.write]]. */
  def reader[M <: RulesModel[M]](cls: Class[M], build: (String, DataFrame, DataFrame) => M): MLReader[M] =
    new DataReader(cls, (uid, _, path) => {
      val spark = SparkSession.active
      build(uid, spark.read.parquet(path + "/modelDf"), spark.read.parquet(path + "/webDf"))
    })
}
