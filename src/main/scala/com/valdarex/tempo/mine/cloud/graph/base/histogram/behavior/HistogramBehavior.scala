/*
 * Re-emits the dataset from the "exa" input port as graph data, and builds histogram insight data
 * for the first selected column. execute places the input's data in a MineGraphDataSet on the
 * "graph" port and passes the input on through "exa". generateGraphInsight reads the same port and
 * computes a distribution of the first column with MineAlgUtil. It then attaches the display
 * settings and locale keys. Both methods throw MineException when the input is null.
 */
package com.valdarex.tempo.mine.cloud.graph.base.histogram.behavior

import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.cloud.graph.base.histogram.HistogramInsightData
import com.valdarex.tempo.mine.cloud.graph.util.GraphBehavior
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{MineDataSet, MineGraphDataSet}
import com.valdarex.tempo.mine.operator.statsutils.MineAlgUtil

import scala.collection.JavaConverters._

class HistogramBehavior extends GraphBehavior {

  def execute(execution: Execution): Unit = {
    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
    val graphDset= new MineGraphDataSet
    if (mDset == null) {
      throw new MineException("the value of exa port is null")
    }
    graphDset.setData(mDset.getData)

    setOutPortValue("graph", graphDset)
    setOutPortValue("exa", mDset)
    execution.status("RUNNING")
  }

  override def generateGraphInsight(execution: Execution, port : String):HistogramInsightData ={
    val insightData = new HistogramInsightData(port)
    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
    if (mDset == null) {
      throw new MineException("the value of exa port is null")
    }

    import org.apache.spark.sql.{Dataset, Row}
    val dataDf = mDset.getData.asInstanceOf[Dataset[Row]]
    val colsList=extractColumnNamesById("histogram_columnparam")
    // A null or empty column selection is rejected before the first name is read.
    if(colsList==null || colsList.asScala.length==0){
      throw new MineException("列变量数据为空")
    }
    val util: MineAlgUtil = new MineAlgUtil

    val colsArray: Array[String]=colsList.asScala.map(f => f.toString).toArray
    // Only an attribute of type TIMESTAMP marks the insight as a date; a missing attribute or any
    // other type counts as non-date.
    if(mDset.getMeta.getAttribute(colsArray(0))!=null){
      val tpe=mDset.getMeta.getAttribute(colsArray(0)).getType
      if(tpe == "TIMESTAMP"){
        insightData.setIsDate(true)
      }else{
        insightData.setIsDate(false)
      }
    }else{
      insightData.setIsDate(false)
    }

    // Only the first selected column is projected, and only index 0 of each result tuple is used
    // below.
    val resDf=dataDf.select(colsArray(0))
    val (numResult,charResult,isNumber)=util.distributionStat(resDf,colsArray,10)
    // Numeric columns fill the numeric result and others the character result.
    if(isNumber(0)){
      insightData.setNumResultData(numResult(0))
    }else{
      insightData.setCharResultData(charResult(0))
    }
    insightData.setIsNumeric(isNumber(0))

    insightData.setPosition(getString("position"))
    insightData.setUdfColor(getString("udfColor"))
    insightData.setTotalValue(getString("totalValue"))

    insightData.setColumnName(getString("columnName"))
    insightData.putViewDesc("columnName",getString("columnName"))
    // Prefixing a setting with "mine.base_graph_" forms a locale key, which is also registered as
    // a child key.
    insightData.putViewDesc("totalValue","mine.base_graph_"+getString("totalValue"))
    insightData.putViewDesc("position","mine.base_graph_"+getString("position"))
    insightData.addChildLocaleKey("mine.base_graph_"+getString("totalValue"))
    insightData.addChildLocaleKey("mine.base_graph_"+getString("position"))
    insightData

  }
}
