package org.apache.spark.ml.tempo.chart.statistics.partialcorr

import breeze.linalg.inv
import org.apache.spark.ml.tempo.chart.statistics.StatisticsSupport
import org.apache.spark.ml.tempo.chart.statistics.StatisticsSupport.AbortCheck
import org.apache.spark.sql.DataFrame
import org.dom4j.{DocumentHelper, Element}

import scala.language.reflectiveCalls

/**
  * Partial correlation of the columns `corrVar` controlling for the columns `controlVar`: with the
  * correlation matrix R (`method`) of both, the residual matrix S = Rxx - Rxz Rzz^(-1) Rzx gives
  * s_ij / sqrt(s_ii s_jj). [[transform]] leaves in [[root]] the attributes numCols (corrVar and
  * controlVar), controlVar and corrVar (":" between names), corr (R, row by row) and PartialCorr
  * (the partial correlations, row by row), values space-separated.
  */
class PartialCorr(val uid: String, @transient abortCheck: AbortCheck) extends Serializable {

  var controlVar: Array[String] = Array.empty[String]
  var corrVar: Array[String] = Array.empty[String]
  var method: String = "pearson"
  private var result: Element = _

  def setControlVar(value: Array[String]): this.type = { controlVar = value; this }

  def setCorrVar(value: Array[String]): this.type = { corrVar = value; this }

  def setMethod(value: String): this.type = { method = value; this }

  def root(): Element = result

  def transform(df: DataFrame): DataFrame = {
    if (abortCheck != null) abortCheck.checkToAbort()
    val numCols = corrVar ++ controlVar.filterNot(corrVar.contains)
    val (p, n) = (corrVar.length, numCols.length)
    val r = StatisticsSupport.toBreeze(StatisticsSupport.corr(df, numCols, method))
    val rxx = r(0 until p, 0 until p).copy
    val s = if (n == p) rxx else rxx - r(0 until p, p until n) * inv(r(p until n, p until n).copy) * r(p until n, 0 until p)
    val partial = Array.tabulate(p, p)((i, j) => s(i, j) / math.sqrt(s(i, i) * s(j, j)))
    result = DocumentHelper.createElement("PartialCorr")
      .addAttribute("numCols", numCols.mkString(":"))
      .addAttribute("controlVar", controlVar.mkString(":"))
      .addAttribute("corrVar", corrVar.mkString(":"))
      .addAttribute("corr", Array.tabulate(n, n)((i, j) => r(i, j)).flatten.mkString(" "))
      .addAttribute("PartialCorr", partial.flatten.mkString(" "))
    df
  }
}
