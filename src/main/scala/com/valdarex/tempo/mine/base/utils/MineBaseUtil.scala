/*
 * Helpers for Spark Datasets used by mining algorithms. convertDfToJavaList and
 * convertDfToJavaListDColumns build a preview table as nested Java string lists: a row of column
 * types, an optional row of column names, then data rows formatted by convertRowToJavaList and
 * shortened by trimRowList. Other methods pick column names that don't clash with existing ones,
 * escape and unescape the vertical bar, check row counts and ID uniqueness by throwing
 * DataSetException with an error code, add ID or index columns, and adjust file paths. The only
 * shared state is the two constants used by the escape pair.
 */
package com.valdarex.tempo.mine.base.utils

import java.sql.{Date, Timestamp}
import java.util

import com.valdarex.tempo.exception.mine.algorithm.DataSetException
import org.apache.spark.sql.{DataFrame, Dataset, Row, SparkSession}
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._

object MineBaseUtil {

  val TEMPO_MINE_VERTICAL_LINE: String = "|"

  /**
   * escapeVerticalLine puts this token in place of each "|", and unEscapeVerticalLine turns it
   * back. Text that already holds the token also comes back as "|".
   */
  val TempoMineUtils_VERTICAL_LINE_ESCAPE: String = "I_tempo_III_tempo_I"

  def convertDfToJavaList(df: Dataset[_], num: Int = 10, needAddColumn: Boolean = false): util.ArrayList[util.ArrayList[String]] = {
    // A null dataset stays null so the callee returns an empty list, and the empty column array
    // means every column is kept.
    convertDfToJavaListDColumns(if (df == null) null else df.toDF(), num, needAddColumn, Array[String]())
  }

  def convertDfToJavaListDColumns(df: DataFrame, num: Int = 10, needAddColumn: Boolean = false, columns: Array[String]): util.ArrayList[util.ArrayList[String]] = {
    import collection.JavaConversions._
    var resultList: util.ArrayList[util.ArrayList[String]] = new util.ArrayList[util.ArrayList[String]]()
    if (df == null) return resultList
    var dfr: Dataset[Row] = null
    val listTemp: util.ArrayList[String] = new util.ArrayList[String]()
    if (columns != null && columns.length > 0)
      dfr = df.select(columns.head, columns.tail: _*)
    else
      dfr = df
    // The types row always comes first; the header row is second only when needAddColumn is set,
    // and data rows follow.
    resultList.add(getDfColumnTypes(dfr))
    if (needAddColumn) {
      listTemp.addAll(dfr.columns.toSeq)
      resultList.add(listTemp)
    }
    // One row more than num is fetched so convertRowToJavaList can tell whether more data exists.
    // With num = 10 and 11 rows fetched, the 11th becomes a row of "..." markers.
    val rowList: Array[Row] = dfr.take(num + 1)
    resultList.addAll(trimRowList(convertRowToJavaList(rowList, num)))
    resultList
  }

  def trimRowList(list: util.ArrayList[util.ArrayList[String]]): util.ArrayList[util.ArrayList[String]] = {
    import collection.JavaConversions._
    for (row <- list) {
      for (x <- 0 until row.size()) {
        row.get(x) match {
          case value: String =>
            // Strings longer than 100 characters keep their first 100 and get "..." appended, so a
            // 150-character value becomes 103 characters.
            if (value != null && value.length > 100) {
              row.set(x, value.substring(0, 100) + "...")
            }
          case _ =>
        }
      }
    }
    list
  }

  def getDfColumnTypes(df: Dataset[Row]): util.ArrayList[String] = {
    val listTemp: util.ArrayList[String] = new util.ArrayList[String]()
    for (i <- 0 until df.dtypes.length) {
      // Each entry is the type name as given by Spark's dtypes, in column order.
      listTemp.add(df.dtypes(i)._2)
    }
    listTemp
  }

  def convertRowToJavaList(rowList: Array[Row], num: Int = 10): util.ArrayList[util.ArrayList[String]] = {
    import collection.JavaConversions._
    val resultList: util.ArrayList[util.ArrayList[String]] = new util.ArrayList[util.ArrayList[String]]()
    for (i <- 0 until rowList.length) {
      // Once num rows are collected, the next row is replaced by "..." markers of the same width
      // and the method returns, so the result has at most num + 1 rows.
      if (resultList.length == num) {
        val listTemp: util.ArrayList[String] = new util.ArrayList[String]()
        listTemp.addAll(rowList(i).toSeq.map(_ => "..."))
        resultList.add(listTemp)
        return resultList
      }
      val listTemp: util.ArrayList[String] = new util.ArrayList[String]()
      listTemp.addAll(rowList(i).toSeq.map(x => {
        if (x == null) {
          "null"
        } else {
          val suffix = " 00:00:00.0"
          val suffix2 = ".0"
          // A Date or Timestamp at midnight loses its " 00:00:00.0" tail and keeps only the date
          // part. Otherwise a trailing ".0" is dropped, so "12:30:00.0" becomes "12:30:00". Nulls
          // become the text "null".
          if (x.isInstanceOf[Timestamp] || x.isInstanceOf[Date]) {
            if (x.toString.endsWith(suffix)) {
              x.toString.substring(0, x.toString.length - suffix.length)
            } else if (x.toString.endsWith(suffix2)) {
              x.toString.substring(0, x.toString.length - suffix2.length)
            } else {
              x.toString
            }
          } else {
            x.toString
          }
        }
      }))
      resultList.add(listTemp)
    }
    resultList
  }

