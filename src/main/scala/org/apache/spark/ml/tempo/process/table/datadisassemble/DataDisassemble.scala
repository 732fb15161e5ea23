package org.apache.spark.ml.tempo.process.table.datadisassemble

import java.util.regex.Pattern

import org.apache.spark.sql.functions.{col, max, size, split}
import org.apache.spark.sql.{DataFrame, Dataset}

/**
  * Splits the text of column `origColName` at each occurrence of the separator `splitColName` (taken
  * literally) and appends one column per part: `<origColName>_1`, `<origColName>_2`, ... as many as
  * the most parts any row has; rows with fewer parts get null in the remaining columns. The names of
  * the new columns are in `getColNamesArr` after `transform`.
  */
class DataDisassemble {

  private var origColName: String = _
  private var splitColName: String = _
  private var colNamesArr: Array[String] = Array()

  def setOrigColName(value: String): this.type = { origColName = value; this }

  def setSplitColName(value: String): this.type = { splitColName = value; this }

  def getColNamesArr: Array[String] = colNamesArr

  def transform(df: Dataset[_]): DataFrame = {
    val partsCol = "__datadisassemble_parts"
    val withParts = df.toDF().withColumn(partsCol, split(col(origColName).cast("string"), Pattern.quote(splitColName)))
    val row = withParts.agg(max(size(col(partsCol)))).head()
    val n = if (row.isNullAt(0)) 0 else math.max(row.getInt(0), 0)
    colNamesArr = Array.tabulate(n)(i => origColName + "_" + (i + 1))
    colNamesArr.zipWithIndex.foldLeft(withParts) { case (d, (name, i)) =>
      d.withColumn(name, col(partsCol).getItem(i))
    }.drop(partsCol)
  }
}
