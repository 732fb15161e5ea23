package org.apache.spark.ml.tempo.process.table.subtotal

import org.apache.spark.sql.functions.{col, expr}
import org.apache.spark.sql.{DataFrame, Dataset}

/**
  * Sub-totals: groups the rows by the columns `inPutCol` and computes, for each entry of `paraMap`,
  * the aggregate function named by its value (a Spark SQL aggregate such as sum, avg, count, max,
  * min, stddev) over the column named by its key, as column `<column>_<function>`. The groups come
  * out ordered by their key columns.
  */
class MeritSubTotal(paraMap: Map[String, String]) {

  private var inPutCol: Array[String] = Array()

  def setInPutCol(value: Array[String]): this.type = { inPutCol = value; this }

  def transform(df: Dataset[_]): DataFrame = {
    val aggregates = paraMap.toSeq.map { case (column, func) =>
      expr(s"$func(`${column.replace("`", "``")}`)").as(column + "_" + func)
    }
    val groupCols = inPutCol.map(col)
    df.groupBy(groupCols: _*).agg(aggregates.head, aggregates.tail: _*).orderBy(groupCols: _*)
  }
}
