package org.apache.spark.ml.tempo.algorithm.classification.autoclassification

import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.classification.{DecisionTreeClassificationModel, DecisionTreeClassifier}
import org.apache.spark.ml.tempo.algorithm.classification.ClassifierSupport
import org.apache.spark.ml.tempo.algorithm.classification.adaboost.AdaboostOperator
import org.apache.spark.ml.tempo.algorithm.classification.bayesnet.BayesNetClfOperator
import org.apache.spark.ml.tempo.algorithm.classification.c50tree.C50ClassificationOperator
import org.apache.spark.ml.tempo.algorithm.classification.crossvalidation.CrossValidation
import org.apache.spark.ml.tempo.algorithm.classification.gbdt.GBDTClassifierOperator
import org.apache.spark.ml.tempo.algorithm.classification.id3.Id3ClassifierOperator
import org.apache.spark.ml.tempo.algorithm.classification.knn.KnnOperation
import org.apache.spark.ml.tempo.algorithm.classification.l1l2sparseiteration.L1L2SparseIterationClassificationOperator
import org.apache.spark.ml.tempo.algorithm.classification.lda.LdaOperator
import org.apache.spark.ml.tempo.algorithm.classification.logisicregression.LogisticRegressionClassifierOperator
import org.apache.spark.ml.tempo.algorithm.classification.naivebayes.NaiveBayesOperator
import org.apache.spark.ml.tempo.algorithm.classification.neuralnetwork.NeuralNetworkClassifierOperator
import org.apache.spark.ml.tempo.algorithm.classification.randomforest.RandomForestClassifierOperator
import org.apache.spark.ml.tempo.algorithm.classification.svm.SVMMutilClassClassifierOperator
import org.apache.spark.ml.tempo.algorithm.dataprocess.PreprocessModel
import org.apache.spark.ml.tempo.algorithm.meta.AutoSearch
import org.apache.spark.ml.tempo.algorithm.meta.AutoSearch.{ParamSet, Params}
import org.apache.spark.ml.tempo.model.evaluation.EvaluationSupport
import org.apache.spark.ml.tempo.support.OperatorSupport
import org.apache.spark.ml.tempo.support.OperatorSupport.quote
import org.apache.spark.mllib.linalg.{Matrices, Matrix}
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.types.DoubleType
import org.apache.spark.sql.{DataFrame, Dataset}

import scala.collection.mutable

/**
  * Automatic classification: each chosen algorithm of `autobase/classification.xml` is trained
  * with each of its parameter sets ([[AutoSearch.candidates]]) and scored by its accuracy, on the
  * training data or, with cross-validation, as the mean over `kNum` stratified folds; the best set
  * of each algorithm is trained on all the data. The algorithm with the highest accuracy wins (ties:
  * the first).
  */
class AutoClassification {

  type Fitted = (PipelineModel, DataFrame, List[Any], mutable.Map[String, Double])

  /**
    * @return per algorithm i: ("name_i", its best parameters, model, scored data, accuracy,
    *         confusion matrix on the data (rows actual, columns predicted, classes in label order),
    *         variable importance (empty unless asked for), the algorithm's insight values, its id);
    *         and the index of the best
    */
  def autoClassificationProcess(df: DataFrame, features: Array[String], label: String, algIdList: List[Int],
                                algNameList: List[String], isCrossValidList: List[Boolean], paramMethodList: List[String],
                                kNum: Int, isGetImportance: Boolean, autoParamSet: List[ParamSet])
  : (Array[(String, Map[String, String], PipelineModel, DataFrame, Double, Matrix, mutable.Map[String, Double], List[Any], Int)], Int) = {
    val results = algNameList.indices.map { i =>
      val name = algNameList(i)
      val cv = isCrossValidList.lift(i).getOrElse(false)
      val sets = AutoSearch.candidates("classification", name, paramMethodList.lift(i).getOrElse("default"), autoParamSet.lift(i).orNull)
      val folds = if (cv) new CrossValidation(kNum, 1234L).getSpiltData(df, label) else Array.empty[(Dataset[org.apache.spark.sql.Row], Dataset[org.apache.spark.sql.Row])]
      def score(params: Map[String, String]): Double =
        if (cv) folds.map { case (train, valid) => accuracy(fit(name, features, label, train.toDF(), params, isShow = false)._1, valid.toDF()) }.sum / folds.length
        else accuracy(fit(name, features, label, df, params, isShow = false)._1, df)
      val scored = if (sets.size == 1 && !cv) None else Some(sets.map(p => p -> score(p)).maxBy(_._2))
      val best = scored.map(_._1).getOrElse(sets.head)
      val (model, data, insight, importance) = fit(name, features, label, df, best, isGetImportance)
      val (acc, confusion) = measure(model, df)
      (s"${name}_$i", best, model, data, scored.map(_._2).getOrElse(acc), confusion,
        if (isGetImportance && importance != null) importance else mutable.LinkedHashMap[String, Double](), insight,
        algIdList.lift(i).getOrElse(i))
    }.toArray
    (results, results.indices.maxBy(i => results(i)._5))
  }

