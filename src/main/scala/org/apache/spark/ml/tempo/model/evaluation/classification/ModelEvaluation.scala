package org.apache.spark.ml.tempo.model.evaluation.classification

import com.valdarex.tempo.mine.base.abordable.AbortCheckable
import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.linalg.{Matrices, Matrix, Vector}
import org.apache.spark.ml.tempo.model.evaluation.EvaluationSupport
import org.apache.spark.ml.tempo.support.OperatorSupport
import org.apache.spark.ml.tempo.support.OperatorSupport.quote
import org.apache.spark.mllib.evaluation.BinaryClassificationMetrics
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, lit}
import org.apache.spark.sql.types.StringType

import scala.collection.mutable

/**
  * Measures of the classification models, each a sequence with one entry per model (in input
  * order). Maps are keyed by label ("total": weighted by the rows of each label); curves are one
  * against the rest, scored by the class probability (or by the predicted class when the model has
  * no probability).
  *
  * @param maxAccuracy    (highest accuracy, algorithm of the models reaching it)
  * @param minAccuracy    (lowest accuracy, algorithm of the models having it)
  * @param rocCurve       (false positive rate, true positive rate)
  * @param prCurve        (recall, precision)
  * @param liftCurve      (share of rows taken by falling score, lift)
  * @param gainCurve      (share of rows taken, share of the label's rows among them)
  * @param ksCurve        (share of rows taken, (true positive rate, false positive rate))
  * @param ginis          (area under ROC, Gini = 2 area - 1)
  * @param confusionMatrix rows actual, columns predicted, in the order of `labels`
  */
case class ClassificationData(bestModel: (PipelineModel, DataFrame), correctRatio: Seq[Double],
                              maxAccuracy: Seq[(Double, Seq[String])], minAccuracy: Seq[(Double, Seq[String])],
                              classificationPrecision: Map[String, Seq[Double]], classificationRecall: Map[String, Seq[Double]],
                              classificationF1: Map[String, Seq[Double]],
                              rocCurve: Map[String, Seq[Array[(Double, Double)]]], prCurve: Map[String, Seq[Array[(Double, Double)]]],
                              liftCurve: Map[String, Seq[Array[(Double, Double)]]], gainCurve: Map[String, Seq[Array[(Double, Double)]]],
                              ksCurve: Map[String, Seq[Array[(Double, (Double, Double))]]],
                              rocArea: Map[String, Seq[Double]], prArea: Map[String, Seq[Double]],
                              ginis: Map[String, Seq[(Double, Double)]], confusionMatrix: Seq[Matrix], labels: Seq[String],
                              averageAccuracy: Double)

/**
  * Compares classification models, each on its data set (scored anew). The label column holds the
  * original labels; `labelMap` gives the class index of each. The best model has the highest accuracy.
  */
class ModelEvaluation {

  val CurveBins = 100
  val Depths: Seq[Double] = (1 to 10).map(_ / 10.0)

  var modeldata: Array[(PipelineModel, DataFrame)] = Array()
  var labelMap: mutable.Map[Double, String] = mutable.Map()
  var labelCol: String = _
  var abortCheck: AbortCheckable = _
  var isCalcuROC, isCalcuGains, isCalcuGini, isCalcuKS, isCalcuLift = false

  def setModeldata(value: Array[(PipelineModel, DataFrame)]): this.type = { modeldata = value; this }
  def setLabelMap(value: mutable.Map[Double, String]): this.type = { labelMap = value; this }
  def setLabelCol(value: String): this.type = { labelCol = value; this }
  def setAbortCheck(value: AbortCheckable): this.type = { abortCheck = value; this }
  def setIsCalcuROC(value: Boolean): this.type = { isCalcuROC = value; this }
  def setIsCalcuGains(value: Boolean): this.type = { isCalcuGains = value; this }
  def setIsCalcuGini(value: Boolean): this.type = { isCalcuGini = value; this }
  def setIsCalcuKS(value: Boolean): this.type = { isCalcuKS = value; this }
  def setIsCalcuLift(value: Boolean): this.type = { isCalcuLift = value; this }

  /** One model on its data: (actual class, predicted class, class probabilities or null) per row. */
  private def outcomes(model: PipelineModel, df: DataFrame): Array[(Int, Int, Array[Double])] = {
    val (scored, prediction, probability) = EvaluationSupport.score(model, df)
    val index = labelMap.map { case (i, l) => l -> i.toInt }.toMap
    def classOf(v: Any): Int = v match {
      case null => -1
      case s: String => index.getOrElse(s, -1)
      case n: Number => n.intValue()
      case other => index.getOrElse(other.toString, -1)
    }
    scored.select(col(quote(labelCol)).cast(StringType), col(quote(prediction)),
      probability.map(p => col(quote(p))).getOrElse(lit(null))).collect()
      .map(r => (index.getOrElse(r.getString(0), -1), classOf(r.get(1)), if (r.isNullAt(2)) null else r.getAs[Vector](2).toArray))
      .filter(_._1 >= 0)
  }

