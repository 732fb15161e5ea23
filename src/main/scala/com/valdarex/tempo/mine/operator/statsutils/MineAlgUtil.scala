/*
 * Builds per-column statistics for Spark DataFrames, converts and renames vector columns according
 * to dataset metadata, and logs null columns before repartitioning. distributionStat is the main
 * entry: it splits the requested columns by Spark type, sends numeric ones through statNumberic
 * (backed by OriginalDfStat) and the rest through statNomAll, which casts every value to text and
 * hands off to statNomFormat for term counts. logNullColumns persists the data at a storage level
 * that the companion getStorageLevel resolves from the execution variable "cacheType", then uses
 * one reduce pass to find null columns and the row count.
 */
package com.valdarex.tempo.mine.operator.statsutils

import com.valdarex.tempo.mine.base.utils.MineBaseUtil
import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.operator.datameta.Attribute._
import com.valdarex.tempo.mine.operator.datameta.{ Attribute, Meta, MineDataSet }
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.vectorutils.VectorIo
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{ DataFrame, Dataset, Row }
import org.apache.spark.sql.types._
import org.apache.log4j.Logger
import com.valdarex.tempo.mine.operator.utils.UILogUtils
import org.apache.spark.storage.StorageLevel
import org.apache.spark.sql.functions._

import scala.collection.mutable.ArrayBuffer

/**
  * 类名称：MineAlgUtil
  * 类描述：算法依赖的工具
  */
class MineAlgUtil {

  //初始化日志类
  val LOGGER: Logger = Logger.getLogger(this.getClass)

  /**
    * 四舍五入保留4位小数
    * @param v
    * @return
    */
  def numFormate(v: Double): Double = {
    (v * 10000).round / 10000.toDouble
  }

  /**
    * 数值型统计
    *
    * @param dataf
    * @param bins
    * @return
    */
  def statNumberic(dataf: DataFrame, bins: Int): Array[Array[String]] = {
    //过滤出数值型字段
    val numCols = dataf.schema.filter(_.dataType.isInstanceOf[NumericType]).map(_.name).toArray

    // With no numeric columns, an empty result is returned and OriginalDfStat is never run.
    if (numCols.isEmpty) {
      return Array[Array[String]]()
    }

    val staNum = new OriginalDfStat(dataf, numCols).stat()

    // Each row has nine fields: name, type, NA count, distribution joined by " : ", min, max, a
    // dash in the unique-count slot, sum, and std or per. statNom rows have the same width but put
    // the unique count in the seventh slot and the dash in the eighth.
    staNum.map(statInfoItem => {
      /**
        * name,         name
        * type,         type
        * NaNums,       NA
        * distribution, distribution
        * min,          min
        * max,          max
        * sum,          sum
        * stdOrPer      std or per
        */
      Array(
        statInfoItem.attrName,
        statInfoItem.dtype,
        statInfoItem.naNums.toString,
        statInfoItem.distribution.mkString(" : "),
        statInfoItem.min,
        statInfoItem.max,
        "——",
        statInfoItem.sum,
        statInfoItem.stdOrPer
      )
    })
  }

  /**
   * Maps Spark type names such as those from dtypes to Attribute type constants. There is no
   * default case, so any other name, e.g. "BooleanType", throws a MatchError.
   */
  def sparkSqlTypesToJsTypes(sparkSqlType: String): String = {
    sparkSqlType match {
      case "StringType"    => TYPE_STRING
      case "IntegerType"   => TYPE_INT
      case "LongType"      => TYPE_LONG
      case "DoubleType"    => TYPE_DOUBLE
      case "FloatType"     => TYPE_FLOAT
      case "TimestampType" => TYPE_TIMESTAMP
    }
  }

