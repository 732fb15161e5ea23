package org.apache.spark.ml.tempo.chart.statistics

import breeze.linalg.{DenseMatrix => BDM, DenseVector => BDV, eigSym}
import org.apache.commons.math3.distribution._
import org.apache.spark.ml.tempo.support.OperatorSupport.quote
import org.apache.spark.mllib.linalg.{Matrix, Vectors}
import org.apache.spark.mllib.stat.Statistics
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.types.DoubleType

/** What the statistics operators share. */
object StatisticsSupport {

  /** Abort hook of the caller (the operator's behaviour). */
  type AbortCheck = {def checkToAbort(): Unit}

  /** Correlation matrix ("pearson" or "spearman") of the columns, over the rows where none is null. */
  def corr(df: DataFrame, cols: Seq[String], method: String): Matrix = {
    val rows = df.select(cols.map(c => col(quote(c)).cast(DoubleType)): _*).na.drop().rdd
      .map(r => Vectors.dense(Array.tabulate(r.length)(r.getDouble)))
    Statistics.corr(rows, if (method == null || method.isEmpty) "pearson" else method.toLowerCase)
  }

  def toBreeze(m: Matrix): BDM[Double] = new BDM(m.numRows, m.numCols, m.toArray)

  /** S^(-1/2) of a symmetric positive definite matrix. */
  def invSqrt(s: BDM[Double]): BDM[Double] = {
    val es = eigSym(s)
    val v = es.eigenvectors
    v * breeze.linalg.diag(es.eigenvalues.map(l => 1.0 / math.sqrt(l))) * v.t
  }

  /**
    * Sorted values of a column, or for more than `maxPoints` rows its quantiles at (i - 0.5) / maxPoints,
    * with the plotting positions (i - 0.5) / n they stand at.
    */
  def orderStatistics(df: DataFrame, c: String, maxPoints: Int = 1000): (Array[Double], Array[Double]) = {
    val n = df.count()
    if (n <= maxPoints) {
      val xs = df.select(col(quote(c)).cast(DoubleType)).collect().map(_.getDouble(0)).sorted
      (xs, xs.indices.map(i => (i + 0.5) / xs.length).toArray)
    } else {
      val p = Array.tabulate(maxPoints)(i => (i + 0.5) / maxPoints)
      (df.select(col(quote(c)).cast(DoubleType).as("v")).stat.approxQuantile("v", p, 0.001), p)
    }
  }

  /**
    * The distribution a Q-Q or P-P check compares with ("normal", "uniform", "exponential",
    * "lognormal"), its parameters estimated from the sample.
    */
  def distribution(pattern: String, xs: Array[Double]): RealDistribution = {
    val v = BDV(xs)
    def meanSd(a: BDV[Double]) = {
      val m = breeze.stats.mean(a)
      (m, math.sqrt(breeze.stats.variance(a)))
    }
    Option(pattern).getOrElse("").toLowerCase match {
      case p if p.startsWith("unif") => new UniformRealDistribution(xs.min, xs.max)
      case p if p.startsWith("exp") => new ExponentialDistribution(breeze.stats.mean(v))
      case p if p.startsWith("log") =>
        val (m, sd) = meanSd(v.map(math.log))
        new LogNormalDistribution(m, sd)
      case _ =>
        val (m, sd) = meanSd(v)
        new NormalDistribution(m, sd)
    }
  }
}
