package org.apache.spark.ml.tempo.process.table.union

import org.apache.spark.sql.functions.col
import org.apache.spark.sql.{DataFrame, Dataset}

/**
  * Appends the rows of the bottom data set to those of the top one. Column `topNames(i)` of the top
  * set and `bottomNames(i)` of the bottom set become output column `newNames(i)`; other columns are
  * left out. `unionType` "union" drops duplicate rows (SQL UNION), any other type keeps every row
  * (UNION ALL).
  */
class Union(unionType: String) {

  def getUnion(topDf: Dataset[_], bottomDf: Dataset[_], newNames: Array[String], topNames: Array[String],
               bottomNames: Array[String]): DataFrame = {
    def pick(df: Dataset[_], names: Array[String]): DataFrame =
      df.select(names.zip(newNames).map { case (name, newName) => col(name).as(newName) }: _*)

    val all = pick(topDf, topNames).union(pick(bottomDf, bottomNames))
    if ("union".equalsIgnoreCase(unionType)) all.distinct() else all
  }
}
