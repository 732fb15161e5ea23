/*
 * Transposes a Spark DataFrame so that each chosen input column becomes an output row and each
 * input row becomes an output column. execute reads the "exa" port and gets parameters from
 * getParams. rddTranspose builds the transposed rows and generateSchema builds the matching
 * schema. The result is wrapped by generateDS and written back to "exa". The fields set during
 * execute are read later by getDSMeta and generateNodeInsight, so execute must run before either
 * of them.
 */
package com.valdarex.tempo.mine.cloud.dp.transpose.behavior

import com.valdarex.tempo.com.valdarex.tempo.mine.cloud.dp.transpose.TransposeInsightData
import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.exception.mine.algorithm.OtherException
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{Attribute, MineDataSet, Meta}
import com.valdarex.tempo.mine.operator.datameta.Attribute.OutputType
import com.valdarex.tempo.mine.operator.impl.PreprocessBehavior
//Scala和集合互转需要用的隐式转换类
import scala.collection.JavaConverters._
import org.apache.spark.sql.types._
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{DataFrame, Row}
import org.apache.spark.sql.functions.col

class TransposeBehavior extends PreprocessBehavior {
  /**
   * Set by execute and getParams, and read afterwards by getDSMeta and generateNodeInsight.
   */
  var attributeArr: Array[String] = Array()
  var bMethod: Boolean = false
  var idName: String = ""

  def execute(execution: Execution): Unit = {
    //get the execution target exa , this is same as other operator
    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
    if (null == mDset)
      //null value may come at any time, use the java exception built by our convention
      throw new MineException("the value of exa port is null")
    //the real data, may be changed from java or spark sql (means dataframe)
    val df = mDset.getData
    //if you use same api with spark operator, you should use this method to add insight table of indatasets
    //if not, do not use this
    addInsightTitleTable(extractTitleTable(df.schema.map(_.name.toString).toList.asJava, df))

    //get all parameters
    val (attributes: Array[String], attributesColName: String, columnPrefix: String, transposeMethod: java.lang.Boolean, maxRow: Int) = getParams(df)
    attributeArr = attributes //for insight
    bMethod = transposeMethod

    var isStringType: Boolean = false
    // If any selected column is string, date or timestamp, every transposed value becomes a
    // string; otherwise every value is parsed as a double.
    df.schema.fields.filter(field => attributes.contains(field.name)).foreach(field => {
      if (field.dataType.isInstanceOf[StringType] ||
        field.dataType.isInstanceOf[DateType] ||
        field.dataType.isInstanceOf[TimestampType]) {
        isStringType = true
      }
    })

    //取数
    val sqc = df.sqlContext
    val dataSize = df.count
    val realData =
      if (dataSize > maxRow)
        // Rows above maxRow are dropped by collecting only the first maxRow rows to the driver and
        // rebuilding a DataFrame from them.
        sqc.createDataFrame(df.take(maxRow).toSeq.asJava, df.schema)
      else df.select(col("*"))

    // select valueCols
    val rddData: RDD[Row] = realData.select(attributes.head, attributes.tail: _*).rdd

    var resultTmp: DataFrame = null
    try {
      //数据转置
      val rddRow = rddTranspose(rddData, attributes, isStringType)
      //构造StructType
      val resultSchema: Array[StructField] = generateSchema(realData, columnPrefix, attributesColName, isStringType)
      //根据生成的rdd和schema创建DataFrame
      resultTmp = sqc.createDataFrame(rddRow, new StructType(resultSchema))
    }
    catch {
      // Any failure while building the transposed frame is replaced by an OtherException with code
      // ALG-E001, and the original cause is not attached.
      case e: Exception =>
        val ex: OtherException = new OtherException("", "ALG-E001")
        throw ex
    }

    // Removes the id column from the list so the select below puts it first, followed by the
    // generated columns.
    val colNames: Array[String] = resultTmp.schema.fieldNames.filter(colName => colName != attributesColName)
    val resultDF = resultTmp.select(attributesColName, colNames: _*)
    //Build and dataset.
    val ds = generateDS(resultDF)
    //This is the general api to set execution out value.
    setOutPortValue("exa", ds)
    val resDf = ds.getData
    addInsightTitleTable(extractTitleTable(resDf.schema.map(_.name.toString).toList.asJava, resDf))
  }

  def generateDS(df: DataFrame): MineDataSet = {
    val meta = getDSMeta(df)
    val dataSet = new MineDataSet
    dataSet.setMeta(meta)
    dataSet.setData(df)
    dataSet
  }

