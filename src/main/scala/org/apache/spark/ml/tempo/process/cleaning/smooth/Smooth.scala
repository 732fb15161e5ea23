package org.apache.spark.ml.tempo.process.cleaning.smooth

import org.apache.spark.ml.Transformer
import org.apache.spark.ml.param.{BooleanParam, IntParam, Param, ParamMap}
import org.apache.spark.ml.tempo.support.OperatorSupport.quote
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.types.{DoubleType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Dataset, Row}

import scala.collection.JavaConverters._

/** What the two series transformers share: they read (x, y), sorted by x, into the driver. */
private[smooth] trait SeriesTransformer extends Transformer {

  protected def series(dataset: Dataset[_], x: String, y: String): (Seq[Any], Array[java.lang.Double]) = {
    val rows = dataset.select(col(quote(x)), col(quote(y)).cast(DoubleType)).orderBy(col(quote(x))).collect()
    (rows.map(_.get(0)).toSeq, rows.map(r => if (r.isNullAt(1)) null else java.lang.Double.valueOf(r.getDouble(1))))
  }

  protected def output(dataset: Dataset[_], xs: Seq[Any], ys: Seq[java.lang.Double]): DataFrame = {
    val schema = transformSchema(dataset.schema)
    dataset.sparkSession.createDataFrame(xs.zip(ys).map { case (a, b) => Row(a, b) }.asJava, schema)
  }

  override def copy(extra: ParamMap): Transformer = defaultCopy(extra)
}

/**
  * Smoothing of the series `col` ordered by `index`: `loop` passes of the centred three-point
  * moving average (the end points keep their values; missing values are skipped). The result
  * holds the index column and the smoothed column "smooth".
  */
class Smooth(override val uid: String) extends SeriesTransformer {

  final val colName = new Param[String](this, "col", "column to smooth")
  final val index = new Param[String](this, "index", "column the series is ordered by")
  final val loop = new IntParam(this, "loop", "number of smoothing passes")
  setDefault(loop -> 1)

  def setCol(value: String): this.type = set(colName, value)
  def setIndex(value: String): this.type = set(index, value)
  def setLoop(value: Int): this.type = set(loop, value)

  override def transform(dataset: Dataset[_]): DataFrame = {
    val (xs, ys) = series(dataset, $(index), $(colName))
    val known = ys.indices.filter(ys(_) != null)
    var v = known.map(ys(_).doubleValue()).toArray
    for (_ <- 0 until $(loop)) {
      v = v.indices.map(i => if (i == 0 || i == v.length - 1) v(i) else (v(i - 1) + v(i) + v(i + 1)) / 3).toArray
    }
    val smoothed = new Array[java.lang.Double](ys.length)
    known.zip(v).foreach { case (i, s) => smoothed(i) = s }
    output(dataset, xs, smoothed)
  }

  override def transformSchema(schema: StructType): StructType =
    StructType(Seq(schema($(index)), StructField("smooth", DoubleType, nullable = true)))
}

/**
  * Lagrange interpolation of the missing values of `yCol` in the series ordered by `xCol`: each
  * missing value is the Lagrange polynomial through the `size` nearest known points (half before,
  * half after, as far as there are), evaluated at the row. The abscissae are the x values when
  * `ifXi`, else the rows' positions in the series. The result holds x and the completed y.
  */
class Lagrange(override val uid: String) extends SeriesTransformer {

  final val ifXi = new BooleanParam(this, "ifXi", "whether the x values are the abscissae")
  final val size = new IntParam(this, "size", "number of interpolation nodes")
  final val xCol = new Param[String](this, "xCol", "x column")
  final val yCol = new Param[String](this, "yCol", "y column")
  setDefault(ifXi -> false, size -> 4)

  def setIfXi(value: Boolean): this.type = set(ifXi, value)
  def setSize(value: Int): this.type = set(size, value)
  def setXCol(value: String): this.type = set(xCol, value)
  def setYCol(value: String): this.type = set(yCol, value)

  override def transform(dataset: Dataset[_]): DataFrame = {
    val (xs, ys) = series(dataset, $(xCol), $(yCol))
    val t: Array[Double] =
      if ($(ifXi)) xs.map(v => String.valueOf(v).toDouble).toArray else xs.indices.map(_.toDouble).toArray
    val known = ys.indices.filter(ys(_) != null).toArray
    val filled = ys.indices.map { i =>
      if (ys(i) != null || known.isEmpty) ys(i)
      else {
        val after = known.indexWhere(_ > i) match { case -1 => known.length case j => j }
        val n = math.min(math.max(1, $(size)), known.length)
        val start = math.max(0, math.min(after - (n + 1) / 2, known.length - n))
        val nodes = known.slice(start, start + n)
        java.lang.Double.valueOf(nodes.map { j =>
          ys(j) * nodes.filter(_ != j).map(k => (t(i) - t(k)) / (t(j) - t(k))).product
        }.sum)
      }
    }
    output(dataset, xs, filled)
  }

  override def transformSchema(schema: StructType): StructType =
    StructType(Seq(schema($(xCol)), StructField($(yCol), DoubleType, nullable = true)))
}
