package org.apache.spark.ml.tempo.algorithm.regression.autoregression

import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.regression.{DecisionTreeRegressionModel, DecisionTreeRegressor, GBTRegressionModel, GBTRegressor}
import org.apache.spark.ml.tempo.algorithm.classification.crossvalidation.CrossValidation
import org.apache.spark.ml.tempo.algorithm.dataprocess.PreprocessModel
import org.apache.spark.ml.tempo.algorithm.meta.AutoSearch
import org.apache.spark.ml.tempo.algorithm.meta.AutoSearch.{ParamSet, Params}
import org.apache.spark.ml.tempo.algorithm.regression.RegressorSupport
import org.apache.spark.ml.tempo.algorithm.regression.curveregression.CurveRegressionOperator
import org.apache.spark.ml.tempo.algorithm.regression.linearregression.LinearRegressionOperator
import org.apache.spark.ml.tempo.algorithm.regression.neuralnetwork.NeuralNetworkRegressionOperator
import org.apache.spark.ml.tempo.algorithm.regression.randomforest.RandomForestRegressorOperator
import org.apache.spark.ml.tempo.algorithm.regression.svm.SVMRegressionOperator
import org.apache.spark.ml.tempo.model.evaluation.EvaluationSupport
import org.apache.spark.ml.tempo.support.OperatorSupport
import org.apache.spark.ml.tempo.support.OperatorSupport.quote
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.types.DoubleType
import org.apache.spark.sql.{DataFrame, Dataset, Row}

import scala.collection.mutable

/**
  * Automatic regression: each chosen algorithm of `autobase/regression.xml` is trained with each of
  * its parameter sets ([[AutoSearch.candidates]]) and scored by R², on the training data or, with
  * cross-validation, as the mean over `kNum` random folds; the best set of each algorithm is
  * trained on all the data. The algorithm with the highest R² wins (ties: the first).
  */
class AutoRegression {

  type Fitted = (PipelineModel, DataFrame, List[Any], mutable.Map[String, Double])

  /**
    * @return per algorithm i: ("name_i", its best parameters, model, scored data, R², variable
    *         importance (empty unless asked for), the algorithm's insight values, its id); and the
    *         index of the best
    */
  def autoRegressionProcess(df: DataFrame, features: Array[String], label: String, algIdList: List[Int],
                            algNameList: List[String], isCrossValidList: List[Boolean], paramMethodList: List[String],
                            kNum: Int, isGetImportance: Boolean, autoParamSet: List[ParamSet])
  : (Array[(String, Map[String, String], PipelineModel, Dataset[Row], Double, mutable.Map[String, java.lang.Double], List[Any], Int)], Int) = {
    val results = algNameList.indices.map { i =>
      val name = algNameList(i)
      val cv = isCrossValidList.lift(i).getOrElse(false)
      val sets = AutoSearch.candidates("regression", name, paramMethodList.lift(i).getOrElse("default"), autoParamSet.lift(i).orNull)
      val folds = if (cv) new CrossValidation(kNum, 1234L).getRegressionSplitData(df) else Array.empty[(DataFrame, DataFrame)]
      def score(params: Map[String, String]): Double =
        if (cv) folds.map { case (train, valid) => rSquared(fit(name, features, label, train, params, isShow = false)._1, valid) }.sum / folds.length
        else rSquared(fit(name, features, label, df, params, isShow = false)._1, df)
      val scored = if (sets.size == 1 && !cv) None else Some(sets.map(p => p -> score(p)).maxBy(_._2))
      val best = scored.map(_._1).getOrElse(sets.head)
      val (model, data, insight, importance) = fit(name, features, label, df, best, isGetImportance)
      val importances = mutable.LinkedHashMap[String, java.lang.Double]()
      if (isGetImportance && importance != null) importance.foreach { case (k, v) => importances(k) = v }
      (s"${name}_$i", best, model, data: Dataset[Row], scored.map(_._2).getOrElse(rSquared(model, df)), importances: mutable.Map[String, java.lang.Double],
        insight, algIdList.lift(i).getOrElse(i))
    }.toArray
    (results, results.indices.maxBy(i => results(i)._5))
  }