  /**
   * Every attribute gets role "regular", its position as index, and its upper-cased Spark type
   * name, for example DOUBLE. Only the column named idName keeps its default output type; all
   * others are set to SILENT.
   */
  def getDSMeta(df: DataFrame): Meta = {
    val meta = new Meta()
    var index: Int = 0
    df.schema.fields.foreach(field => {
      val name = field.name
      val label = name
      val attType = field.dataType.catalogString.toUpperCase()
      val role = "regular"
      val attribute = new Attribute(name, label, attType, role, index)
      if (name != idName) {
        attribute.setOutPutType(OutputType.SILENT)
      }
      index += 1
      meta.addAttribute(attribute)
    })
    meta
  }

  /**
   * Produces one field per input row, numbered from 1, plus the non-nullable id field at the end;
   * for 3 rows with prefix ATT this gives ATT1, ATT2, ATT3, ID. ATT1 is created even when the
   * count is 0.
   */
  def generateSchema(df: DataFrame, columnPrefix: String, attributesColName: String, isStringType: Boolean): Array[StructField] = {
    def genSchema(indx: Long): StructField = {
      if (isStringType) StructField(columnPrefix + indx.toString, StringType, nullable = true)
      else StructField(columnPrefix + indx.toString, DoubleType, nullable = true)
    }

    // df.count runs a separate Spark job, and its result must equal the number of values
    // rddTranspose puts in each row.
    val num = df.count()
    var resultSchema: Array[StructField] = Array(genSchema(1))
    for (elem <- 2L to num) {
      resultSchema = resultSchema :+ genSchema(elem)
    }
    resultSchema = resultSchema :+ StructField(attributesColName, StringType, false)
    resultSchema
  }

  def rddTranspose(rdd: RDD[Row], oriColNames: Array[String], isStringType: Boolean): RDD[Row] = {
    //行列转置
    val rddT1 = rdd.zipWithIndex().flatMap { indexedRow => {
      var arr: List[(Int, (Long, String))] = List[(Int, (Long, String))]((1, (1L, " \\^ ")))
      arr.drop(1) // the placeholder entry is removed by the filter below
      val row: Seq[Any] = indexedRow._1.toSeq
      for (id <- 0 until row.length) {
        val value = if (row(id) == null) "" else row(id).toString
        arr = arr :+ (id, (indexedRow._2, value))
      }
      arr.filter { x => x._2._2 != " \\^ " }
    }
    } //(j,(i,Aij))

    //按照行重新组成数组
    val rddT2 = rddT1.groupByKey().sortByKey() //(j,List((i,Aij),...,(i,Aij))

    //将内层的List[(Long,Any)]按照Long值升序排列
    val rddT3 = rddT2.map(x => (x._1, x._2.toList.sortBy(y => y._1)))

    //生成新的Rows
    val rddT4: RDD[Row] = rddT3.map(x => {
      // Empty strings turn back into nulls. Rows (1,2) and (3,null) over columns a,b become
      // [1.0,3.0,"a"] and [2.0,null,"b"].
      val value = if (isStringType) x._2.map(v => if (v._2.isEmpty) null else v._2).toSeq
      else x._2.map(v => if (v._2.isEmpty) null else v._2.toDouble).toSeq
      // The source column name goes last, matching the id field that generateSchema appends.
      val rowSeq: Seq[Any] = value :+ oriColNames(x._1)
      Row.fromSeq(rowSeq)
    })
    rddT4
  }

  def getParams(df: DataFrame): (Array[String], String, String, java.lang.Boolean, Int) = {

    var attributes: Array[String] = Array()
    val transposeMethod = getBoolean("transposeMethod")
    if (transposeMethod == true) {
      val attributesToTranspose = getString("attributesToTranspose")
      if (null == attributesToTranspose) {
        //null value may come at any time, use the java exception built by our convention
        val e = new MineException
        e.setCode("ALG-E123")
        throw e
      }
      // The pipe-separated list "a|b" yields the columns a and b.
      attributes = attributesToTranspose.split("\\|")
    } else {
      attributes = df.columns
    }

    val maxRow = getInt("maxRow")
    var attributesColName = getString("idName")
    // If no id name is given, the column is named "ID"; if no prefix is given, "ATT" is used.
    if (null == getString("idName")) {
      attributesColName = "ID"
    }
    idName=attributesColName
    // Prefix for columns names
    var columnPrefix = getString("colPrefix")
    if (null == getString("colPrefix")) {
      columnPrefix = "ATT"
    }
    return (attributes, attributesColName, columnPrefix, transposeMethod, maxRow)
  }

  override def generateNodeInsight(execution: Execution) = {
    val insightData = new TransposeInsightData("node_default")
    insightData.setTitleTables(getInsightTitleTables)
    insightData.putViewDesc("colnames", attributeArr.mkString(","))
    // The profile key depends on the transposeMethod value stored during execute:
    // "transpose.columnstranspose" when it was true, "transpose.totaltranspose" otherwise.
    val profile = if (bMethod) "transpose.columnstranspose" else "transpose.totaltranspose"
    insightData.setProfile(profile)
    insightData.addProfileLocaleKeyLabel(profile)
    insightData
  }
}
