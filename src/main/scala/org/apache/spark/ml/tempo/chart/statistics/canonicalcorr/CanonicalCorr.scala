package org.apache.spark.ml.tempo.chart.statistics.canonicalcorr

import breeze.linalg.{DenseMatrix => BDM, DenseVector => BDV, svd}
import org.apache.spark.ml.tempo.chart.statistics.StatisticsSupport
import org.apache.spark.ml.tempo.support.OperatorSupport.quote
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, stddev_samp}
import org.apache.spark.sql.types.DoubleType
import org.dom4j.{DocumentHelper, Element}

/**
  * Canonical correlation of two sets of columns A (x) and B (y). From the correlation matrix
  * (`method`) the canonical correlations are the singular values of R11^(-1/2) R12 R22^(-1/2), whose
  * singular vector pairs give the standardized coefficients of the canonical variates V (of A) and
  * W (of B). [[transform]] leaves in [[root]]: `summarize` with corrVW (the canonical correlations),
  * eigvalue (r^2 / (1 - r^2)), proportion and accumulate (its share and running share), " : " between
  * the min(|A|, |B|) values; `vector` with, for the first k pairs (" : " between the pairs, values
  * space-separated in column order): eiVectorA and eiVectorB (raw coefficients: standardized ones over
  * the columns' standard deviations), corrXW and corrYV (correlations of the columns of A with V and
  * of B with W).
  */
class CanonicalCorr(val uid: String) extends Serializable {

  var colSetA: Array[String] = Array.empty[String]
  var colSetB: Array[String] = Array.empty[String]
  var method: String = "pearson"
  var k: Int = 1
  private var result: Element = _

  def setColSetA(value: Array[String]): this.type = { colSetA = value; this }

  def setColSetB(value: Array[String]): this.type = { colSetB = value; this }

  def setMethod(value: String): this.type = { method = value; this }

  def setK(value: Int): this.type = { k = value; this }

  def root(): Element = result

  def transform(df: DataFrame): DataFrame = {
    val (p, q) = (colSetA.length, colSetB.length)
    val cols = colSetA ++ colSetB
    val r = StatisticsSupport.toBreeze(StatisticsSupport.corr(df, cols, method))
    val sdRow = df.select(cols.map(c => stddev_samp(col(quote(c)).cast(DoubleType))): _*).head
    val sd = BDV(Array.tabulate(cols.length)(sdRow.getDouble))
    val (r11, r22, r12) = (r(0 until p, 0 until p).copy, r(p until p + q, p until p + q).copy, r(0 until p, p until p + q).copy)
    val (h11, h22) = (StatisticsSupport.invSqrt(r11), StatisticsSupport.invSqrt(r22))
    val m = h11 * r12 * h22
    val svd.SVD(u, s, vt) = svd(m)
    val n = math.min(p, q)
    val rho = (0 until n).map(s(_))
    // Standardized coefficients, each pair signed so that the first coefficient of V is positive.
    val pairs = (0 until n).map { i =>
      val a = h11 * u(::, i)
      val b = h22 * vt(i, ::).t
      val sign = if (a(0) < 0) -1.0 else 1.0
      (a * sign, b * sign)
    }
    val eig = rho.map(x => x * x / (1 - x * x))
    val accumulate = eig.scanLeft(0.0)(_ + _).tail.map(_ / eig.sum)
    def values(xs: Seq[Double]) = xs.mkString(" : ")
    def vectors(f: ((BDV[Double], BDV[Double])) => BDV[Double]) = pairs.take(k).map(pr => f(pr).toArray.mkString(" ")).mkString(" : ")
    result = DocumentHelper.createElement("CanonicalCorr")
    result.addElement("summarize").addAttribute("corrVW", values(rho)).addAttribute("eigvalue", values(eig))
      .addAttribute("proportion", values(eig.map(_ / eig.sum))).addAttribute("accumulate", values(accumulate))
    result.addElement("vector")
      .addAttribute("eiVectorA", vectors(pr => pr._1 / sd(0 until p)))
      .addAttribute("eiVectorB", vectors(pr => pr._2 / sd(p until p + q)))
      .addAttribute("corrXW", vectors(pr => r11 * pr._1))
      .addAttribute("corrYV", vectors(pr => r22 * pr._2))
    df
  }
}
