/*
 * Runs a user-supplied Spark SQL statement over the dataset on the "exa" port and replaces that
 * dataset's data and metadata with the query result. execute keeps a ten-row preview of the input
 * before transforming, then rebuilds column metadata from the result schema. generateNodeInsight
 * later combines that saved input preview with a preview of the output and the SQL text, so it
 * relies on execute having run first.
 */
package com.valdarex.tempo.mine.cloud.dp.sparksql.behavior

import java.util

import com.valdarex.tempo.exception.mine.dataset.EmptyDatasetException
import com.valdarex.tempo.mine.base.utils.MineBaseUtil
import com.valdarex.tempo.mine.cloud.dp.sparksql.SparkSqlInsightData
import com.valdarex.tempo.mine.operator._
import com.valdarex.tempo.mine.operator.datameta.{Attribute, Meta, MineDataSet}
import com.valdarex.tempo.mine.operator.impl.AutoBehavior
import com.valdarex.tempo.mine.operator.insight.InsightData
import org.apache.log4j.Logger
import org.apache.spark.ml.feature.SQLTransformer
import org.apache.spark.sql.types._

/**
  * 对输入数据集执行SparkSQL语句，并按结果字段生成输出元数据
  */
class SparkSqlBehavior extends AutoBehavior{
  /**
   * Filled by execute and read by generateNodeInsight; stays empty until execute runs.
   */
  var inputData = new util.ArrayList[util.ArrayList[String]]()
  def execute(execution: Execution): Unit = {
    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
    if (mDset == null) throw new Exception("the value of exa port    is null")
    // Taken before setData below swaps in the query result, so it reflects the original input.
    inputData = MineBaseUtil.convertDfToJavaList(mDset.getData, 10, true)
    val sql:String = getString("sqlExpression")
    // SQLTransformer refers to the input table as __THIS__ inside the statement.
    val sqlTrans = new SQLTransformer().setStatement(sql)
    val df = sqlTrans.transform(mDset.getData)
    // take(1) detects an empty result without counting every row.
    if (df.rdd == null || df.take(1).length == 0) throw new EmptyDatasetException("the dataset is empty")
    if (Logger.getRootLogger.isInfoEnabled) df.show
    val newSchema = df.schema
    val outMeta = new Meta
    for ((field, index) <- newSchema.fields.zipWithIndex) {
      var typeStr = "STRING"
      // Unlisted types such as BooleanType or DecimalType fall back to "STRING".
      field.dataType match {
        case DoubleType => typeStr = "DOUBLE"
        case IntegerType => typeStr = "INT"
        case LongType => typeStr = "LONG"
        case FloatType => typeStr = "FLOAT"
        case TimestampType => typeStr = "TIMESTAMP"
        case _ => typeStr = "STRING"
      }
      outMeta.addAttribute(new Attribute(field.name, field.name, typeStr, "regular", index))
    }
    // The incoming MineDataSet object is mutated and reused rather than copied.
    mDset.setMeta(outMeta)
    mDset.setData(df)
    this.setPortValue("exa", mDset)
  }

  override def generateNodeInsight(execution: Execution): InsightData = {
    val mDset = getOutPortValue("exa").asInstanceOf[MineDataSet]
    val res = mDset.getData
    val tabledata = MineBaseUtil.convertDfToJavaList(mDset.getData, 10, true)
    val insightdata = new SparkSqlInsightData("node_default")
    insightdata.createFactorTable(tabledata)
    insightdata.createInputFactorTable(inputData)
    insightdata.setSqlExpression(getString("sqlExpression"))
    insightdata
  }

}
