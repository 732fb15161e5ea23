/*
 * Takes a dataset from the "exa" port, keeps only a chosen set of its columns, and writes it back
 * to the same port. execute records the config strings and data snapshots in fields that
 * generateNodeInsight later reads, so execute must run first.
 */
package com.valdarex.tempo.mine.cloud.dp.attributefilter.behavior

import java.util

import com.valdarex.tempo.mine.base.utils.MineBaseUtil
import com.valdarex.tempo.mine.cloud.dp.attributefilter.AttributefilterInsightData
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.MineDataSet
import com.valdarex.tempo.mine.operator.impl.PreprocessBehavior

import scala.collection.mutable.ArrayBuffer

class AttributefilterBehavior extends PreprocessBehavior {

  var filterPreFileds:String=""
  var filterFileds:String=""
  var filterAfterFileds:String=""

  var filterPreDataSet = new util.ArrayList[util.ArrayList[String]]()
  var filterAfterDataSet = new util.ArrayList[util.ArrayList[String]]()

  def execute(execution: Execution): Unit = {

    //attributeFilter配置信息
    filterPreFileds = getString("filterPreFileds")
    filterAfterFileds = getString("filterAfterFileds")
    filterFileds = getString("filterFileds")
    // Each config string is a comma-separated list of attribute names.
    val filterFiledsList = filterFileds.split(",")
    var filterPreFiledList =  filterPreFileds.split(",")

    //初始化获取exa数据信息
    val mDset=getInPortValue("exa").asInstanceOf[MineDataSet]

    import scala.collection.JavaConversions._

    if(mDset==null){
      throw new Exception("the value of exa port is null")
    }

    val attributes = mDset.getMeta.getAttributes

    val df=mDset.getData
    // drop the filtered attributes from the meta
    var meta = mDset.getMeta
    // Removes the filtered names from the dataset's meta; the data columns themselves are chosen
    // by the select below.
    filterFiledsList.foreach(x=>{
      meta.removeAttribute(x)
    })

    val preRows = df.take(10)

    // The output list starts with filterAfterFileds, then adds each attribute not named in
    // filterPreFileds. For example, after="x", pre="a" and attributes a,b give x,b.
    var outPutFileNameList:List[String] = filterAfterFileds.split(",").toList
    attributes.foreach(f=>{
      if(!filterPreFiledList.contains(f._1)){
        outPutFileNameList = outPutFileNameList:+f._1
      }
    })

    outPutFileNameList.foreach(println)
    filterPreDataSet = MineBaseUtil.convertDfToJavaList(df,10,true)
    val columns=df.columns
    val outputFiles=new ArrayBuffer[String]
    // Keeps only the names that exist as data columns, in list order.
    for(x <- outPutFileNameList){
      if(columns.contains(x)){
        outputFiles.append(x)
      }
    }
    // head needs at least one matching name, so an empty outputFiles throws here.
    val dataframe=df.select(outputFiles.head,outputFiles.tail:_*)
    filterAfterDataSet = MineBaseUtil.convertDfToJavaList(dataframe,10,true)

    mDset.setData(dataframe)
    setOutPortValue("exa", mDset)

  }

  /**
   * Before execute runs, the fields hold empty strings and empty lists.
   */
  override def generateNodeInsight(execution: Execution): AttributefilterInsightData = {
    val attributefilterInsightData = new AttributefilterInsightData("node_default")
    attributefilterInsightData.putViewDesc("filterPreFileds",filterPreFileds)
    attributefilterInsightData.putViewDesc("filterAfterFileds",filterAfterFileds)
    attributefilterInsightData.putViewDesc("filterFileds",filterFileds)
    attributefilterInsightData.setFilterPreDataSet(filterPreDataSet)
    attributefilterInsightData.setFilterAfterDataSet(filterAfterDataSet)
    attributefilterInsightData
  }

}
