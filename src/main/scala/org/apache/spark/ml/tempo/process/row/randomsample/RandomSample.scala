package org.apache.spark.ml.tempo.process.row.randomsample

import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, rand, row_number}
import org.apache.spark.sql.{DataFrame, Dataset}

/**
  * Draws a sample of exact size without replacement, reproducible by `seed`.
  *
  * `sizeT` says how `sizeType` is read: "percentage" takes it as the fraction of the rows to keep
  * (0.25 keeps a quarter), any other kind as the number of rows. `method` "stratified" samples each
  * value of the `label` column in proportion to its share of the rows (each stratum keeps the
  * rounded fraction of its rows); any other method samples the rows as a whole.
  */
class RandomSample {

  private var sizeT: String = "percentage"
  private var sizeType: String = "0"
  private var method: String = ""
  private var seed: Long = 0L
  private var label: String = ""

  def setSizeT(value: String): this.type = { sizeT = value; this }

  def setSizeType(value: String): this.type = { sizeType = value; this }

  def setMethod(value: String): this.type = { method = value; this }

  def setSeed(value: Long): this.type = { seed = value; this }

  def setLabel(value: String): this.type = { label = value; this }

  def transform(df: Dataset[_]): DataFrame = {
    val data = df.toDF()
    val total = data.count()
    val size = sizeType.toDouble
    val fraction = if (sizeT == "percentage") size else if (total == 0) 0.0 else size / total
    val order = rand(seed)
    val labelCol = label
    if (method == "stratified" && labelCol != null && labelCol.nonEmpty) {
      val quota = data.groupBy(labelCol).count().collect()
        .map(r => (r.get(0), math.round(r.getLong(1) * fraction))).toMap
      val rowNum = "__randomsample_row"
      val ranked = data.withColumn(rowNum, row_number().over(Window.partitionBy(labelCol).orderBy(order)))
      val keep = ranked.rdd.filter(r => r.getAs[Int](rowNum) <= quota(r.getAs[Any](labelCol)))
      data.sparkSession.createDataFrame(keep, ranked.schema).drop(rowNum)
    } else {
      data.orderBy(order).limit(math.min(math.round(total * fraction), total).toInt)
    }
  }
}