  /**
    * 枚举型统计
    *
    * @param dataf
    * @return
    */
  def statNom(dataf: DataFrame, mineDataSet: MineDataSet = null): Array[Array[String]] = {

    //将所有Date字段转化为String
    val dateArr = dataf.schema.filter(_.dataType.isInstanceOf[DateType]).map(_.name).toArray
    val newCols = dataf.columns.map(colN => {
      if (dateArr.contains(colN)) col(colN).cast(StringType) else col(colN)
    })
    //过滤出字符类型字段(去除meta信息里是Text的字段)
    var strAtrr = dataf.schema.filter(x=>x.dataType.isInstanceOf[StringType]||x.dataType.isInstanceOf[DateType]).map(_.name).toArray

    // Without a dataset every string or date column is kept; with one, the list starts empty and
    // the loop below fills it.
    var newStrArr = if (mineDataSet == null) strAtrr else Array[String]()
    if(mineDataSet != null){
      var meta = mineDataSet.getMeta
      for (i <- 0 until strAtrr.length){
        val attr: Attribute = meta.getAttribute(strAtrr(i))
        // A column is dropped only when its meta attribute exists and is either of TEXT type or
        // has the ID role. Columns with no attribute are kept.
        if(!(attr != null && (attr.getType == Attribute.TYPE_TEXT || attr.getRole == Attribute.ROLE_ID))){
          newStrArr :+= strAtrr(i)
        }
      }
    }

    // If no columns remain after filtering, an empty array is returned.
    if(newStrArr.isEmpty){
      return Array[Array[String]]()
    }
    //字符型统计
    val staNom = new OriginalDfStat(dataf, newStrArr).stat()

    if(mineDataSet == null){
      staNom.map(statInfoItem => {
        /**
          * name,         name
          * type,         type
          * NaNums,       NA
          * distribution, distribution
          * min,          min
          * max,          max
          * uniqueNums,   unique count
          * stdOrPer      std or per
          */
        Array(
          statInfoItem.attrName,
          statInfoItem.dtype,
          statInfoItem.naNums.toString,
          statInfoItem.distribution.mkString(" : "),
          statInfoItem.min,
          statInfoItem.max,
          statInfoItem.uniqueNums.toString,
          "——",
          statInfoItem.stdOrPer
        )
      })
    }else{
      // Same row layout as the branch above, except the type comes from getTypeByMeta, which
      // prefers the metadata type over the Spark dtype.
      staNom.map(statInfoItem => {
        /**
          * name,         name
          * type,         type
          * NaNums,       NA
          * distribution, distribution
          * min,          min
          * max,          max
          * uniqueNums,   unique count
          * stdOrPer      std or per
          */
        Array(
          statInfoItem.attrName,
          getTypeByMeta(statInfoItem.dtype,statInfoItem.attrName,mineDataSet.getMeta),
          statInfoItem.naNums.toString,
          statInfoItem.distribution.mkString(" : "),
          statInfoItem.min,
          statInfoItem.max,
          statInfoItem.uniqueNums.toString,
          "——",
          statInfoItem.stdOrPer
        )
      })
    }
  }

  //入口保错
  def getTypeByMeta(dtype: String, name: String, meta: Meta): String = {
    // Returns the metadata type upper-cased when the attribute exists. A null meta or an unknown
    // name falls back to the upper-cased Spark dtype.
    if (null != meta && null != meta.getAttribute(name)){
      meta.getAttribute(name).getType.toUpperCase
    }
    else dtype.toUpperCase
  }

  //新加函数 增加在 字符型中属性情况
  def statNomAll(df:DataFrame): ArrayBuffer[Array[Array[String]]] ={
    // Rebuilds the schema with the same names in the same order but every field as StringType, so
    // rows created below line up column for column.
    var schema = new StructType()
    val fields: Array[StructField] = df.schema.fields
    val dtypes: Array[(String, String)] = df.dtypes
    for(k <- 0 until fields.length){
      schema = schema.add(StructField(fields(k).name,StringType))
    }
    // Non-null values become their toString text, e.g. Int 3 becomes "3". Nulls stay null, so the
    // na.drop in statNomFormat still excludes them.
    val newData: RDD[Row] = df.rdd.map { row => Row.fromSeq(row.toSeq.map { anyref =>
      anyref match {
        case null => anyref
        case anyref:Any => anyref.toString
      }
    }) }
    val sqlContext = df.sqlContext
    val newDf = sqlContext.createDataFrame(newData,schema)
    statNomFormat(newDf)
  }
  def statNomFormat(dataf: DataFrame): ArrayBuffer[Array[Array[String]]] = {
    val count = dataf.count()

    // 非字符型字段先替换为占位名，再过滤掉
    val strAtrr = (for ((k, v) <- dataf.dtypes) yield {
      if (v == "StringType")
        k
      else "marker.example"
    }).filter(_ != "marker.example")
    // If there are no string columns, an empty buffer is returned.
    if (strAtrr.isEmpty) {
      return ArrayBuffer[Array[Array[String]]]()
    }
    var statNomAttrsMap: Map[String, Map[String, Long]] = Map[String, Map[String, Long]]()
    strAtrr.foreach(col => {
      // For each column, drops nulls, groups by value and counts, then collects every distinct
      // value to the driver. Memory use therefore grows with the number of distinct values.
      val tmpf = dataf.select(col).na.drop().groupBy(col).count()
      val array = tmpf.collect().map(row => (row.getString(0), row.getLong(1)))
      statNomAttrsMap += (col -> array.toMap)
    })

    var charResultBuffer: ArrayBuffer[Array[Array[String]]] = new ArrayBuffer[Array[Array[String]]]()
    var resArr: Array[Array[String]] = Array[Array[String]]()
    // For each column, in strAtrr order, appends three parallel arrays: terms, counts and
    // percentages. Keys and values come from the same immutable map, so their indexes match.
    // Example: counts a→3, b→1 give sum 4.0 and percentages "75.0" and "25.0". A column that is
    // all null yields three empty arrays.
    strAtrr.map(k => (k, statNomAttrsMap(k))).map {
      case (k, v) => {
        val terms: Array[String] = v.keys.toArray
        val f: Array[Long] = v.values.toArray
        val sum = f.sum.toDouble
        val frequent = f.map(x => x.toString)
        val p = f.map(x => (x*100/sum).toString)
        resArr = Array(terms)
        resArr :+= frequent
        resArr :+= p
        charResultBuffer.append(resArr)
      }
    }
    charResultBuffer
  }