  /** 1 - SSE / SST of the model's predictions on the rows of `df` it scores. */
  def rSquared(model: PipelineModel, df: DataFrame): Double = {
    val (scored, prediction, _) = EvaluationSupport.score(model, df)
    val label = model.stages.head.asInstanceOf[PreprocessModel[_]].getLabelNumeric
    val rows = scored.select(col(quote(prediction)).cast(DoubleType), col(quote(label))).collect()
      .map(r => (r.getDouble(0), r.getDouble(1)))
    if (rows.isEmpty) return Double.NegativeInfinity
    val mean = rows.map(_._2).sum / rows.length
    val sst = rows.map { case (_, y) => (y - mean) * (y - mean) }.sum
    val sse = rows.map { case (p, y) => (y - p) * (y - p) }.sum
    if (sst == 0) (if (sse == 0) 1.0 else 0.0) else 1 - sse / sst
  }

  /** Trains algorithm `name` with the parameters; the insight values are those the behaviour reads for it. */
  def fit(name: String, f: Array[String], l: String, df: DataFrame, p: Map[String, String], isShow: Boolean): Fitted = name match {
    case "decisiontreereg" =>
      val (model, scored) = OperatorSupport.regression(f, l, df, "None", 0, 1) { c =>
        new DecisionTreeRegressor().setFeaturesCol(c.features).setLabelCol(c.label).setPredictionCol(c.prediction)
          .setMaxDepth(p.int("maxDepth")).setMaxBins(p.int("maxBins")).setMinInstancesPerNode(p.int("minInstancesPerNode"))
      }
      val tree = RegressorSupport.treeText(model, OperatorSupport.algorithmModel[DecisionTreeRegressionModel](model).toDebugString)
      (model, scored, List(tree), RegressorSupport.importance(isShow, model, df))
    case "randomforestreg" =>
      val r = new RandomForestRegressorOperator().randomForestRegressorOperator(f, l, df, p.int("maxBins"), p.int("numTrees"),
        p.int("maxDepth"), p.str("featureSubsetStrategy"), "variance", p.int("seed"), isShow)
      (r._1, r._2, List(r._3), r._4)
    case "gbtregression" =>
      val (model, scored) = OperatorSupport.regression(f, l, df, "None", 0, 1) { c =>
        new GBTRegressor().setFeaturesCol(c.features).setLabelCol(c.label).setPredictionCol(c.prediction)
          .setLossType(p.str("lossType")).setStepSize(p.dbl("stepSize")).setMaxIter(p.int("maxIter"))
          .setMaxDepth(p.int("maxDepth")).setMaxBins(p.int("maxBins"))
      }
      val tree = RegressorSupport.treeText(model, OperatorSupport.algorithmModel[GBTRegressionModel](model).toDebugString)
      (model, scored, List(tree), RegressorSupport.importance(isShow, model, df))
    case "linearregression" =>
      val r = new LinearRegressionOperator().linearRegressionOperator(f, l, df, p.str("standardization"), 0, 1,
        p.dbl("regParam"), p.int("maxIter"), p.dbl("tolerance"), p.str("solver"), p.dbl("penaltyType"), isShow)
      (r._1, r._2, List(r._3, r._4), r._5)
    case "svmregression" =>
      val r = new SVMRegressionOperator().SVMRegressionOperator(f, l, df, p.str("standardization"), 0, 1, p.dbl("regParam"),
        p.int("maxIter"), p.str("kernelFunction"), p.dbl("kernelParam"), isShow)
      (r._1, r._2, List(r._3, r._4, r._5), r._6)
    case "curveregression" =>
      val r = new CurveRegressionOperator().curveRegressionOperator(f, l, df, p.str("standardization"), 0, 1, p.int("degree"))
      (r._1, r._2, List(r._3), null)
    case "bpneuralnetwork" =>
      val r = NeuralNetworkRegressionOperator.neuralNetworkRegressionOperator(f, l, df, p.str("standardization"), 0, 1,
        p.int("maxIter"), p.str("layer1Set"), p.int("layer1"), p.int("layer2"), p.dbl("tolerance"), p.int("miniBatch"),
        p.dbl("stepSize"), isShow)
      val importance = if (r._8 == null) null else r._8.map { case (k, v) => k -> v.doubleValue() }
      (r._1, r._2, List(r._3, r._4, r._5, r._6, r._7), importance)
    case other => throw new IllegalArgumentException(s"unknown regression algorithm: $other")
  }
}