  def getNewColName(colName: String, dataset: Dataset[_], suffix: String = "1"): String = {
    // The suffix is always added at least once, even when colName is free. The check against
    // existing columns is case-sensitive: "a" with existing columns "a1" and "a11" gives "a111".
    var newColName: String = dealColName(colName, suffix)
    var colNameSet = dataset.columns
    while (colNameSet.contains(newColName)) {
      newColName = dealColName(newColName, suffix)
    }
    newColName
  }

  def dealColName(colName: String, suffix: String): String = {
    var newName = colName + suffix
    // For names wrapped in double quotes or backticks, the suffix goes before the closing quote,
    // so "`x`" with suffix "1" becomes "`x1`".
    if (colName.startsWith("\"") && colName.endsWith("\"") || (colName.startsWith("`") && colName.endsWith("`"))) {
      newName = colName.substring(0, colName.length - 1) + suffix + colName.substring(colName.length - 1, colName.length)
    }
    newName
  }

  def unEscapeVerticalLine(value: String): String = {
    if (value == null) return value;
    var value1 = value.replace(TempoMineUtils_VERTICAL_LINE_ESCAPE, TEMPO_MINE_VERTICAL_LINE)
    value1
  }

  def escapeVerticalLine(value: String): String = {
    if (value == null) return value;
    var value1 = value.replace(TEMPO_MINE_VERTICAL_LINE, TempoMineUtils_VERTICAL_LINE_ESCAPE)
    value1
  }

  def escapeVerticalLineInArray(value: Array[Object]): Array[Object] = {
    if (value == null) return value;
    var valueR = new Array[Object](value.length)
    for (i <- 0 until value.length) {
      var valueEscaped = escapeVerticalLine(value(i).toString)
      valueR(i) = valueEscaped
    }
    valueR
  }

  /**
    * 保证新列名的唯一性
    *
    * @param colName
    * @param dataset
    * @param suffix
    * @return
    */
  def verifyCol(colName: String, dataset: Dataset[_], suffix: String = "1"): String = {
    // Unlike getNewColName, the name is returned unchanged when it is free, and matching ignores
    // case. "ID" with existing columns id and id1 gives "ID11".
    var newColName: String = colName
    val colNameSet = dataset.columns
    val colNameSet2lowwer = colNameSet.map(x => x.toLowerCase)
    while (colNameSet2lowwer.contains(newColName.toLowerCase)) {
      newColName = newColName + suffix
    }
    newColName
  }

  /**
    * 验证确定K值的聚类算法数据集是否满足聚类要求
    *
    * @param dataset
    * @param nCluster
    */
  def verifyClusterDfSize(dataset: Dataset[_], nCluster: Int): Unit = {
    // count() runs a full Spark job. Fewer than 2 rows, or fewer rows than nCluster, both raise
    // ALG-C002 with the row count attached.
    val num = dataset.count()
    if (num < 2) {
      val ex = new DataSetException("", "ALG-C002")
      ex.putCustomMessage("rowNum", num + "")
      throw ex
    }
    if (num < nCluster) {
      val ex = new DataSetException("", "ALG-C002")
      ex.putCustomMessage("rowNum", num + "")
      throw ex
    }
  }


  /**
    * datazet 深层copy
    *
    * @param dataset
    * @return
    */
  def deepCopyDataSet(dataset: Dataset[_]): Dataset[_] = {
    // The new DataFrame is rebuilt from the row RDD and the schema, so its plan starts from that
    // RDD and not from the source query.
    var dataFrame = dataset.asInstanceOf[Dataset[Row]]
    val rddRow = dataFrame.rdd
    val rddschema = dataFrame.schema
    val df = dataset.sparkSession.createDataFrame(rddRow, rddschema)
    df
  }

  /**
    * 验证预测算法的数据集是否符合规范
    *
    * @param dataset
    * @param featureCol
    */
  def verifyTimeseriesDfSize(dataset: Dataset[_], featureCol: String): Unit = {
    // Valid sizes run from 7 to 1000000 rows, both ends included. Smaller sets raise ALG-C002 and
    // larger ones raise ALG-C001.
    val num = dataset.select(featureCol).count()
    if (num < 7) {
      val ex = new DataSetException("", "ALG-C002")
      ex.putCustomMessage("rowNum", num + "")
      throw ex
    }
    if (num > 1000000) {
      val ex = new DataSetException("", "ALG-C001")
      ex.putCustomMessage("rowNum", num + "")
      ex.putCustomMessage("maxRowNum", 1000000 + "")
      throw ex
    }
  }