  /**
    * 分布统计(所有分布信息均放在此函数中)
    *
    * @param df
    * @param cols
    * @param bins
    * @return (Array(name,type,NaNums,distribution,min,max,uniqueNums,sum,sdOrPer)) 连续型信息统计
    *         Array(Array(col1 term,col2 term,....),Array(col1 frequent,col2 frequent,..),Array(col1 percent,col2 percent,..)
    *         ),Array(Array(),Array())) 字符型 term,frequent,percent 统计
    *
    */
  def distributionStat(df: DataFrame, cols: Array[String], bins: Int, cateNumThred: Int = 200): (Array[Array[String]], Array[Array[Array[String]]], Array[Boolean]) = {
    // flags(i) is true when cols(i) is numeric. indexMap maps each position in cols to its
    // position within its own type group. Example: cols (age:int, city:string, pay:double) gives
    // flags true,false,true and indexMap 0→0, 1→0, 2→1.
    var numericColsBuffer: ArrayBuffer[String] = new ArrayBuffer[String]()
    var categoryColsBuffer: ArrayBuffer[String] = new ArrayBuffer[String]()
    //保存原始列的索引信息，数值型统计、字符型统计的结果有可能不是按照原始列的编排顺序
    var indexMap: scala.collection.mutable.Map[Int, Int] = scala.collection.mutable.Map[Int, Int]()
    val schema = df.schema
    var flags: Array[Boolean] = new Array[Boolean](cols.length)
    for (i <- 0 until cols.length) {
      // Looking up a name that is not in the schema throws IllegalArgumentException from
      // StructType.
      if (schema(cols(i)).dataType.isInstanceOf[NumericType]) {
        indexMap(i) = numericColsBuffer.length
        numericColsBuffer.append(cols(i))
        flags(i) = true;
      } else {
        indexMap(i) = categoryColsBuffer.length
        categoryColsBuffer.append(cols(i))
        flags(i) = false;
      }
    }

    val numericCols: Array[String] = numericColsBuffer.toArray
    val categoryCols: Array[String] = categoryColsBuffer.toArray

    var numericResult: Array[Array[String]] = null
    if (numericCols.length > 0) {
      numericResult = statNumberic(df.select(numericCols.map(c => col(c)): _*), bins)
    }

    //调用字符型统计方法，替换之前方法
    var charResultBuffer: ArrayBuffer[Array[Array[String]]] = new ArrayBuffer[Array[Array[String]]]()
    if (categoryCols.length > 0) {
      // Every non-numeric column, including dates and booleans, is counted as text. Entry t of the
      // result belongs to categoryCols(t).
      charResultBuffer = statNomAll(df.select(categoryCols.map(c => col(c)): _*))
    }
    for(t <- 0 until charResultBuffer.length){
      // This check runs only after all categorical columns have been counted. A column with more
      // distinct non-null values than cateNumThred (default 200) raises MineException ALG-E006,
      // naming that column.
      if(charResultBuffer(t)(0).length > cateNumThred){
        val ex = new MineException()
        ex.setCode("ALG-E006")
        ex.putCustomMessage("colName",categoryCols(t))
        throw ex
      }
    }

    var numResultBuffer: ArrayBuffer[Array[String]] = new ArrayBuffer[Array[String]]()

    // Rebuilds the numeric rows in cols order through indexMap. This relies on statNumberic
    // returning one row per selected column, in selection order.
    for (j <- 0 until cols.length) {
      if (numericCols.contains(cols(j))) {
        numResultBuffer.append(numericResult(indexMap(j)))
      }
    }

    (numResultBuffer.toArray, charResultBuffer.toArray, flags)
  }

