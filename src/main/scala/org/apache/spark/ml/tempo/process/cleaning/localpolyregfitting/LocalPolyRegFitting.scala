package org.apache.spark.ml.tempo.process.cleaning.localpolyregfitting

import breeze.linalg.{DenseMatrix => BDM, DenseVector => BDV}
import org.apache.spark.ml.Transformer
import org.apache.spark.ml.param.{Param, ParamMap, StringArrayParam}
import org.apache.spark.ml.tempo.support.OperatorSupport.quote
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.types.{DoubleType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Dataset, Row}

import scala.collection.JavaConverters._

/**
  * Local polynomial regression fitting (LOESS, degree 1): the fitted value of each row is the
  * weighted least-squares line through its `numSample` nearest rows (a share of the rows when
  * below 1, e.g. "0.75", else a count), evaluated at the row. Distances are Euclidean over the X
  * columns, each divided by its standard deviation; the weight of a neighbour at distance d is
  * w(d / the largest neighbour distance), w by `weightFunc`: "tricube" (1 - u³)³, "gaussian"
  * exp(-u² / 2), "epanechnikov" 1 - u², "uniform" 1. The fitted values are the new column
  * `<colY>_fit`.
  */
class LocalPolyRegFitting(override val uid: String) extends Transformer {

  final val colX = new StringArrayParam(this, "colX", "explanatory columns")
  final val colY = new Param[String](this, "colY", "response column")
  final val weightFunc = new Param[String](this, "weightFunc", "kernel of the local weights")
  final val numSample = new Param[String](this, "numSample", "neighbours of each local fit: share or count")
  setDefault(weightFunc -> "tricube", numSample -> "0.75")

  def setColX(value: Array[String]): this.type = set(colX, value)
  def setColY(value: String): this.type = set(colY, value)
  def setWeightFunc(value: String): this.type = set(weightFunc, value)
  def setNumSample(value: String): this.type = set(numSample, value)

  def fitCol: String = $(colY) + "_fit"

  private def kernel(u: Double): Double = $(weightFunc).toLowerCase match {
    case "gaussian" => math.exp(-u * u / 2)
    case "epanechnikov" => math.max(0.0, 1 - u * u)
    case "uniform" => 1.0
    case _ => val a = 1 - math.pow(math.min(1.0, u), 3); a * a * a
  }

  override def transform(dataset: Dataset[_]): DataFrame = {
    val df = dataset.toDF()
    val width = df.columns.length
    val all = df.select(df.columns.map(c => col(quote(c))) ++ ($(colX) :+ $(colY)).map(c => col(quote(c)).cast(DoubleType)): _*)
      .collect()
    val rows = all.map(r => Row.fromSeq(r.toSeq.take(width)))
    val values = all.map(r => Array.tabulate(r.length - width)(i => r.getDouble(width + i)))
    val n = values.length
    val p = $(colX).length
    val scale = Array.tabulate(p) { j =>
      val xs = values.map(_(j)); val m = xs.sum / n
      val sd = math.sqrt(xs.map(v => (v - m) * (v - m)).sum / math.max(1, n - 1))
      if (sd > 0) sd else 1.0
    }
    val share = $(numSample).trim.toDouble
    val q = math.max(p + 1, math.min(n, if (share <= 1) math.ceil(share * n).toInt else share.toInt))
    val fitted = values.map { x0 =>
      val dist = values.map(x => math.sqrt((0 until p).map(j => math.pow((x(j) - x0(j)) / scale(j), 2)).sum))
      val near = dist.indices.sortBy(dist(_)).take(q)
      val h = dist(near.last)
      val w = near.map(i => if (h > 0) kernel(dist(i) / h) else 1.0)
      val design = BDM.tabulate(q, p + 1)((r, c) => if (c == 0) 1.0 else values(near(r))(c - 1) - x0(c - 1))
      val weighted = BDM.tabulate(q, p + 1)((r, c) => design(r, c) * w(r))
      val y = BDV(near.map(values(_)(p)).toArray)
      val beta = breeze.linalg.pinv(weighted.t * design) * (weighted.t * y)
      beta(0)
    }
    val out = rows.zip(fitted).map { case (r, f) => Row.fromSeq(r.toSeq :+ f) }
    df.sparkSession.createDataFrame(out.toSeq.asJava, transformSchema(df.schema))
  }

  override def transformSchema(schema: StructType): StructType =
    StructType(schema.fields :+ StructField(fitCol, DoubleType, nullable = false))

  override def copy(extra: ParamMap): LocalPolyRegFitting = defaultCopy(extra)
}
