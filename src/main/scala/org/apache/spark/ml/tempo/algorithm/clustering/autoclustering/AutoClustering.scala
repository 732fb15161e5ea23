package org.apache.spark.ml.tempo.algorithm.clustering.autoclustering

import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.clustering.FeatureData
import org.apache.spark.ml.evaluation.ClusteringEvaluator
import org.apache.spark.ml.tempo.algorithm.clustering.ClusterSupport
import org.apache.spark.ml.tempo.algorithm.clustering.canopy.MeritCanopy
import org.apache.spark.ml.tempo.algorithm.clustering.em.EMOperator
import org.apache.spark.ml.tempo.algorithm.clustering.fuzzycmeans.MeritFuzzyCMeans
import org.apache.spark.ml.tempo.algorithm.clustering.hierarchy.HierachyOperator
import org.apache.spark.ml.tempo.algorithm.clustering.kmeans.KMeansOperator
import org.apache.spark.ml.tempo.algorithm.clustering.kohonen.KohonenClusterOperator
import org.apache.spark.ml.tempo.algorithm.clustering.pic.PicOperator
import org.apache.spark.ml.tempo.algorithm.clustering.twostep.TwoStepOperator
import org.apache.spark.ml.tempo.model.apply.ModelPredictor
import org.apache.spark.ml.tempo.support.OperatorSupport.quote
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.types.DoubleType

import scala.collection.mutable

/**
  * Runs several clusterers, each with the parameter settings its method asks for, and keeps the
  * one whose clusters have the highest silhouette (squared Euclidean, in the space it clusters).
  */
class AutoClustering {

  type Result = (String, mutable.Map[String, String], PipelineModel, DataFrame, FeatureData, mutable.Map[String, Double], Double, Int)

  /** Parameters of each algorithm (by name) and their defaults. */
  val defaults: Map[String, Map[String, String]] = Map(
    "kmeans" -> Map("numClusters" -> "3", "maxIterations" -> "100", "convergenceTol" -> "0.0001",
      "initializationMethod" -> "k-means||", "seed" -> "123456"),
    "em" -> Map("numClusters" -> "3", "maxIterations" -> "100", "convergenceTol" -> "0.01", "seed" -> "123456"),
    "canopy" -> Map("t1" -> "0", "t2" -> "0", "seed" -> "123456"),
    "fuzzycmeans" -> Map("numClusters" -> "3", "m" -> "2", "maxIterations" -> "100", "convergenceTol" -> "0.0001",
      "seed" -> "123456"),
    "hierarchy" -> Map("numClusters" -> "3"),
    "kohonen" -> Map("numClusters" -> "3", "maxIterations" -> "20", "seed" -> "123456", "updateNeighborhood" -> "true"),
    "pic" -> Map("numClusters" -> "3", "maxIterations" -> "20"),
    "twostep" -> Map("distanceMode" -> "LogLikelihood", "isAutoClusterNum" -> "true", "numClusters" -> "3"))

  /**
    * @param algIdList       id of each algorithm (the result's last field)
    * @param algNameList     name of each algorithm: kmeans, em, canopy, fuzzycmeans, hierarchy, kohonen, pic, twostep
    * @param paramMethodList per algorithm: "default" (its defaults), "grid" (names, -, min, max, step,
    *                        scale 0 linear / 1 square / 2 log) or "list" (names, values of each)
    * @return the results, named algorithm_n, with their parameters, model, data, clusters,
    *         importance, silhouette and algorithm id; the index of the best
    */
  def autoClusteringProcess(df: DataFrame, features: Array[String], algIdList: List[Int], algNameList: List[String],
                            paramMethodList: List[String], isGetImportance: Boolean,
                            autoParamSet: List[(Array[String], Array[Array[String]], Array[Double], Array[Double], Array[Double], Array[Int])])
  : (Array[Result], Int) = {
    val results = mutable.ArrayBuffer[Result]()
    algNameList.indices.foreach { i =>
      val name = algNameList(i).toLowerCase
      settings(paramMethodList(i), autoParamSet(i)).foreach { tuned =>
        val params = mutable.LinkedHashMap(defaults(name).toSeq: _*) ++= tuned
        val (model, data, featureData, importance) = run(name, df, features, params, isGetImportance)
        results += ((s"${name}_${results.length}", params, model, data, featureData, importance, silhouette(model, data), algIdList(i)))
      }
    }
    val best = results.indices.maxBy(i => if (results(i)._7.isNaN) Double.NegativeInfinity else results(i)._7)
    (results.toArray, best)
  }