  /**
   * 将向量转换为普通字符，方便进行统计和展示
   * @param df 传入的需要处理的dataset
   * @param meta 通过mineDataset获取
   * @return
   */
  def convertVectorToStr(df: Dataset[_], meta: Meta, vectorMatchMap: scala.collection.mutable.Map[String,String] = null): DataFrame = {
    // Only attributes typed as TEMPO vectors are converted, each through VectorIo.vector2Str. When
    // vectorMatchMap is given, only names that are its keys are converted; a null map converts
    // every vector attribute.
    var resDf: DataFrame = df.asInstanceOf[DataFrame]
    val attributes = meta.getAttributes
    val keyIte = attributes.keySet().iterator()
    while (keyIte.hasNext){
      val name = keyIte.next()
      val tpe = meta.getAttribute(name).getType
      if (tpe == Attribute.TYPE_TEMPO_VECTOR) {
        if(vectorMatchMap != null && vectorMatchMap.get(name) == None){
          //do nothing
        }else{
          val vectorIo = new VectorIo
          resDf = vectorIo.vector2Str(resDf, name, meta.getAttribute(name))
        }
      }
    }
    resDf
  }

  /**
   * 将字符串转换为Vector
   * @param df 传入的需要处理的dataset
   * @param meta 通过mineDataset获取
   * @return
   */
  def convertStrToVector(df: Dataset[_], meta: Meta): DataFrame = {
    var resDf: DataFrame = df.asInstanceOf[DataFrame]
    val attributes = meta.getAttributes
    val keyIte = attributes.keySet().iterator()
    while (keyIte.hasNext){
      val name = keyIte.next()
      val tpe = meta.getAttribute(name).getType
      if (tpe == Attribute.TYPE_TEMPO_VECTOR) {
        // The metadata entry is replaced with VectorIo.updateMeta, computed from resDf before
        // str2Vector rewrites that column. Note that this changes the caller's Meta attribute map.
        val vectorIo = new VectorIo
        attributes.put(name, vectorIo.updateMeta(resDf,name))
        resDf = vectorIo.str2Vector(resDf, name)
      }
    }
    resDf
  }

  /**
   * 将向量名重新命名
   * @param df
   */
  def renameVector(df: DataFrame): DataFrame= {
    var resDf = df
    df.schema.map(x => {
      // The prefix test is on the upper-cased name. The new name is the rest of the column name
      // after the prefix, passed through MineBaseUtil.verifyCol against the DataFrame renamed so
      // far. schema.map is used only for these cumulative side effects.
      if (x.name.toUpperCase().startsWith(Attribute.TEMPO_VECTOR_PREFIX)) {
        resDf = resDf.withColumnRenamed(x.name, MineBaseUtil.verifyCol(x.name.substring(Attribute.TEMPO_VECTOR_PREFIX.length),resDf))
      }
    })
    resDf
  }

  /**
   * 将向量名重新命名
   * @param df
   */
  def renameVectorHive(df: DataFrame): DataFrame= {
    var resDf = df
    df.schema.map(x => {
      // Same as renameVector, except the verified name is lower-cased.
      if (x.name.toUpperCase().startsWith(Attribute.TEMPO_VECTOR_PREFIX)) {
        resDf = resDf.withColumnRenamed(x.name, MineBaseUtil.verifyCol(x.name.substring(Attribute.TEMPO_VECTOR_PREFIX
          .length),resDf).toLowerCase)
      }
    })
    resDf
  }


  def getStorageLevel(levelStr: Object): StorageLevel = {
    MineAlgUtil.getStorageLevel(levelStr)
  }

