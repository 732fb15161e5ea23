package org.apache.spark.ml.tempo.algorithm.classification.adaboost

import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.classification.{LogisticRegression, LogisticRegressionModel, ProbabilisticClassificationModel}
import org.apache.spark.ml.linalg.{Vector, Vectors}
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.tempo.algorithm.classification.{ClassifierSupport, LocalClassifier, LocalData}
import org.apache.spark.ml.tempo.support.{DataReader, DataWriter, OperatorSupport}
import org.apache.spark.ml.util.{MLReadable, MLReader, MLWritable, MLWriter}
import org.apache.spark.sql.{DataFrame, Dataset}
import org.json4s.DefaultFormats
import org.json4s.JsonDSL._

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

/** AdaBoost (SAMME, for two or more classes) over weighted logistic regressions. */
class AdaboostOperator {

  /**
    * @param classifiers most boosting rounds; `maxIter`, `regParam`, `tolerance` are those of each
    *                    logistic regression
    * @return model, scored data, the weight of each classifier, its weighted training error,
    *         variable importance (null unless asked for)
    */
  def adaboostOperate(features: Array[String], label: String, df: Dataset[_], standardization: String, normMin: Double,
                      normMax: Double, classifiers: Int, maxIter: Int, regParam: Double, tolerance: Double,
                      isShowVarImportance: Boolean)
  : (PipelineModel, DataFrame, Array[Double], Array[Double], mutable.Map[String, Double]) = {
    val (model, scored) = OperatorSupport.classification(features, label, df, standardization, normMin, normMax) { c =>
      new LocalClassifier[AdaboostModel]("Adaboost", c, data => AdaboostModel.fit(data, classifiers, maxIter, regParam, tolerance))
    }
    val ada = OperatorSupport.algorithmModel[AdaboostModel](model)
    (model, scored, ada.alphas, ada.errors, if (isShowVarImportance) OperatorSupport.varImportance(model, df) else null)
  }
}

/** Class scores: the summed weights of the classifiers voting for each class. */
class AdaboostModel(override val uid: String, val models: Array[LogisticRegressionModel], val alphas: Array[Double],
                    val errors: Array[Double], override val numClasses: Int)
  extends ProbabilisticClassificationModel[Vector, AdaboostModel] with MLWritable {

  override def numFeatures: Int = models.head.numFeatures

  override def predictRaw(features: Vector): Vector = {
    val votes = new Array[Double](numClasses)
    models.indices.foreach(m => votes(models(m).predict(features).toInt) += alphas(m))
    Vectors.dense(votes)
  }

  override protected def raw2probabilityInPlace(rawPrediction: Vector): Vector = ClassifierSupport.normalise(rawPrediction)

  override def copy(extra: ParamMap): AdaboostModel =
    copyValues(new AdaboostModel(uid, models, alphas, errors, numClasses), extra).setParent(parent)

  override def write: MLWriter = new DataWriter(this,
    ("alphas" -> alphas.toSeq) ~ ("errors" -> errors.toSeq) ~ ("numClasses" -> numClasses),
    path => models.zipWithIndex.foreach { case (m, i) => m.save(s"$path/models/$i") })
}

object AdaboostModel extends MLReadable[AdaboostModel] {

  /**
    * SAMME: each round fits a logistic regression on the rows weighted as they stand, weighs it by
    * ln((1 - err) / err) + ln(K - 1) and raises the weights of the rows it gets wrong by e^weight.
    * Stops early when a classifier is perfect, or no better than chance (that one is left out,
    * unless it is the first).
    */
  def fit(data: LocalData, classifiers: Int, maxIter: Int, regParam: Double, tol: Double): AdaboostModel = {
    val spark = data.dataset.sparkSession
    val n = data.x.length
    val k = data.numClasses
    val w = Array.fill(n)(1.0 / n)
    val (models, alphas, errors) = (ArrayBuffer[LogisticRegressionModel](), ArrayBuffer[Double](), ArrayBuffer[Double]())
    var round = 0
    while (round < classifiers) {
      val rows = data.x.indices.map(i => (Vectors.dense(data.x(i)), data.y(i).toDouble, w(i) * n))
      val lr = new LogisticRegression().setMaxIter(maxIter).setRegParam(regParam).setTol(tol).setWeightCol("weight")
        .fit(spark.createDataFrame(rows).toDF("features", "label", "weight"))
      val miss = data.x.indices.map(i => lr.predict(Vectors.dense(data.x(i))).toInt != data.y(i))
      val err = miss.indices.filter(miss).map(w).sum / w.sum
      val chance = err >= 1 - 1.0 / k - 1e-9
      if (chance && models.nonEmpty) round = classifiers
      else {
        val alpha = math.log((1 - err) / math.max(err, 1e-10)) + math.log(k - 1.0)
        models += lr; alphas += alpha; errors += err
        if (err == 0 || chance) round = classifiers
        else {
          for (i <- 0 until n if miss(i)) w(i) *= math.exp(alpha)
          val s = w.sum
          for (i <- 0 until n) w(i) /= s
          round += 1
        }
      }
    }
    new AdaboostModel(data.uid, models.toArray, alphas.toArray, errors.toArray, k)
  }

  override def read: MLReader[AdaboostModel] = new DataReader(classOf[AdaboostModel], (uid, data, path) => {
    implicit val formats: DefaultFormats.type = DefaultFormats
    val alphas = (data \ "alphas").extract[Seq[Double]].toArray
    new AdaboostModel(uid, alphas.indices.map(i => LogisticRegressionModel.load(s"$path/models/$i")).toArray, alphas,
      (data \ "errors").extract[Seq[Double]].toArray, (data \ "numClasses").extract[Int])
  })
}
