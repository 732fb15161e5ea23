package org.apache.spark.ml.tempo.support

import org.apache.spark.ml.classification.{DecisionTreeClassificationModel, GBTClassificationModel, RandomForestClassificationModel}
import org.apache.spark.ml.feature.{MinMaxScaler, StandardScaler}
import org.apache.spark.ml.linalg.Vector
import org.apache.spark.ml.param.Params
import org.apache.spark.ml.regression.{DecisionTreeRegressionModel, GBTRegressionModel, RandomForestRegressionModel}
import org.apache.spark.ml.tempo.algorithm.dataprocess.{Preprocess, PreprocessModel}
import org.apache.spark.ml.tempo.algorithm.dataprocess.classification.ClassificationPreprocess
import org.apache.spark.ml.tempo.algorithm.dataprocess.clustering.ClusterPreprocess
import org.apache.spark.ml.tempo.algorithm.dataprocess.regression.RegressionPreprocess
import org.apache.spark.ml.tempo.model.apply.ModelPredictor
import org.apache.spark.ml.util.{DefaultParamsReader, DefaultParamsWriter, MLReader, MLWriter}
import org.apache.spark.ml.{Pipeline, PipelineModel, PipelineStage, Transformer}
import org.apache.spark.sql.{DataFrame, Dataset, Row}
import org.json4s.{JObject, JValue}

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.util.Random

/**
  * Column names an algorithm stage reads and writes inside a pipeline built by [[OperatorSupport]]:
  * `features` is the (scaled) feature vector, `label` the numeric label (index of the class for
  * classification), the other three are the output columns the stage must write.
  */
case class StageCols(features: String, label: String, prediction: String, probability: String, rawPrediction: String)

/**
  * What the classification, regression and clustering operators share.
  *
  * Pipelines built here have the stage layout the behaviours read by position:
  * preprocess model, optional scaler, algorithm model, [[ModelPredictor]].
  */
object OperatorSupport {

  val STANDARD_SCALER = "StandardScaler"
  val NORMALIZER = "Normalizer"

  /** A column name not yet in `taken` (case-insensitive), made by appending "1" as often as needed. */
  def uniqueCol(name: String, taken: Seq[String]): String = {
    val lower = taken.map(_.toLowerCase).toSet
    var n = name
    while (lower.contains(n.toLowerCase)) n = n + "1"
    n
  }

  /** A bound given as text ("", null and "null" give the default). */
  def toBound(value: String, default: Double): Double =
    if (value == null || value.trim.isEmpty || value == "null") default else value.trim.toDouble

  /**
    * The scaler stage the standardization parameter asks for: "StandardScaler" (z-score),
    * "Normalizer" (min-max into [normMin, normMax]); any other value, e.g. "None", gives none.
    */
  def scalerStage(standardization: String, inputCol: String, outputCol: String,
                  normMin: Double, normMax: Double): Option[PipelineStage] = standardization match {
    case STANDARD_SCALER =>
      Some(new StandardScaler().setInputCol(inputCol).setOutputCol(outputCol).setWithMean(true).setWithStd(true))
    case NORMALIZER =>
      Some(new MinMaxScaler().setInputCol(inputCol).setOutputCol(outputCol).setMin(normMin).setMax(normMax))
    case _ => None
  }

  /** Classification pipeline; `preprocess` may be a C50Preprocessor. */
  def classification(features: Array[String], label: String, df: Dataset[_], standardization: String,
                     normMin: Double, normMax: Double, isOutPutProb: Boolean = true,
                     preprocess: ClassificationPreprocess = new ClassificationPreprocess())
                    (algorithm: StageCols => PipelineStage): (PipelineModel, DataFrame) =
    fit(preprocess, features, label, df, standardization, normMin, normMax, "classification", isOutPutProb)(algorithm)

  def regression(features: Array[String], label: String, df: Dataset[_], standardization: String,
                 normMin: Double, normMax: Double)
                (algorithm: StageCols => PipelineStage): (PipelineModel, DataFrame) =
    fit(new RegressionPreprocess(), features, label, df, standardization, normMin, normMax, "regression", true)(algorithm)

  def clustering(features: Array[String], df: Dataset[_], standardization: String,
                 normMin: Double, normMax: Double)
                (algorithm: StageCols => PipelineStage): (PipelineModel, DataFrame) =
    fit(new ClusterPreprocess(), features, "", df, standardization, normMin, normMax, "clustering", true)(algorithm)

  /**
    * Fits the preprocess stage on `df`, then the pipeline [preprocess, scaler?, algorithm, predictor],
    * and scores `df` with it. New column names avoid the columns of `df`.
    */
  def fit[M <: PreprocessModel[M]](preprocess: Preprocess[M], features: Array[String], label: String,
                                   df: Dataset[_], standardization: String, normMin: Double, normMax: Double,
                                   modelType: String, isOutPutProb: Boolean)
                                  (algorithm: StageCols => PipelineStage): (PipelineModel, DataFrame) = {
    val data = df.toDF()
    val taken = mutable.ArrayBuffer[String](data.columns: _*)
    def fresh(name: String): String = { val n = uniqueCol(name, taken); taken += n; n }
    val featureVec = fresh("featureoutput")
    val labelNumeric = fresh("label_numeric")
    val preModel = preprocess.setFeatureCols(features).setLabelCol(label).setIsAssess(true)
      .setFeatureOutputCol(featureVec).setLabelNumeric(labelNumeric).fit(data)
    val scaledVec = fresh("featureoutputstd")
    val scaler = scalerStage(standardization, featureVec, scaledVec, normMin, normMax)
    val cols = StageCols(if (scaler.isDefined) scaledVec else featureVec, labelNumeric,
      fresh("prediction"), fresh("probability"), fresh("rawPrediction"))
    val predictor = new ModelPredictor()
      .setOriginalCols(data.columns).setPredictCol(cols.prediction).setModelType(modelType)
      .setisApplymodel(false).setIsOutPutProb(isOutPutProb).setLabels(preModel.labels)
    if (modelType == "classification") predictor.setProbabilityCol(cols.probability)
    val stages: Array[PipelineStage] = Array[PipelineStage](preModel) ++ scaler ++ Array(algorithm(cols), predictor)
    val model = new Pipeline().setStages(stages).fit(data)
    (model, model.transform(data))
  }