  def transform(): ClassificationData = {
    val labels = labelMap.toSeq.sortBy(_._1).map(_._2)
    val k = labels.length
    val results = modeldata.map { case (model, df) =>
      if (abortCheck != null) abortCheck.checkToAbort()
      outcomes(model, df)
    }
    val matrices = results.map { rows =>
      val m = Array.ofDim[Double](k, k)
      rows.foreach { case (a, p, _) => if (p >= 0 && p < k) m(a)(p) += 1 }
      m
    }
    val accuracy = matrices.zip(results).map { case (m, rows) => if (rows.isEmpty) 0.0 else (0 until k).map(i => m(i)(i)).sum / rows.length }
    def perLabel(f: (Array[Array[Double]], Int) => Double): Map[String, Seq[Double]] = {
      val byLabel = labels.indices.map(i => labels(i) -> matrices.map(f(_, i)).toSeq).toMap
      byLabel + ("total" -> matrices.map { m =>
        val support = m.map(_.sum)
        if (support.sum == 0) 0.0 else (0 until k).map(i => support(i) * f(m, i)).sum / support.sum
      }.toSeq)
    }
    def precision(m: Array[Array[Double]], i: Int) = { val c = m.map(_(i)).sum; if (c == 0) 0.0 else m(i)(i) / c }
    def recall(m: Array[Array[Double]], i: Int) = { val r = m(i).sum; if (r == 0) 0.0 else m(i)(i) / r }
    def f1(m: Array[Array[Double]], i: Int) = {
      val (p, r) = (precision(m, i), recall(m, i))
      if (p + r == 0) 0.0 else 2 * p * r / (p + r)
    }
    val algorithms = modeldata.map { case (model, _) => OperatorSupport.algorithmModel[org.apache.spark.ml.Transformer](model).uid }
    def extreme(value: Double) = Seq((value, accuracy.indices.filter(accuracy(_) == value).map(algorithms(_))))

    // per label and model: rows ordered by falling score of the label, as (is the label, score)
    val ranked = labels.indices.map { i =>
      labels(i) -> results.map(_.map { case (a, p, prob) =>
        (a == i, if (prob != null && i < prob.length) prob(i) else if (p == i) 1.0 else 0.0)
      }.sortBy(-_._2))
    }
    def curves[T](flag: Boolean)(f: Array[(Boolean, Double)] => T): Map[String, Seq[T]] =
      if (!flag) Map() else ranked.map { case (l, perModel) => l -> perModel.map(f).toSeq }.toMap
    val spark = modeldata.head._2.sparkSession
    def binary(rows: Array[(Boolean, Double)]) =
      new BinaryClassificationMetrics(spark.sparkContext.parallelize(rows.map { case (y, s) => (s, if (y) 1.0 else 0.0) }), CurveBins)
    def atDepths(rows: Array[(Boolean, Double)]): Seq[(Double, Double, Double)] = {
      val positives = math.max(rows.count(_._1), 1).toDouble
      val negatives = math.max(rows.count(!_._1), 1).toDouble
      Depths.map { d =>
        val top = rows.take(math.ceil(d * rows.length).toInt)
        val hit = top.count(_._1)
        (d, hit / positives, (top.length - hit) / negatives)
      }
    }
    val roc = curves(isCalcuROC)(rows => binary(rows).roc().collect())
    val auc = curves(isCalcuROC || isCalcuGini)(rows => binary(rows).areaUnderROC())
    ClassificationData(
      bestModel = modeldata(accuracy.indices.maxBy(accuracy)),
      correctRatio = accuracy.toSeq,
      maxAccuracy = extreme(accuracy.max), minAccuracy = extreme(accuracy.min),
      classificationPrecision = perLabel(precision), classificationRecall = perLabel(recall), classificationF1 = perLabel(f1),
      rocCurve = roc,
      prCurve = curves(isCalcuROC)(rows => binary(rows).pr().collect()),
      liftCurve = curves(isCalcuLift)(rows => atDepths(rows).map { case (d, gain, _) => (d, gain / d) }.toArray),
      gainCurve = curves(isCalcuGains)(rows => ((0.0, 0.0) +: atDepths(rows).map { case (d, gain, _) => (d, gain) }).toArray),
      ksCurve = curves(isCalcuKS)(rows => atDepths(rows).map { case (d, tpr, fpr) => (d, (tpr, fpr)) }.toArray),
      rocArea = if (isCalcuROC) auc else Map(),
      prArea = curves(isCalcuROC)(rows => binary(rows).areaUnderPR()),
      ginis = if (isCalcuGini) auc.map { case (l, areas) => l -> areas.map(a => (a, 2 * a - 1)) } else Map(),
      confusionMatrix = matrices.map(m => Matrices.dense(k, k, Array.tabulate(k * k)(j => m(j % k)(j / k)))).toSeq,
      labels = labels,
      averageAccuracy = accuracy.sum / accuracy.length)
  }
}