  /**
    * 转换聚类算法所需要的有序列类型，并重命名为预测列名
    *
    * @param modelDf
    * @param predictionCol
    * @return
    */
  def convertCulsterPrecol(modelDf: DataFrame, predictionCol: String): DataFrame = {
    // Cluster labels are shifted by one and turned into strings (0 becomes "1") in a temporary
    // column named by verifyCol. The original column is then dropped and the temporary one renamed
    // back, which moves the column to the end.
    val tempCol = verifyCol(predictionCol + "MitTep", modelDf)
    val tf = udf((value: Int) => (value + 1).toString)
    var df = modelDf.withColumn(tempCol, tf(col(predictionCol)))
    df = df.drop(predictionCol)
    df.withColumnRenamed(tempCol, predictionCol)
  }

  /**
    * 验证某表或库的表数量超过 maxSize , 则返回错误信息
    *
    * @param dfSize
    */
  def checkMaxSize(dfSize: Long, maxSize: Int): Unit = {
    // The exception is built up front but thrown only when dfSize is above maxSize; a size equal
    // to maxSize passes.
    val exception: DataSetException = new DataSetException("", "ALG-C001")
    exception.putCustomMessage("rowNum", dfSize + "")
    if (dfSize > maxSize) {
      exception.putCustomMessage("maxRowNum", maxSize.toString + "")
      throw exception
    }
  }

  /**
    * 验证某表或库的表数量小于 minSize , 则返回错误信息
    *
    * @param dfSize
    */
  def checkMinSize(dfSize: Long, minSize: Int, df: DataFrame = null): Unit = {
    val minException: DataSetException = new DataSetException("", "ALG-C002")
    var dfCount: Long = dfSize
    if (df != null) {
      // When a DataFrame is given, dfSize is ignored and at most minSize rows are fetched, which
      // is enough to tell whether the minimum is reached without counting everything.
      dfCount = df.take(minSize).length.toLong
    }
    minException.putCustomMessage("rowNum", dfCount + "")
    if (dfCount < minSize) {
      minException.putCustomMessage("minRowNum", minSize + "")
      throw minException
    }
  }

  /**
    * 增加ID列
    *
    * @param dataset 数据集
    * @param idName  增加的ID列名
    * @return
    */
  def addUniqueID(dataset: Dataset[_], idName: String): (DataFrame, String) = {
    // zipWithUniqueId gives unique but not necessarily consecutive IDs. The ID is appended as a
    // last, non-nullable Long column whose name verifyCol keeps free of clashes, and the final
    // name is returned with the DataFrame.
    val df = dataset.select(dataset.columns.head, dataset.columns.tail: _*)
    val idColName = verifyCol(idName, dataset)
    val rddRow = df.rdd.zipWithUniqueId().map {
      case (row, index) => Row.fromSeq(row.toSeq :+ index)
    }
    val schame = df.schema.add(idColName, LongType, false)
    val resDf = df.sparkSession.sqlContext.createDataFrame(rddRow, schame)
    (resDf, idColName)
  }

  def zipWithIndex(dataset: Dataset[Row], colName: String = "index") = {
    // zipWithIndex numbers rows from 0 in RDD order; adding 1 makes the index start at 1, and it
    // becomes the first column. The DataFrame is built with the session returned by
    // SparkSession.builder.getOrCreate.
    val rdd = dataset.rdd.zipWithIndex.map {
      case (r, id) => Row.fromSeq((id + 1) +: r.toSeq)
    }
    val field = StructField(colName, LongType)
    val schema = StructType(field +: dataset.schema.fields)
    SparkSession.builder.getOrCreate.createDataFrame(rdd, schema)
  }

  def verifyKeywords(colName: String, colNameSet: String*): Unit = {
    val colNameSet2lowwer = colNameSet.map(x => x.toLowerCase)
    // Matching ignores case, so "Name" clashes with "name" and raises ALG-C010 with the offending
    // name.
    if (colNameSet2lowwer.contains(colName.toLowerCase)) {
      val ex = new DataSetException("", "ALG-C010")
      ex.putCustomMessage("colName", colName)
      throw ex
    }
  }

  def verifyKeywords(colName: String, colNameSet: Array[String]): Unit = verifyKeywords(colName, colNameSet: _*)

  /**
    * 验证 ID 列的值是否唯一
    *
    * @param df
    * @param idColName
    */
  def verifyIdIsUnique(df: DataFrame, idColName: String): Unit = {
    val idDf = df.select(idColName)
    // Two counts are run. Any repeated value, nulls included since distinct treats them as equal,
    // makes the distinct count smaller and raises ALG-V009.
    if (!(idDf.distinct().count() == idDf.count())) {
      val ex = new DataSetException("", "ALG-V009")
      ex.putCustomMessage("colName", idColName)
      throw ex
    }
  }

  def dealWithWindowsPath(path: String): String = {
    var newPath = path
    if (path.startsWith("file:///")) {
      newPath = path.replace("file:///", "")
    } else if (path.startsWith("file:/")) {
      newPath = path.replace("file:/", "")
    } else if (path.startsWith("/")) {
      newPath = System.getProperty("user.home") + path
    }
    newPath
  }

}