  /** (predicted class, actual class) of the rows of `df` the model scores. */
  private def outcomes(model: PipelineModel, df: DataFrame): Array[(Double, Double)] = {
    val (scored, prediction, _) = EvaluationSupport.score(model, df)
    val labelNumeric = model.stages.head.asInstanceOf[PreprocessModel[_]].getLabelNumeric
    scored.select(col(quote(prediction)).cast(DoubleType), col(quote(labelNumeric))).collect()
      .map(r => (r.getDouble(0), r.getDouble(1)))
  }

  def accuracy(model: PipelineModel, df: DataFrame): Double = {
    val rows = outcomes(model, df)
    if (rows.isEmpty) 0.0 else rows.count { case (p, a) => p == a }.toDouble / rows.length
  }

  /** Accuracy and confusion matrix of the model on `df`. */
  def measure(model: PipelineModel, df: DataFrame): (Double, Matrix) = {
    val rows = outcomes(model, df)
    val k = model.stages.head.asInstanceOf[PreprocessModel[_]].labels.length
    val counts = Array.ofDim[Double](k, k)
    rows.foreach { case (p, a) => if (p >= 0 && p < k && a >= 0 && a < k) counts(a.toInt)(p.toInt) += 1 }
    val acc = if (rows.isEmpty) 0.0 else rows.count { case (p, a) => p == a }.toDouble / rows.length
    (acc, Matrices.dense(k, k, Array.tabulate(k * k)(j => counts(j % k)(j / k))))
  }

