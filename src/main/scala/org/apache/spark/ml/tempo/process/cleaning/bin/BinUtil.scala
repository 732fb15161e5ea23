package org.apache.spark.ml.tempo.process.cleaning.bin

import org.apache.spark.ml.tempo.support.OperatorSupport.quote
import org.apache.spark.sql.functions.{col, max, mean, min, stddev, udf}
import org.apache.spark.sql.types.DoubleType
import org.apache.spark.sql.{Column, Dataset}

/**
  * Unsupervised binning of one numeric column into the column `<col><suffix>`:
  *  - "Width": bins of the given width, from the column's minimum;
  *  - "Number": the given number of equal-width bins between minimum and maximum;
  *  - "Quantile": the given number of equal-frequency bins (cut points at the quantiles);
  *  - "MeanStd": cut points at the mean and at the mean plus and minus 1 .. param standard deviations.
  * Bins are [lower, upper), the last one closed; the value is the bin number from 1, or with
  * `isShowBinInfo` the bin as text "[lower,upper)". Missing values stay missing.
  */
object BinUtil {

  def bin(df: Dataset[_], colName: String, method: String, param: String, suffix: String, isShowBinInfo: Boolean): Column = {
    val x = col(quote(colName)).cast(DoubleType)
    val stats = df.select(x.as("x")).where(col("x").isNotNull && !col("x").isNaN)
      .agg(min("x"), max("x"), mean("x"), stddev("x")).head()
    val (lo, hi) = (stats.getDouble(0), stats.getDouble(1))
    val p = param.trim.toDouble
    val inner: Seq[Double] = method match {
      case "Width" =>
        if (!(p > 0)) throw new IllegalArgumentException("bin width must be positive: " + param)
        Iterator.iterate(lo + p)(_ + p).takeWhile(_ < hi).toSeq
      case "Number" => (1 until p.toInt).map(i => lo + (hi - lo) * i / p.toInt)
      case "Quantile" =>
        df.select(x.as("x")).stat.approxQuantile("x", (1 until p.toInt).map(_ / p.toInt.toDouble).toArray, 0.0).toSeq
      case "MeanStd" =>
        val (m, s) = (stats.getDouble(2), stats.getDouble(3))
        (-p.toInt to p.toInt).map(m + _ * s)
      case _ => throw new IllegalArgumentException("unknown binning method " + method)
    }
    val edges = (lo +: inner.filter(v => v > lo && v < hi) :+ hi).distinct.toArray
    val splits = if (edges.length == 1) edges :+ hi else edges
    val last = splits.length - 2
    def index(v: Double): Int = {
      val i = java.util.Arrays.binarySearch(splits, v)
      math.max(0, math.min(last, if (i >= 0) i else -i - 2))
    }
    val bucket =
      if (isShowBinInfo) udf { v: java.lang.Double =>
        if (v == null || v.isNaN) null else { val i = index(v); s"[${splits(i)},${splits(i + 1)}${if (i == last) "]" else ")"}" }
      }
      else udf { v: java.lang.Double => if (v == null || v.isNaN) null else Integer.valueOf(index(v) + 1) }
    bucket(x).as(colName + suffix)
  }
}
