package org.apache.spark.ml.tempo.process.row.order

import org.apache.spark.sql.functions.col
import org.apache.spark.sql.{DataFrame, Dataset}

/**
  * Sorts the rows by the key columns `k`, in order of precedence; `v(i)` is the direction of
  * `k(i)`: "DESC" sorts descending, anything else ("ASC") ascending.
  */
class Order {

  private var k: Array[String] = Array()
  private var v: Array[String] = Array()

  def setK(value: Array[String]): this.type = { k = value; this }

  def setV(value: Array[String]): this.type = { v = value; this }

  def transform(df: Dataset[_]): DataFrame = {
    val sortCols = k.zip(v).map { case (name, direction) =>
      if ("DESC".equalsIgnoreCase(direction)) col(name).desc else col(name).asc
    }
    df.toDF().orderBy(sortCols: _*)
  }
}
