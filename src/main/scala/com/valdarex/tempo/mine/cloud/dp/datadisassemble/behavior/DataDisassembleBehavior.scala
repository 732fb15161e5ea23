/*
 * Splits one column of the dataset on port "exa" into several new columns and registers their
 * metadata. execute reads the input, keeps a preview in inputData, runs DataDisassemble with the
 * origColName and splitColName settings, and writes the result back to "exa". generateNodeInsight
 * must run after execute, because it reads that output and the stored preview.
 */
package com.valdarex.tempo.mine.cloud.dp.datadisassemble.behavior

import java.util

import com.valdarex.tempo.com.valdarex.tempo.mine.cloud.dp.disassemble.DataDisassembleInsightData
import com.valdarex.tempo.mine.base.utils.MineBaseUtil
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{Attribute, MineDataSet}
import com.valdarex.tempo.mine.operator.impl.AutoBehavior
import com.valdarex.tempo.mine.operator.insight.InsightData
import org.apache.spark.ml.tempo.process.table.datadisassemble.DataDisassemble
import org.apache.spark.sql.{DataFrame, Dataset}

class DataDisassembleBehavior extends AutoBehavior{
  /**
   * Holds the pre-transform preview so the insight can show input beside output; stays empty until
   * execute runs.
   */
  var inputData = new util.ArrayList[util.ArrayList[String]]()
  /**
    * 算子运行过程
    *
    * @param execution
    */
  def execute(execution: Execution): Unit = {

   println("Run " + this.getClass.getName)
    val mDset=getPortValue("exa").asInstanceOf[MineDataSet]
    if (mDset==null)  throw new Exception(s"the value of exa port is null")
    // Cached because dataDf is read twice, once for the preview and once by transform.
    val dataDf=mDset.getData().asInstanceOf[DataFrame].cache()
    inputData=MineBaseUtil.convertDfToJavaList(dataDf,10,true)

    val datadisam = new DataDisassemble().
      setOrigColName(getString("origColName"))
      .setSplitColName(getString("splitColName"))

    val resDf = datadisam.transform(dataDf)

    //获取源列的类型，生成新列的元数据，并把结果数据放入端口exa中
    val outputColType = mDset.getMeta().getAttribute(getString("origColName")).getType
    var colNamesArr = datadisam.getColNamesArr

    println(colNamesArr.mkString(","))

    var attribute: Attribute = null

    // New columns get indexes counted from the input width, e.g. a 5-column input gives 5, 6, … in
    // colNamesArr order.
    var indexCol = dataDf.columns.length
    for (x <- colNamesArr) {
      // Each split column takes the type of the origColName attribute.
      attribute = new Attribute(x, x, outputColType, "regular", indexCol)
      attribute.setOutPutType(Attribute.OutputType.SILENT)
      mDset.getMeta().addAttribute(attribute)
      indexCol += 1
    }
    // The same MineDataSet object is updated in place and then published.
    mDset.setData(resDf)
    setOutPortValue("exa", mDset)
    execution.status("RUNNING")
  }

  override def generateNodeInsight(execution: Execution): InsightData = {
    val mDset = getOutPortValue("exa").asInstanceOf[MineDataSet]
    val tabledata=MineBaseUtil.convertDfToJavaList(mDset.getData().asInstanceOf[DataFrame],10,true)
    var insightdata:DataDisassembleInsightData=new DataDisassembleInsightData("node_default")
    insightdata.createFactorTable(tabledata)
    insightdata.createInputFactorTable(inputData)
    insightdata.setOrigColName(getString("origColName"))
    insightdata.setSplitColName(getString("splitColName"))
    insightdata
  }
}
