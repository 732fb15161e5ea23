package com.valdarex.tempo.mine.operator.vectorutils

import com.valdarex.tempo.mine.operator.datameta
import com.valdarex.tempo.mine.operator.datameta.Meta
import org.apache.spark.ml
import org.apache.spark.mllib
import org.apache.spark.sql.types.{DoubleType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Dataset, Row}

import scala.collection.JavaConversions._

/**
  * 在算法输入 DF 中只有向量信息,数据结构如下:
  * root
  *  |-- id: double (nullable = true)
  *  |-- label: double (nullable = true)
  *  |-- lon_lat_hour: vector (nullable = true)
  * 算法运行结果如下:
  *  root
  *  |-- id: double (nullable = true)
  *  |-- label: double (nullable = true)
  *  |-- lon: double (nullable = true)
  *  |-- lat: double (nullable = true)
  *  |-- hour: double (nullable = true)
  *  |-- prediction: double (nullable = true)
  * 为了实现上述功能,本类进行如下变换
  *   root
  *   |-- id: double (nullable = true)
  *   |-- label: double (nullable = true)
  *   |-- lon_lat_hour: vector (nullable = true)
  *   |-- lon: double (nullable = true)
  *   |-- lat: double (nullable = true)
  *   |-- hour: double (nullable = true)
  */
class VectorSupport(meta: Meta) extends Serializable {

  var cols: Map[String, Array[String]] = Map()
  private var baseCol: Array[String] = Array[String]()
  private var vectorCol: Array[String] = Array[String]()
  private var newCol: Array[String] = Array[String]()

  /**
    * 验证新列是否与原表列名是否冲突,如果与原表列名相同,则新列名后面加上“1”
    */
  def verifyCol(colName: String, colNameArr: Array[String], suffix: String = "1"): (String, Array[String]) = {
    var newColName = colName
    var colNameSet = colNameArr
    var colNameSet2lowwer = colNameSet.map(x => x.toLowerCase())
    // Matching ignores case, and the suffix is added again until the name is free. For example,
    // "lon" against "LON" and "lon1" becomes "lon11".
    while (colNameSet2lowwer.contains(newColName.toLowerCase))
      newColName = newColName + suffix
    // The accepted name is added to the list, so the next call with this list avoids it too.
    colNameSet = colNameSet :+ newColName
    (newColName, colNameSet.clone())
  }

  def init(columns: Array[String]) = {

    var columnsTmp = columns
    var vecCols = Map[String, Array[String]]()
    var baseCols = Map[String, Array[String]]()
    meta.getAttributes.map { case (k, v) => {
      if (v.getType == datameta.Attribute.TYPE_TEMPO_VECTOR) {
        // Sorting by index lines the names up with the vector positions whose values getDf appends.
        val vTmp = v.getTempoVectorMeta.getAttributes.toArray.sortBy(_._2.getIndex).map(_._1).map(x => {
          val tmp = verifyCol(x, columnsTmp)
          // Passing the growing list along keeps names from the same vector, or from different
          // vectors, from clashing with each other.
          columnsTmp = tmp._2
          tmp._1
        }
        )
        cols += (k -> vTmp)
        vecCols += (k -> vTmp)
      }
      else {
        cols += (k -> Array(k))
        baseCols += (k -> Array(k))
      }
    }
    }
    //进行排序,按字段数量从小到大排序
    baseCol = baseCols.toArray.sortBy(_._2.length).map(x => x._1)
    //进行排序,按字段数量从小到大排序
    vectorCol = vecCols.toArray.sortBy(_._2.length).map(x => x._1)
    // This holds the possibly renamed names, which cleanDf drops.
    newCol = vecCols.values.flatten.toArray
  }


  def getDf(df: Dataset[_]): DataFrame = {

    val columns = df.columns

    init(columns)

    val vIndex = vectorCol.map(name => columns.indexOf(name))

    //注意这里有两种Vector:ml和mllib
    val rdd = df.toDF.rdd.map(row => Row.fromSeq(row.toSeq ++ vIndex.flatMap(indx => {
      // A null or non-vector cell throws a MatchError.
      row.get(indx) match {
        case a: ml.linalg.Vector => a.toArray
        case b: mllib.linalg.Vector => b.toArray
      }
    })
    )
    )
    val spark = df.sparkSession
    spark.createDataFrame(rdd, getSchame(df.schema))

  }

  private def getSchame(schema: StructType): StructType = {
    val structField = (for (k <- vectorCol; colN <- cols(k)) yield {
      //THINKING: 目前向量中的变量只支持 double 类型
      StructField(colN, DoubleType, true)
    }).toArray
    StructType(schema.fields ++ structField)

  }

  def cleanDf(df: DataFrame): DataFrame = {
    df.drop(newCol: _*)
  }

}
