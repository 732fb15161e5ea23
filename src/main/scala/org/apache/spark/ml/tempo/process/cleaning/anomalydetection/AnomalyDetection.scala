package org.apache.spark.ml.tempo.process.cleaning.anomalydetection

import breeze.linalg.{pinv, DenseMatrix => BDM, DenseVector => BDV}
import org.apache.spark.ml.tempo.support.OperatorSupport.quote
import org.apache.spark.mllib.linalg.Vectors
import org.apache.spark.mllib.linalg.distributed.RowMatrix
import org.apache.spark.sql.functions.{array, col, desc, lit, udf, when}
import org.apache.spark.sql.types.DoubleType
import org.apache.spark.sql.{DataFrame, Dataset}

/**
  * Multivariate anomaly detection: the degree of a row (`exceptional_degree`) is its Mahalanobis
  * distance from the mean of the input columns (pseudo-inverse of their covariance matrix). A row is
  * exceptional (`isExceptional` = "true", else "false") when its degree is above `threshold`
  * (method "threshold"), among the `number` largest degrees ("number") or among the largest
  * `percentage` share of the rows (any other method, the share rounded up to whole rows).
  */
class AnomalyDetection {

  private var method = "percentage"
  private var threshold = 5.0
  private var number = 10
  private var percentage = 0.001
  private var inputCols = Array.empty[String]

  def setMethod(value: String): this.type = { method = value; this }
  def setThreshold(value: Double): this.type = { threshold = value; this }
  def setNumber(value: Int): this.type = { number = value; this }
  def setPercentage(value: Double): this.type = { percentage = value; this }
  def setInputCols(value: Array[String]): this.type = { inputCols = value; this }

  def transform(dataset: Dataset[_]): DataFrame = {
    val df = dataset.toDF()
    val x = array(inputCols.map(c => col(quote(c)).cast(DoubleType)): _*)
    val rows = new RowMatrix(df.select(x).rdd.map(r => Vectors.dense(r.getSeq[Double](0).toArray)))
    val mean = BDV(rows.computeColumnSummaryStatistics().mean.toArray)
    val cov = rows.computeCovariance()
    val inverse = pinv(new BDM(cov.numRows, cov.numCols, cov.toArray))
    val degree = udf { v: Seq[Double] =>
      val d = BDV(v.toArray) - mean
      math.sqrt(math.max(0.0, d dot (inverse * d)))
    }
    val scored = df.withColumn("exceptional_degree", degree(x)).cache()
    val top = method match {
      case "threshold" => None
      case "number" => Some(number.toLong)
      case _ => Some(math.ceil(scored.count() * percentage).toLong)
    }
    val cutoff: Double = top match {
      case None => threshold
      case Some(n) if n <= 0 => Double.PositiveInfinity
      case Some(n) => scored.select("exceptional_degree").orderBy(desc("exceptional_degree")).limit(n.toInt)
        .collect().map(_.getDouble(0)).min
    }
    val exceptional = if (top.isEmpty) col("exceptional_degree") > cutoff else col("exceptional_degree") >= cutoff
    val names = df.columns.map(c => col(quote(c)))
    scored.select(names :+ when(exceptional, lit("true")).otherwise(lit("false")).as("isExceptional") :+
      col("exceptional_degree"): _*)
  }
}
