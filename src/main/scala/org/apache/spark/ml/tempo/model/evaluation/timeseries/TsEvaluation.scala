package org.apache.spark.ml.tempo.model.evaluation.timeseries

import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.tempo.support.OperatorSupport.quote
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.types.DoubleType

/**
  * Compares time series models by the data sets they produced: the analysed column against its
  * `<column>_prediction`, on the rows holding both (forecast rows have no actual value).
  */
class TsEvaluation {

  var modeldata: Array[(PipelineModel, DataFrame)] = Array()
  var analyzeCol: String = _

  def setmodeldata(value: Array[(PipelineModel, DataFrame)]): this.type = { modeldata = value; this }

  def setAnalyzeCol(value: String): this.type = { analyzeCol = value; this }

  /**
    * @return per model (mae, mre, mse, max and min absolute error, max and min relative error
    *         (|error| / |actual|, actual 0 left out), error variance, root of mse); the model with
    *         the lowest mse, its data set, and the actual values of that data set in order
    */
  def getEvaluation: (Array[(Double, Double, Double, Double, Double, Double, Double, Double, Double)], PipelineModel,
    DataFrame, Seq[Double]) = {
    val errors = modeldata.map { case (_, df) =>
      val pairs = df.select(col(quote(analyzeCol)).cast(DoubleType), col(quote(analyzeCol + "_prediction")).cast(DoubleType))
        .na.drop().collect().map(r => (r.getDouble(0), r.getDouble(1)))
      val e = pairs.map { case (y, f) => f - y }
      val abs = e.map(math.abs)
      val rel = pairs.filter(_._1 != 0).map { case (y, f) => math.abs(f - y) / math.abs(y) }
      val n = e.length.toDouble
      val mse = e.map(x => x * x).sum / n
      val mean = e.sum / n
      (abs.sum / n, if (rel.isEmpty) 0.0 else rel.sum / rel.length, mse, abs.max, abs.min,
        if (rel.isEmpty) 0.0 else rel.max, if (rel.isEmpty) 0.0 else rel.min, e.map(x => (x - mean) * (x - mean)).sum / n,
        math.sqrt(mse))
    }
    val best = errors.indices.minBy(i => errors(i)._3)
    val bestDf = modeldata(best)._2
    val actual = bestDf.select(col(quote(analyzeCol)).cast(DoubleType)).na.drop().collect().map(_.getDouble(0)).toSeq
    (errors, modeldata(best)._1, bestDf, actual)
  }
}
