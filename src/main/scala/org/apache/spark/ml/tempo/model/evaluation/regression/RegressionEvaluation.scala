package org.apache.spark.ml.tempo.model.evaluation.regression

import com.valdarex.tempo.mine.base.abordable.AbortCheckable
import org.apache.commons.math3.distribution.{FDistribution, NormalDistribution}
import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.tempo.algorithm.dataprocess.PreprocessModel
import org.apache.spark.ml.tempo.model.evaluation.EvaluationSupport
import org.apache.spark.ml.tempo.support.OperatorSupport.quote
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.types.DoubleType

/**
  * Measures of each regression model on its data set, one entry per model.
  *
  * @param totalInfo           n, number of features p, correlation of label and prediction, R², adjusted R²
  * @param errorEvaluation     error variance, MSE, RMSE, MAE, max and min absolute error, mean, max
  *                            and min relative error (|error| / |label|, labels 0 left out)
  * @param varAnalysis         analysis of variance: SSR, p, MSR, F, p-value of F, SSE, n - p - 1, MSE, SST, n - 1
  * @param errorScatterDiagram (prediction, residual) of at most [[RegressionEvaluation.DiagramRows]] rows
  * @param QQCheckDiagram      (normal quantile, standardised residual, sorted) of the same rows; null under 3 rows
  * @param predictionDiagram   "label:prediction" of the first [[RegressionEvaluation.DiagramRows]] rows
  * @param bestModel           the model with the highest R², and its data set
  */
case class RegressionData(totalInfo: Seq[Array[Double]], errorEvaluation: Seq[Array[Double]], varAnalysis: Seq[Array[Double]],
                          errorScatterDiagram: Seq[Seq[(Double, Double)]], QQCheckDiagram: Seq[Seq[(Double, Double)]],
                          predictionDiagram: Seq[Array[String]], bestModel: (PipelineModel, DataFrame))

object RegressionEvaluation {
  val DiagramRows = 500
}

/** Compares regression models, each on its data set (scored anew; the label column is the model's own). */
class RegressionEvaluation {

  var modeldata: Array[(PipelineModel, DataFrame)] = Array()
  var abortCheck: AbortCheckable = _

  def setmodeldata(value: Array[(PipelineModel, DataFrame)]): this.type = { modeldata = value; this }

  def setAbortCheck(value: AbortCheckable): this.type = { abortCheck = value; this }

  def getEvaluation(): RegressionData = {
    val measures = modeldata.map { case (model, df) =>
      if (abortCheck != null) abortCheck.checkToAbort()
      measure(model, df)
    }
    val best = measures.indices.maxBy(i => measures(i)._1(3))
    RegressionData(measures.map(_._1), measures.map(_._2), measures.map(_._3), measures.map(_._4), measures.map(_._5),
      measures.map(_._6), modeldata(best))
  }

  def measure(model: PipelineModel, df: DataFrame)
  : (Array[Double], Array[Double], Array[Double], Seq[(Double, Double)], Seq[(Double, Double)], Array[String]) = {
    val pre = model.stages(0).asInstanceOf[PreprocessModel[_]]
    val (scored, prediction, _) = EvaluationSupport.score(model, df)
    val pairs = scored.select(col(quote(pre.getLabelInputCol)).cast(DoubleType), col(quote(prediction)).cast(DoubleType))
      .na.drop().rdd.map(r => (r.getDouble(0), r.getDouble(1))).cache()
    val n = pairs.count().toDouble
    val p = pre.slotNames.length.toDouble
    val (sy, sp, syy, spp, syp) = pairs.map { case (y, f) => (y, f, y * y, f * f, y * f) }
      .reduce((a, b) => (a._1 + b._1, a._2 + b._2, a._3 + b._3, a._4 + b._4, a._5 + b._5))
    val meanY = sy / n
    val sst = syy - n * meanY * meanY
    val sse = syy - 2 * syp + spp
    val ssr = pairs.map { case (_, f) => (f - meanY) * (f - meanY) }.sum()
    val r2 = 1 - sse / sst
    val adjR2 = 1 - (1 - r2) * (n - 1) / (n - p - 1)
    val corr = (n * syp - sy * sp) / math.sqrt((n * syy - sy * sy) * (n * spp - sp * sp))
    val errors = pairs.map { case (y, f) => f - y }
    val abs = errors.map(math.abs)
    val relative = pairs.filter(_._1 != 0).map { case (y, f) => math.abs(f - y) / math.abs(y) }
    val rel = if (relative.isEmpty()) Array(0.0, 0.0, 0.0) else Array(relative.mean(), relative.max(), relative.min())
    val mse = sse / n
    val errorEvaluation = Array(errors.popVariance(), mse, math.sqrt(mse), abs.mean(), abs.max(), abs.min()) ++ rel
    val dfR = p
    val dfE = n - p - 1
    val f = (ssr / dfR) / (sse / dfE)
    val pValue = if (dfR > 0 && dfE > 0 && !f.isNaN) 1 - new FDistribution(dfR, dfE).cumulativeProbability(f) else Double.NaN
    val anova = Array(ssr, dfR, ssr / dfR, f, pValue, sse, dfE, sse / dfE, sst, n - 1)
    val rows = pairs.take(RegressionEvaluation.DiagramRows)
    pairs.unpersist()
    val scatter = rows.map { case (y, f) => (f, y - f) }.toSeq
    val residuals = rows.map { case (y, f) => y - f }
    val qq = if (residuals.length < 3) null else {
      val mean = residuals.sum / residuals.length
      val sd = math.sqrt(residuals.map(e => (e - mean) * (e - mean)).sum / (residuals.length - 1))
      val normal = new NormalDistribution()
      residuals.map(e => if (sd > 0) (e - mean) / sd else 0.0).sorted.zipWithIndex
        .map { case (z, i) => (normal.inverseCumulativeProbability((i + 0.5) / residuals.length), z) }.toSeq
    }
    (Array(n, p, corr, r2, adjR2), errorEvaluation, anova, scatter, qq, rows.map { case (y, f) => s"$y:$f" })
  }
}
