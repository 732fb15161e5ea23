/*
 * Computes subtotals on a Spark table and describes the result for the next node and for the
 * node's insight view. execute takes the dataset from the "exa" input port, keeps a list copy of
 * the input, and runs MeritSubTotal using the values of the "cols" map and the "paraMap" pairs. It
 * then rebuilds the metadata from the result schema and puts the same dataset back on "exa".
 * generateNodeInsight reads the inputData and paraMap fields that execute sets, so it must run
 * after execute.
 */
package com.valdarex.tempo.mine.cloud.dp.subtotal.behavior

import com.valdarex.tempo.com.valdarex.tempo.mine.cloud.dp.subtotal.SubtotalInsightData
import com.valdarex.tempo.exception.MineException
import org.apache.spark.ml.tempo.process.table.subtotal.MeritSubTotal
import com.valdarex.tempo.mine.base.utils.MineBaseUtil
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{Attribute, Meta, MineDataSet}
import com.valdarex.tempo.mine.operator.impl.AutoBehavior
import com.valdarex.tempo.mine.operator.insight.InsightData
import org.apache.spark.sql.types._
import scala.collection.JavaConversions.mapAsScalaMap
import java.util.{ArrayList => JArrayList, HashMap => JHashMap}

class SubTotalBehavior extends AutoBehavior {
  var inputData: JArrayList[JArrayList[String]] = new JArrayList[JArrayList[String]]()
  var paraMap: Map[String, String] = null

  def execute(execution: Execution): Unit = {
    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
    if (mDset == null) throw new MineException("the value of exa port is null")
    val dataDf = mDset.getData.asInstanceOf[org.apache.spark.sql.Dataset[org.apache.spark.sql.Row]]
    // get schema & data from last node.
    inputData = MineBaseUtil.convertDfToJavaList(dataDf, 10, true)
    // Only the map's values are kept as input column names, in the map's iteration order; the keys
    // are dropped.
    val cols = getMap("cols").toArray.map(f => f._2)
    // Each entry pairs a column name with a function name, the same col/func pairs the insight
    // shows.
    paraMap = mapAsScalaMap(getMap("paraMap")).toMap.map(f => (f._1, f._2))
    // require at least 2 rows
    MineBaseUtil.checkMinSize(dataDf.count(), 2)
    val model = new MeritSubTotal(paraMap).setInPutCol(cols)
    val df = model.transform(dataDf)
    // create MetaData for the next node
    val meta = new Meta()
    // i follows the position of x, so fields(i) is that column's schema entry and i is also its
    // attribute index.
    var i = 0
    df.columns.foreach(x => {
      val structField = df.schema.fields(i)
      println(scalaDataType2TempoDataType(structField.dataType))
      meta.addAttribute(new Attribute(x, x, scalaDataType2TempoDataType(structField.dataType), "regular", i))
      i = i + 1
    })
    // The input dataset object is changed in place and reused as the output.
    mDset.setMeta(meta)
    mDset.setData(df)
    setOutPortValue("exa", mDset)
  }

  override def generateNodeInsight(execution: Execution): InsightData = {
    val mDset = getOutPortValue("exa").asInstanceOf[MineDataSet]
    val DataDf = mDset.getData
    val tabledata = MineBaseUtil.convertDfToJavaList(mDset.getData.asInstanceOf[org.apache.spark.sql.Dataset[org.apache.spark.sql.Row]], 10, true)
    val insightdata = new SubtotalInsightData("node_default")
    insightdata.createFactorTable(tabledata)
    insightdata.createInputFactorTable(inputData)

    var calc = new JArrayList[JHashMap[String, String]]()
    paraMap.foreach(f => {
      val para = new JHashMap[String, String]()
      para.put("col", f._1)
      para.put("func", f._2)
      calc.add(para)
    })
    insightdata.setColAndFunc(calc)

    val cols = getMap("cols").toArray.map(f => f._2)
    var cols_name = new JArrayList[String]()
    cols.foreach(f => cols_name.add(f))
    insightdata.setColNames(cols_name)
    insightdata
  }

  /**
   * ShortType maps to "INT", decimal(10,2) to "DECIMAL", and unlisted types such as BooleanType to
   * "STRING".
   */
  def scalaDataType2TempoDataType(dataType: DataType): String = {
    dataType match {
      case StringType => "STRING"
      case IntegerType => "INT"
      case LongType => "LONG"
      case DoubleType => "DOUBLE"
      case FloatType => "FLOAT"
      case TimestampType => "TIMESTAMP"
      case DateType => "DATETIME"
      case ShortType => "INT"
      case _ => if (dataType.typeName.toLowerCase().contains("decimal")) "DECIMAL" else "STRING"
    }
  }
}
