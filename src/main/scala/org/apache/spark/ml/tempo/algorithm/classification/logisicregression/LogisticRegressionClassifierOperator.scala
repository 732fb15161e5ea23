package org.apache.spark.ml.tempo.algorithm.classification.logisicregression

import java.util.Locale

import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.classification.{LogisticRegression, LogisticRegressionModel}
import org.apache.spark.ml.tempo.algorithm.classification.ClassifierSupport
import org.apache.spark.ml.tempo.support.OperatorSupport
import org.apache.spark.sql.{DataFrame, Dataset}

import scala.collection.mutable

/** Logistic regression (binomial for two classes, else multinomial) with elastic-net penalty. */
class LogisticRegressionClassifierOperator {

  /**
    * @param elasticNet mixing of the penalty: 0 is L2, 1 is L1
    * @return model, scored data, the equations, the coefficient table (variable × class) and the
    *         long table (variable, class, coefficient, exp(coefficient)), variable importance
    */
  def logisticRegressionClassifierOperator(features: Array[String], label: String, df: Dataset[_], standardization: String,
                                           normMin: Double, normMax: Double, maxIter: Int, regParam: Double,
                                           elasticNet: Double, tol: Double, isShowVarImportance: Boolean)
  : (PipelineModel, DataFrame, Array[String], Array[Array[String]], Array[Array[String]], mutable.Map[String, Double]) = {
    val (model, scored) = OperatorSupport.classification(features, label, df, standardization, normMin, normMax) { c =>
      new LogisticRegression().setFeaturesCol(c.features).setLabelCol(c.label).setPredictionCol(c.prediction)
        .setProbabilityCol(c.probability).setRawPredictionCol(c.rawPrediction)
        .setMaxIter(maxIter).setRegParam(regParam).setElasticNetParam(elasticNet).setTol(tol)
    }
    val lr = OperatorSupport.algorithmModel[LogisticRegressionModel](model)
    val pre = ClassifierSupport.preprocessModel(model)
    val names = "intercept" +: pre.slotNames
    val m = lr.coefficientMatrix
    // binomial: one row, the log-odds of the second class; multinomial: one linear score per class
    val classes = if (m.numRows == 1) Array(pre.labels.last) else pre.labels
    val coefs = Array.tabulate(m.numRows)(k => lr.interceptVector(k) +: Array.tabulate(m.numCols)(j => m(k, j)))
    def fmt(v: Double) = String.format(Locale.ROOT, "%.6f", Double.box(v))
    val equations = classes.indices.map { k =>
      val lhs = if (m.numRows == 1) s"ln(P($label=${classes(k)})/(1-P($label=${classes(k)})))" else s"score($label=${classes(k)})"
      lhs + " = " + fmt(coefs(k)(0)) + names.indices.tail.map { j =>
        (if (coefs(k)(j) < 0) " - " else " + ") + fmt(math.abs(coefs(k)(j))) + "*" + names(j)
      }.mkString
    }.toArray
    val table = ("variable" +: classes) +: names.indices.map(j => names(j) +: coefs.map(c => fmt(c(j)))).toArray
    val tableAll = Array("variable", "class", "coefficient", "exp(coefficient)") +:
      (for (k <- classes.indices; j <- names.indices) yield Array(names(j), classes(k), fmt(coefs(k)(j)), fmt(math.exp(coefs(k)(j))))).toArray
    (model, scored, equations, table, tableAll, ClassifierSupport.importance(isShowVarImportance, model, df))
  }
}
