package org.apache.spark.ml.tempo.chart.statistics.anova

import org.apache.commons.math3.distribution.FDistribution
import org.apache.spark.ml.tempo.support.OperatorSupport.quote
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{avg, col, count, var_samp}
import org.apache.spark.sql.types.DoubleType
import org.dom4j.{DocumentHelper, Element}

/**
  * One-way analysis of variance of `y` over the groups of `factor`. [[transform]] leaves the table
  * in `root`: `factors` (between groups) with degree, SS, MS, f, p; `error` (within groups) with
  * degree, SS, MS; `total` with degree, SS.
  */
class Anova extends Serializable {

  var factor: String = _
  var y: String = _
  var root: Element = _

  def setFactor(value: String): this.type = { factor = value; this }

  def setY(value: String): this.type = { y = value; this }

  def transform(df: DataFrame): DataFrame = {
    val v = col(quote(y)).cast(DoubleType)
    val groups = df.where(v.isNotNull).groupBy(col(quote(factor))).agg(count(v), avg(v), var_samp(v)).collect()
      .map(r => (r.getLong(1).toDouble, r.getDouble(2), if (r.isNullAt(3)) 0.0 else r.getDouble(3)))
    val n = groups.map(_._1).sum
    val mean = groups.map(g => g._1 * g._2).sum / n
    val ssFactor = groups.map(g => g._1 * math.pow(g._2 - mean, 2)).sum
    val ssError = groups.map(g => (g._1 - 1) * g._3).sum
    val (dfFactor, dfError) = (groups.length - 1, n.toInt - groups.length)
    val (msFactor, msError) = (ssFactor / dfFactor, ssError / dfError)
    val f = msFactor / msError
    val p = if (f.isNaN) Double.NaN else 1.0 - new FDistribution(dfFactor, dfError).cumulativeProbability(f)
    root = DocumentHelper.createElement("anova")
    def row(name: String, values: (String, Any)*): Unit = {
      val e = root.addElement(name)
      values.foreach { case (k, x) => e.addAttribute(k, x.toString) }
    }
    row("factors", "degree" -> dfFactor, "SS" -> ssFactor, "MS" -> msFactor, "f" -> f, "p" -> p)
    row("error", "degree" -> dfError, "SS" -> ssError, "MS" -> msError)
    row("total", "degree" -> (n.toInt - 1), "SS" -> (ssFactor + ssError))
    df
  }
}
