package org.apache.spark.ml.tempo.algorithm.regression

import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.linalg.Vector
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.regression.{RegressionModel, Regressor}
import org.apache.spark.ml.tempo.algorithm.dataprocess.regression.RegressionPreprocessModel
import org.apache.spark.ml.tempo.support.{OperatorSupport, StageCols}
import org.apache.spark.ml.util.Identifiable
import org.apache.spark.sql.Dataset

import scala.collection.mutable

/** Training rows of a [[LocalRegressor]] (uid: the one its model takes): feature vectors and labels. */
case class LocalRegData(uid: String, x: Array[Array[Double]], y: Array[Double])

/**
  * Estimator of the regressors whose maths runs on the driver over the collected training rows
  * (kernel SVR, L1/L2 sparse kernel regression, back-propagation network): `fitter` builds the
  * model from them. Reads the feature and numeric label columns that the regression preprocess wrote.
  */
class LocalRegressor[M <: RegressionModel[Vector, M]](override val uid: String, fitter: LocalRegData => M)
  extends Regressor[Vector, LocalRegressor[M], M] {

  def this(prefix: String, cols: StageCols, fitter: LocalRegData => M) = {
    this(Identifiable.randomUID(prefix), fitter)
    setFeaturesCol(cols.features).setLabelCol(cols.label).setPredictionCol(cols.prediction)
  }

  override protected def train(dataset: Dataset[_]): M = {
    val rows = dataset.select($(featuresCol), $(labelCol)).collect()
    fitter(LocalRegData(uid, rows.map(_.getAs[Vector](0).toArray), rows.map(_.getDouble(1))))
  }

  override def copy(extra: ParamMap): LocalRegressor[M] = copyValues(new LocalRegressor[M](uid, fitter), extra)
}

/** What the regression operators share. */
object RegressorSupport {

  def preprocessModel(model: PipelineModel): RegressionPreprocessModel =
    model.stages(0).asInstanceOf[RegressionPreprocessModel]

  /** Variable importance when it is asked for, else an empty map. */
  def importance(isShow: Boolean, model: PipelineModel, df: Dataset[_]): mutable.Map[String, Double] =
    if (isShow) OperatorSupport.varImportance(model, df) else mutable.LinkedHashMap[String, Double]()

  /**
    * The vector slots in the order the insights name them: the plain features first, then the
    * one-hot slots of each text feature (the behaviours put "[column=level]" after the plain columns).
    */
  def insightSlots(model: PipelineModel): Array[Int] = {
    val pre = preprocessModel(model)
    val text = pre.categoricalLevels.map(_._1).toSet
    val (nominal, plain) = pre.slotSources.indices.partition(i => text(pre.slotSources(i)))
    (plain ++ nominal).toArray
  }

  /** Each text feature with its levels and their index, in feature order. */
  def levels(model: PipelineModel): mutable.Map[String, mutable.Map[String, Double]] = {
    val pre = preprocessModel(model)
    val byCol = pre.categoricalLevels.toMap
    mutable.LinkedHashMap(pre.getFeatureInputCols.filter(byCol.contains).map { c =>
      c -> (mutable.LinkedHashMap(byCol(c).zipWithIndex.map { case (l, i) => l -> i.toDouble }: _*): mutable.Map[String, Double])
    }: _*)
  }

  /** Spark's tree text with the feature names in place of their indices. */
  def treeText(model: PipelineModel, debugString: String): String = {
    val names = preprocessModel(model).slotNames
    "feature (\\d+)".r.replaceAllIn(debugString, m => java.util.regex.Matcher.quoteReplacement(names(m.group(1).toInt)))
  }
}
