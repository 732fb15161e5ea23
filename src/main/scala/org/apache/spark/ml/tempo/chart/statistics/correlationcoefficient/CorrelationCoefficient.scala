package org.apache.spark.ml.tempo.chart.statistics.correlationcoefficient

import org.apache.spark.ml.tempo.chart.statistics.StatisticsSupport
import org.apache.spark.ml.tempo.chart.statistics.StatisticsSupport.AbortCheck
import org.apache.spark.mllib.linalg.Matrix
import org.apache.spark.sql.DataFrame

import scala.language.reflectiveCalls

/** Correlation matrix ("pearson" or "spearman") of chosen columns, in the order given. */
class CorrelationCoefficient extends Serializable {

  @transient private var abortCheck: AbortCheck = _

  def setAbortCheck(value: AbortCheck): this.type = { abortCheck = value; this }

  def getCorrelationCoefficient(df: DataFrame, fields: Array[String], method: String): Matrix = {
    if (abortCheck != null) abortCheck.checkToAbort()
    StatisticsSupport.corr(df, fields, method)
  }
}