  /** The algorithm model of a pipeline built here (the stage before the predictor). */
  def algorithmModel[T](model: PipelineModel): T = model.stages(model.stages.length - 2).asInstanceOf[T]

  /**
    * Importance of each input feature, summing to 1: the tree ensembles' own feature importances
    * where the algorithm has them, else permutation importance on at most `sampleSize` rows of `df`
    * (share of changed predictions, or mean squared change for regression, when one feature's
    * values are shuffled). One-hot slots count for the column they come from.
    */
  def varImportance(model: PipelineModel, df: Dataset[_], seed: Long = 1L,
                    sampleSize: Int = 1000): mutable.Map[String, Double] = {
    val pre = model.stages(0).asInstanceOf[PreprocessModel[_]]
    val features = pre.getFeatureInputCols
    val raw: Array[Double] = treeImportances(algorithmModel[Transformer](model)) match {
      case Some(v) =>
        val bySource = mutable.LinkedHashMap(features.map(_ -> 0.0): _*)
        pre.slotSources.zipWithIndex.foreach { case (s, i) => if (i < v.size) bySource(s) += v(i) }
        features.map(bySource)
      case None => permutationImportance(model, df, features, seed, sampleSize)
    }
    val total = raw.sum
    mutable.LinkedHashMap(features.zip(raw.map(x => if (total > 0) x / total else 0.0)): _*)
  }

  private def treeImportances(alg: Transformer): Option[Vector] = alg match {
    case m: DecisionTreeClassificationModel => Some(m.featureImportances)
    case m: RandomForestClassificationModel => Some(m.featureImportances)
    case m: GBTClassificationModel => Some(m.featureImportances)
    case m: DecisionTreeRegressionModel => Some(m.featureImportances)
    case m: RandomForestRegressionModel => Some(m.featureImportances)
    case m: GBTRegressionModel => Some(m.featureImportances)
    case _ => None
  }

  private def permutationImportance(model: PipelineModel, df: Dataset[_], features: Array[String],
                                    seed: Long, sampleSize: Int): Array[Double] = {
    val predictor = model.stages.last.asInstanceOf[ModelPredictor]
    val scoring = new PipelineModel(model.uid, model.stages.dropRight(1))
    val predCol = predictor.getPredictCol
    val regression = predictor.getModelType == "regression"
    val data = df.toDF()
    val rows = data.where(features.map(c => data.col(quote(c)).isNotNull).reduce(_ && _)).limit(sampleSize).collect()
    if (rows.isEmpty) return features.map(_ => 0.0)
    val spark = data.sparkSession
    def score(rs: Array[Row]): Array[Any] = scoring.transform(spark.createDataFrame(rs.toSeq.asJava, data.schema))
      .select(quote(predCol)).collect().map(_.get(0))
    val base = score(rows)
    val rnd = new Random(seed)
    features.map { f =>
      val j = data.schema.fieldIndex(f)
      val shuffled = rnd.shuffle(rows.map(_.get(j)).toSeq).toArray
      val permuted = rows.zip(shuffled).map { case (r, v) => Row.fromSeq(r.toSeq.updated(j, v)) }
      val changed = score(permuted).zip(base).map { case (a, b) =>
        if (regression) math.pow(a.toString.toDouble - b.toString.toDouble, 2) else if (a == b) 0.0 else 1.0
      }
      if (changed.isEmpty) 0.0 else changed.sum / changed.length
    }
  }

  /** A column reference that takes the name literally (dots, spaces ...). */
  def quote(name: String): String = "`" + name.replace("`", "``") + "`"
}

/**
  * Persistence for models whose data is small: the data is kept as JSON in the metadata file that
  * DefaultParamsWriter writes, `more` may write further files under the path (a DataFrame, nested
  * PipelineModels ...). Use from a model: `override def write = new DataWriter(this, dataJson)`;
  * from its companion: `override def read = new DataReader(classOf[M], (uid, data, path) => new M(uid, ...))`.
  */
class DataWriter(instance: Params, data: => JValue, more: String => Unit = _ => ()) extends MLWriter {
  override protected def saveImpl(path: String): Unit = {
    DefaultParamsWriter.saveMetadata(instance, path, sc, Some(JObject("data" -> data)))
    more(path)
  }
}

class DataReader[T <: Params](cls: Class[T], build: (String, JValue, String) => T) extends MLReader[T] {
  override def load(path: String): T = {
    val metadata = DefaultParamsReader.loadMetadata(path, sc, cls.getName)
    val instance = build(metadata.uid, metadata.metadata \ "data", path)
    metadata.getAndSetParams(instance)
    instance
  }
}

object DataWriter {
  /** Saves nested pipelines (ensembles) under `path/models/i`. */
  def savePipelines(models: Seq[PipelineModel], path: String): Unit =
    models.zipWithIndex.foreach { case (m, i) => m.save(s"$path/models/$i") }

  def loadPipelines(path: String, count: Int): Array[PipelineModel] =
    Array.tabulate(count)(i => PipelineModel.load(s"$path/models/$i"))
}
