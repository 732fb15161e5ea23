/*
 * Scans chosen columns of a Spark dataset row by row and stops at the first bad cell by throwing a
 * ValueException with the column name stored under "colName". Null and empty-string cells raise
 * code "ALG-V001", and NaN in a Double column raises "ALG-A004". The four overloads differ only in
 * which columns they select, and each returns Unit when every cell passes.
 */
package com.valdarex.tempo.mine.base.utils

import com.valdarex.tempo.exception.mine.algorithm.ValueException
import org.apache.spark.sql.Dataset
import org.apache.spark.sql.types.DoubleType

object NullDetection {

  /**
   * 检测指定列是否存在null值
   * @param data 待检测数据集
   * @param labelCol 标签列
   * @param featureCol 特征列
   */
  def checkNull(data: Dataset[_], labelCol: String, featureCol: Array[String]): Unit = {
    // The label column comes first, then the features, so index i lines up with both colNames(i)
    // and schema(i).
    val inputDf = data.select(labelCol, featureCol: _*)
    val colNames = inputDf.columns
    val schema = inputDf.schema.fields
    // foreach is a Spark action, so the check runs as a job over every row.
    inputDf.foreach(x => {
      val seq = x.toSeq
      for (i <- 0 until seq.length) {
        // Null is tested first, so the later toString call never runs on a null cell.
        if (seq(i) == null){
          val ex = new ValueException("", "ALG-V001")
          ex.putCustomMessage("colName", colNames(i))
          throw ex
        }
        else if(seq(i) == "") {
          val ex = new ValueException("", "ALG-V001")
          ex.putCustomMessage("colName", colNames(i))
          throw ex
        }
        else if (schema(i).dataType.isInstanceOf[DoubleType]) {
          //判断是否为NaN
          if (seq(i).toString == "NaN") {
            // A Double NaN prints as "NaN", so this catches NaN cells, which get a separate error
            // code from missing values.
            val ex = new ValueException("", "ALG-A004")
            ex.putCustomMessage("colName", colNames(i))
            throw ex
          }
        }
      }
    })

  }

  /**
   * 检测标签列是否存在null值
   * @param data 待检测数据集
   * @param labelCol 标签列
   */
  def checkNull(data: Dataset[_], labelCol: String): Unit = {
    val inputDf = data.select(labelCol)
    val colNames = inputDf.columns
    val schema = inputDf.schema.fields
    // With one column, its type is checked once on the driver instead of once per row.
    val isDoubleCol = schema(0).dataType.isInstanceOf[DoubleType]
    inputDf.foreach(x => {
      if (x.get(0) == null){
        val ex = new ValueException("", "ALG-V001")
        // The error names labelCol as given rather than reading it back from the schema.
        ex.putCustomMessage("colName", labelCol)
        throw ex
      }
      else if(x.get(0) == ""){
        val ex = new ValueException("", "ALG-V001")
        ex.putCustomMessage("colName", labelCol)
        throw ex
      }
      else if(isDoubleCol){
        //判断是否为NaN
        if( x.get(0).toString == "NaN"){
          val ex = new ValueException("", "ALG-A004")
          ex.putCustomMessage("colName", labelCol)
          throw ex
        }
      }

    })
  }

    /**
   * 检测特征列是否存在null值
   * @param data 待检测数据集
   * @param featureCol 特征列
   */
  def checkNull(data: Dataset[_], featureCol: Array[String]): Unit = {
    // An empty featureCol array fails on featureCol(0) before any row is scanned.
    val inputDf = data.select(featureCol(0), featureCol.tail: _*)
    val colNames = inputDf.columns
    val schema = inputDf.schema.fields

      inputDf.foreach(x => {
      val seq = x.toSeq
      for (i <- 0 until seq.length) {
          if (seq(i) == null){
            val ex = new ValueException("", "ALG-V001")
            ex.putCustomMessage("colName", colNames(i))
            throw ex
          }
          else if(seq(i) == "") {
            val ex = new ValueException("", "ALG-V001")
            ex.putCustomMessage("colName", colNames(i))
            throw ex
          }
          else if (schema(i).dataType.isInstanceOf[DoubleType]) {
            //判断是否为NaN
            if (seq(i).toString == "NaN") {
              val ex = new ValueException("", "ALG-A004")
              ex.putCustomMessage("colName", colNames(i))
              throw ex
            }
          }
      }
    })

  }

  @deprecated
  def checkNull(data: Dataset[_]): Unit = {
    val colNames = data.columns
    // Every column of the dataset is checked, so a dataset with no columns fails here on
    // colNames(0).
    val inputDf = data.select(colNames(0), colNames.tail: _*)
    val schema = inputDf.schema.fields

      inputDf.foreach(x => {
      val seq = x.toSeq
      for (i <- 0 until seq.length) {
          if (seq(i) == null){
            val ex = new ValueException("", "ALG-V001")
            ex.putCustomMessage("colName", colNames(i))
            throw ex
          }
          else if(seq(i) == "") {
            val ex = new ValueException("", "ALG-V001")
            ex.putCustomMessage("colName", colNames(i))
            throw ex
          }
          else if (schema(i).dataType.isInstanceOf[DoubleType]) {
            //判断是否为NaN
            if (seq(i).toString == "NaN") {
              val ex = new ValueException("", "ALG-A004")
              ex.putCustomMessage("colName", colNames(i))
              throw ex
            }
          }

      }
    })

  }

}