  /** Trains algorithm `name` with the parameters; the insight values are those the behaviour reads for it. */
  def fit(name: String, f: Array[String], l: String, df: DataFrame, p: Map[String, String], isShow: Boolean): Fitted = name match {
    case "randomforest" =>
      val r = new RandomForestClassifierOperator().randomForestClassifierOperator(f, l, df, p.int("numTrees"), p.int("maxDepth"),
        p.str("featureSubsetStrategy"), p.str("impurity"), p.int("seed"), isShow)
      (r._1, r._2, List(r._3), r._4)
    case "logisticregression" =>
      val r = new LogisticRegressionClassifierOperator().logisticRegressionClassifierOperator(f, l, df, p.str("standard_scaler"),
        0, 1, p.int("maxIter"), p.dbl("regParamter"), p.dbl("penaltyFun"), p.dbl("tolerance"), isShow)
      (r._1, r._2, List(r._3, r._4), r._6)
    case "adaboost" =>
      val r = new AdaboostOperator().adaboostOperate(f, l, df, p.str("standard_scaler"), 0, 1, p.int("classifiers"),
        p.int("maxIter"), p.dbl("regParam"), p.dbl("tolerance"), isShow)
      (r._1, r._2, List(r._3, r._4), r._5)
    case "c50tree" =>
      val r = C50ClassificationOperator.C50DecisionTreeClassifierOperator(f, l, df, p.dbl("pruningDegree"),
        p.int("minInstancesPerNode"), isShow, true)
      (r._1, r._2, List(r._3), r._4)
    case "decisiontree" =>
      val (model, scored) = OperatorSupport.classification(f, l, df, "None", 0, 1) { c =>
        new DecisionTreeClassifier().setFeaturesCol(c.features).setLabelCol(c.label).setPredictionCol(c.prediction)
          .setProbabilityCol(c.probability).setRawPredictionCol(c.rawPrediction).setImpurity(p.str("impurity"))
          .setMaxDepth(p.int("maxDepth")).setMaxBins(p.int("maxBins")).setMinInstancesPerNode(p.int("minInstancesPerNode"))
      }
      val tree = ClassifierSupport.treeText(model, OperatorSupport.algorithmModel[DecisionTreeClassificationModel](model).toDebugString)
      (model, scored, List(tree), ClassifierSupport.importance(isShow, model, df))
    case "gbtclassification" =>
      val r = new GBDTClassifierOperator().gbdtClassifierOperator(f, l, df, p.str("lossFunction"), p.dbl("stepSize"),
        p.int("maxIter"), p.str("impurity"), p.int("maxDepth"), p.int("maxBins"), p.dbl("tolerance"), isShow)
      (r._1, r._2, List(r._3), r._4)
    case "id3" =>
      val r = new Id3ClassifierOperator().Id3ClassifierOperator(f, l, df, p.int("maxBins"), p.int("maxDepth"),
        p.int("minInstancesPerNode"), p.int("seed"), isShow)
      (r._1, r._2, List(r._3), r._4)
    case "knn" =>
      val r = KnnOperation.knnOperator(f, l, df, p.str("standardization"), 0, 1, "", p.str("distanceMode"), p.int("kNum"),
        "auto", isShow)
      (r._1, r._2, Nil, r._4)
    case "lda" =>
      val r = LdaOperator.ldaOperator(f, l, df, p.str("standard_scaler"), 0, 1, isShow)
      (r._1, r._2, List(r._3, r._4), r._5)
    case "svm" =>
      val r = new SVMMutilClassClassifierOperator().svmMutilClassClassifierOperator(f, l, df, p.str("standard_scaler"), 0, 1,
        p.int("maxIter"), p.dbl("regParam"), p.str("kernelFunction"), p.dbl("kernelParam"), isShow)
      (r._1, r._2, List(r._3, r._4, r._6), r._5)
    case "l1l2sparseiteration" =>
      val r = L1L2SparseIterationClassificationOperator.L1L2SparseIterationOperator(f, l, df, p.str("standardization"), 0, 1,
        p.bool("isLambdaSetted"), p.str("kernelType"), p.dbl("kernelParam"), p.int("sparseK"), p.dbl("regParam"),
        p.int("maxIter"), p.dbl("stepSize"), isShow)
      (r._1, r._2, List(r._3, r._4, r._5, r._6), r._7)
    case "bayesnet" =>
      val r = BayesNetClfOperator.BayesNetOperator(f, l, df, p.bool("isUseADTree"), p.bool("isUseRandomOrder"),
        p.bool("isUseMarkovBlanket"), p.int("scoreType"), p.int("maxNumOfParents"), isShow)
      (r._1, r._2, List(r._3), r._4)
    case "neuralnetwork" =>
      val r = new NeuralNetworkClassifierOperator().neuralNetworkClassifierOperator(f, l, df, p.str("standard_scaler"), 0, 1,
        p.int("maxIter"), p.str("layer1Set"), p.int("layer1"), p.int("layer2"), p.dbl("tolerance"), p.int("miniBatch"),
        p.dbl("stepSize"), isShow)
      (r._1, r._2, List(r._3, r._4, r._5, r._6, r._7, r._8), r._9)
    case "nativebayes" =>
      val r = new NaiveBayesOperator().naiveBayesClassifierOperator(f, l, df, p.dbl("smoothing"), p.str("modelType"), isShow)
      (r._1, r._2, List(r._3, r._4, r._5, r._6), r._7)
    case other => throw new IllegalArgumentException(s"unknown classification algorithm: $other")
  }
}
