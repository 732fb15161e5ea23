package org.apache.spark.ml.tempo.algorithm.estimation.rfm

import org.apache.spark.ml.Transformer
import org.apache.spark.ml.param.{DoubleArrayParam, IntArrayParam, Param, ParamMap}
import org.apache.spark.ml.tempo.support.OperatorSupport.{quote, uniqueCol}
import org.apache.spark.ml.util.{DefaultParamsReadable, DefaultParamsWritable, Identifiable}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{ceil, col, cume_dist}
import org.apache.spark.sql.types.{DoubleType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Dataset}

/**
  * RFM scoring: each of the recency, frequency and monetary columns is scored 1 to its number of
  * `bins` by the share of rows with a value not above the row's own (empirical distribution F):
  * ceil(bins * F), so equal values score equally, as `<column>_score`; `RFM` (made unique among the
  * input columns) is the sum of the three scores weighted by `weight`. Higher values score higher,
  * so a caller that wants recent customers to score high passes the recency negated.
  */
class RFM(override val uid: String) extends Transformer with DefaultParamsWritable {

  def this() = this(Identifiable.randomUID("RFM"))

  final val recent = new Param[String](this, "recent", "recency column")
  final val frequency = new Param[String](this, "frequency", "frequency column")
  final val currency = new Param[String](this, "currency", "monetary column")
  final val bins = new IntArrayParam(this, "bins", "number of score groups of recency, frequency and monetary value")
  final val weight = new DoubleArrayParam(this, "weight", "weights of the recency, frequency and monetary scores")
  setDefault(bins -> Array(5, 5, 5), weight -> Array(1.0, 1.0, 1.0))

  def setRecent(value: String): this.type = set(recent, value)
  def setFrequency(value: String): this.type = set(frequency, value)
  def setCurrency(value: String): this.type = set(currency, value)
  def setBins(value: Array[Int]): this.type = set(bins, value)
  def setWeight(value: Array[Double]): this.type = set(weight, value)

  private def columns = Seq($(recent), $(frequency), $(currency))

  override def transform(dataset: Dataset[_]): DataFrame = {
    val df = dataset.toDF()
    val scored = columns.zip($(bins)).foldLeft(df) { case (d, (c, n)) =>
      d.withColumn(c + "_score", ceil(cume_dist().over(Window.orderBy(col(quote(c)))) * n - 1e-9).cast(DoubleType))
    }
    val total = columns.zip($(weight)).map { case (c, w) => col(quote(c + "_score")) * w }.reduce(_ + _)
    scored.withColumn(uniqueCol("RFM", df.columns), total)
  }

  override def transformSchema(schema: StructType): StructType =
    StructType(schema.fields ++ columns.map(c => StructField(c + "_score", DoubleType)) :+
      StructField(uniqueCol("RFM", schema.fieldNames), DoubleType))

  override def copy(extra: ParamMap): RFM = defaultCopy(extra)
}

object RFM extends DefaultParamsReadable[RFM]
