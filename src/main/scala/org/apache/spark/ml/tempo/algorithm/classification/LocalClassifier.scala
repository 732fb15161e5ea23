package org.apache.spark.ml.tempo.algorithm.classification

import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.attribute.{Attribute, NominalAttribute}
import org.apache.spark.ml.classification.{ProbabilisticClassificationModel, ProbabilisticClassifier}
import org.apache.spark.ml.linalg.{DenseVector, Vector}
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.tempo.algorithm.dataprocess.classification.ClassificationPreprocessModel
import org.apache.spark.ml.tempo.support.{OperatorSupport, StageCols}
import org.apache.spark.ml.util.Identifiable
import org.apache.spark.sql.Dataset

import scala.collection.mutable

/**
  * Training rows of a [[LocalClassifier]] (uid: the one its model takes): feature vectors, class indices 0 until `numClasses`,
  * the original label of each class index, and the data they come from.
  */
case class LocalData(uid: String, x: Array[Array[Double]], y: Array[Int], numClasses: Int, labels: Array[String],
                     dataset: Dataset[_], cols: StageCols)

/**
  * Estimator of the classifiers whose maths runs on the driver over the collected training rows
  * (Fisher LDA, C5.0, KNN, kernel SVM, RBF net, Bayes net ...): `fitter` builds the model from
  * them. Reads the features and numeric label columns that the classification preprocess wrote.
  */
class LocalClassifier[M <: ProbabilisticClassificationModel[Vector, M]](override val uid: String, fitter: LocalData => M)
  extends ProbabilisticClassifier[Vector, LocalClassifier[M], M] {

  def this(prefix: String, cols: StageCols, fitter: LocalData => M) = {
    this(Identifiable.randomUID(prefix), fitter)
    setFeaturesCol(cols.features).setLabelCol(cols.label).setPredictionCol(cols.prediction)
      .setProbabilityCol(cols.probability).setRawPredictionCol(cols.rawPrediction)
  }

  override protected def train(dataset: Dataset[_]): M = {
    val rows = dataset.select($(featuresCol), $(labelCol)).collect()
    val labels = ClassifierSupport.labelsOf(dataset, $(labelCol))
    val cols = StageCols($(featuresCol), $(labelCol), $(predictionCol), $(probabilityCol), $(rawPredictionCol))
    fitter(LocalData(uid, rows.map(_.getAs[Vector](0).toArray), rows.map(_.getDouble(1).toInt), labels.length, labels, dataset, cols))
  }

  override def copy(extra: ParamMap): LocalClassifier[M] = copyValues(new LocalClassifier[M](uid, fitter), extra)
}

/** What the classification operators share. */
object ClassifierSupport {

  /** Original labels of the class indices, from the label column's metadata. */
  def labelsOf(dataset: Dataset[_], labelCol: String): Array[String] =
    Attribute.fromStructField(dataset.schema(labelCol)).asInstanceOf[NominalAttribute].values.get

  def preprocessModel(model: PipelineModel): ClassificationPreprocessModel =
    model.stages(0).asInstanceOf[ClassificationPreprocessModel]

  /** Variable importance when it is asked for, else an empty map. */
  def importance(isShow: Boolean, model: PipelineModel, df: Dataset[_]): mutable.Map[String, Double] =
    if (isShow) OperatorSupport.varImportance(model, df) else mutable.LinkedHashMap[String, Double]()

  /** Number of distinct values of the label column. */
  def numClasses(df: Dataset[_], label: String): Long =
    df.select(OperatorSupport.quote(label)).where(df.col(OperatorSupport.quote(label)).isNotNull).distinct().count()

  /**
    * Spark's tree text with the feature names in place of their indices and, if `leafLabels` (the
    * leaves predict class indices), the original labels in place of the class indices.
    */
  def treeText(model: PipelineModel, debugString: String, leafLabels: Boolean = true): String = {
    val pre = preprocessModel(model)
    val names = pre.slotNames
    val labels = pre.labels
    val named = "feature (\\d+)".r.replaceAllIn(debugString, m => java.util.regex.Matcher.quoteReplacement(names(m.group(1).toInt)))
    if (!leafLabels) named
    else "Predict: (\\d+)\\.0\\b".r.replaceAllIn(named, m => java.util.regex.Matcher.quoteReplacement("Predict: " + labels(m.group(1).toInt)))
  }

  /** `raw` scaled to sum 1 (equal shares if it sums to 0). */
  def normalise(raw: Vector): Vector = {
    val v = raw.toDense.values
    val s = v.sum
    for (i <- v.indices) v(i) = if (s > 0) v(i) / s else 1.0 / v.length
    new DenseVector(v)
  }

  /** Softmax of `raw`, in place. */
  def softmax(raw: Vector): Vector = {
    val v = raw.toDense.values
    val m = v.max
    for (i <- v.indices) v(i) = math.exp(v(i) - m)
    normalise(new DenseVector(v))
  }

  /** Squared Euclidean distance. */
  def sqdist(a: Array[Double], b: Array[Double]): Double = {
    var s = 0.0
    var i = 0
    while (i < a.length) { val d = a(i) - b(i); s += d * d; i += 1 }
    s
  }

  def dot(a: Array[Double], b: Array[Double]): Double = {
    var s = 0.0
    var i = 0
    while (i < a.length) { s += a(i) * b(i); i += 1 }
    s
  }
}

/**
  * Kernel functions of the kernel methods (SVM, L1/L2 sparse iteration; the regression versions
  * use them too): "linear" x·y, "poly" (x·y + 1)^param, "rbf"/"gaussian" exp(-param·|x-y|²),
  * "sigmoid" tanh(param·x·y + 1).
  */
object Kernels {
  def apply(kernelType: String, param: Double): (Array[Double], Array[Double]) => Double =
    kernelType.toLowerCase match {
      case "linear" => (a, b) => ClassifierSupport.dot(a, b)
      case "poly" | "polynomial" => (a, b) => math.pow(ClassifierSupport.dot(a, b) + 1, param)
      case "rbf" | "gaussian" => (a, b) => math.exp(-param * ClassifierSupport.sqdist(a, b))
      case "sigmoid" => (a, b) => math.tanh(param * ClassifierSupport.dot(a, b) + 1)
      case other => throw new IllegalArgumentException(s"unknown kernel function: $other")
    }
}