  /**
    * 传入数据，找出数据为null的列，并返回处理之后的数据（1、聚合行的时候，去除为空的列；2、重新分区）
    *
    * @param curDf
    * @return
    */
  def logNullColumns(curDf: DataFrame, execution: Execution): DataFrame = {
    // Only a non-null DataFrame with at least one row is processed; take(1) runs a small job to
    // check this. Otherwise the empty-data log is written and curDf, which may be null, is
    // returned unchanged.
    if (curDf != null && curDf.take(1).length != 0) {
      var missCols = ArrayBuffer[String]()
      val cacheType: Object = execution.getVariable("cacheType")
      val sLevel: StorageLevel = getStorageLevel(cacheType)
      // Unless the level is NONE, the data is persisted so the reduce below and later use of curDf
      // can read cached partitions.
      if (StorageLevel.NONE != sLevel) {
        curDf.persist(sLevel)
      }
      var columns = curDf.columns

      val xs: Array[Int] = (0 until curDf.schema.length).toArray

      // One reduce gives both the null columns and the row count. Each row is paired with 1, and a
      // slot stays null if either side is null. Example: rows (1,null) and (2,3) merge to (2,null)
      // with count 2, so column 1 is reported. The emptiness check above keeps reduce from failing
      // on an empty RDD.
      val rdd = curDf.rdd.map(x => (x, 1L)).reduce { (r1, r2) =>
        val cv = for (i <- xs) yield (if (r1._1.isNullAt(i) || r2._1.isNullAt(i)) null else r2._1.get(i))
        (Row.fromSeq(cv.toSeq), r1._2 + r2._2)
      }

      var result = rdd._1.toSeq

      // Any column that held at least one null is null in the merged row and is logged in a
      // comma-separated list.
      xs.foreach(x => {
        if (result(x) == null) {
          missCols += columns(x)
        }
      })
      if (missCols.size > 0) {
        UILogUtils.logNullColumns(execution, missCols.mkString(","))
      }
      val rowPerPartion = 100000L
      UILogUtils.logRowAndColNums(execution, rdd._2.toString, curDf.columns.length.toString)
      println("Tempo-total row's count:" + rdd._2)
      println("Tempo-pre total partitions's  count:" + curDf.rdd.partitions.length)
      // The partition count is the row count divided by 100000, truncated. For example, 250000
      // rows gives 2 and triggers repartition, while anything under 200000 rows keeps the current
      // partitioning.
      val partNum = (rdd._2 / rowPerPartion).toInt
      println("Tempo-caculated partNum:" + partNum)
      if (partNum > 1) {
        curDf.repartition(partNum)
      } else {
        curDf
      }
    } else {
      UILogUtils.logEmptyData(execution)
      curDf
    }
  }
}

/**
 * Holds the factory and the shared storage-level lookup that the instance method delegates to.
 */
object MineAlgUtil {

  def apply(): MineAlgUtil = new MineAlgUtil()

  /**
    * 该方法可以放到缓存工具类
    *
    * @param levelStr
    * @return
    */
  def getStorageLevel(levelStr: Object): StorageLevel = {
    // A null value falls back to MEMORY_AND_DISK and prints a notice. Matching against the
    // literals is case-sensitive, and any value that does not match, including a non-String
    // object, also gives MEMORY_AND_DISK.
    if (levelStr == null) {
      println("Tempo: StorageLevel(tag:cacheType) in process is null,use StorageLevel.MEMORY_AND_DISK!")
      StorageLevel.MEMORY_AND_DISK
    } else {
      levelStr match {
        case "NONE" => StorageLevel.NONE
        case "DISK_ONLY" => StorageLevel.DISK_ONLY
        case "DISK_ONLY_2" => StorageLevel.DISK_ONLY_2
        case "MEMORY_ONLY" => StorageLevel.MEMORY_ONLY
        case "MEMORY_ONLY_2" => StorageLevel.MEMORY_ONLY_2
        case "MEMORY_ONLY_SER" => StorageLevel.MEMORY_ONLY_SER
        case "MEMORY_ONLY_SER_2" => StorageLevel.MEMORY_ONLY_SER_2
        case "MEMORY_AND_DISK" => StorageLevel.MEMORY_AND_DISK
        case "MEMORY_AND_DISK_2" => StorageLevel.MEMORY_AND_DISK_2
        case "MEMORY_AND_DISK_SER" => StorageLevel.MEMORY_AND_DISK_SER
        case "MEMORY_AND_DISK_SER_2" => StorageLevel.MEMORY_AND_DISK_SER_2
        case "OFF_HEAP" => StorageLevel.OFF_HEAP
        case _ => StorageLevel.MEMORY_AND_DISK
      }
    }
  }
}