  /** The parameter settings to try: one empty setting for "default". */
  def settings(method: String, set: (Array[String], Array[Array[String]], Array[Double], Array[Double], Array[Double], Array[Int]))
  : Seq[Map[String, String]] = method match {
    case "grid" =>
      val values = set._1.indices.map(j => gridValues(set._3(j), set._4(j), set._5(j), set._6(j)).map(text))
      product(set._1, values)
    case "list" => product(set._1, set._2.toSeq.map(_.toSeq))
    case _ => Seq(Map.empty)
  }

  /** From min to max by step; scale 1 spaces the same number of values quadratically, 2 logarithmically. */
  def gridValues(min: Double, max: Double, step: Double, scale: Int): Seq[Double] = {
    val n = if (step > 0) math.floor((max - min) / step + 1e-9).toInt + 1 else 1
    (0 until n).map { i =>
      val u = if (n == 1) 0.0 else i.toDouble / (n - 1)
      scale match {
        case 1 => min + (max - min) * u * u
        case 2 if min > 0 => math.exp(math.log(min) + u * (math.log(max) - math.log(min)))
        case _ => min + i * step
      }
    }
  }

  private def text(v: Double): String = if (v == math.rint(v)) v.toLong.toString else v.toString

  private def product(names: Seq[String], values: Seq[Seq[String]]): Seq[Map[String, String]] =
    names.zip(values).foldLeft(Seq(Map.empty[String, String])) { case (acc, (n, vs)) =>
      for (m <- acc; v <- vs) yield m + (n -> v.trim)
    }

  def run(name: String, df: DataFrame, features: Array[String], p: collection.Map[String, String], importance: Boolean)
  : (PipelineModel, DataFrame, FeatureData, mutable.Map[String, Double]) = {
    def int(k: String) = p(k).toDouble.toInt
    def dbl(k: String) = p(k).toDouble
    def long(k: String) = p(k).toDouble.toLong
    val scaler = p.getOrElse("standard_scaler", "None")
    val (min, max) = ClusterSupport.bounds(p.getOrElse("normalMinValue", null), p.getOrElse("normalMaxValue", null))
    name match {
      case "kmeans" => KMeansOperator.kMeansClusterOperator(features, df, int("numClusters"), int("maxIterations"),
        dbl("convergenceTol"), p("initializationMethod"), long("seed"), scaler, min.toString, max.toString, importance, true)
      case "em" => EMOperator.emClusterOperator(features, df, int("numClusters"), int("maxIterations"), dbl("convergenceTol"),
        long("seed"), scaler, min, max, importance, true)
      case "canopy" => ClusterSupport.operate(features, df, scaler, min, max, importance, isTransform = true) { c =>
        MeritCanopy.estimator(dbl("t1"), dbl("t2"), long("seed")).setFeaturesCol(c.features).setPredictionCol(c.prediction)
      }
      case "fuzzycmeans" => ClusterSupport.operate(features, df, scaler, min, max, importance, isTransform = true) { c =>
        MeritFuzzyCMeans.estimator(int("numClusters"), dbl("m"), int("maxIterations"), dbl("convergenceTol"), long("seed"))
          .setFeaturesCol(c.features).setPredictionCol(c.prediction)
      }
      case "hierarchy" => HierachyOperator.hierarchyClusterOperator(features, df, int("numClusters"), scaler,
        min.toString, max.toString, importance, true)
      case "kohonen" => KohonenClusterOperator.KohonenNetOperator(features, df, scaler, min, max, int("numClusters"),
        int("maxIterations"), long("seed"), p("updateNeighborhood").toBoolean, importance, weightCol = true)
      case "pic" => PicOperator.picClusterOperator(features, df, int("numClusters"), int("maxIterations"), scaler,
        min.toString, max.toString, importance, isTransForm = true)
      case "twostep" => TwoStepOperator.operate(false, df, features, importance, mutable.Map(p.toSeq: _*)
        ++= Map("minValue" -> min.toString, "maxValue" -> max.toString), true)
    }
  }

  /** Silhouette of the scored data; NaN when there are fewer than two clusters. */
  def silhouette(model: PipelineModel, scored: DataFrame): Double = {
    val prediction = model.stages.last.asInstanceOf[ModelPredictor].getPredictCol
    val data = scored.withColumn(prediction, col(quote(prediction)).cast(DoubleType))
    if (data.select(quote(prediction)).distinct().count() < 2) Double.NaN
    else new ClusteringEvaluator().setFeaturesCol(ClusterSupport.algorithmFeaturesCol(model))
      .setPredictionCol(prediction).evaluate(data)
  }
}
