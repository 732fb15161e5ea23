/*
 * Combines the data sets on the "topexa" and "bottomexa" ports with a Union built from the
 * unionType setting, and publishes the result on the "exa" port. execute must run before
 * generateNodeInsight, because it records the title tables that the insight reads back; the
 * insight also re-reads the same ports and parameters. getNewMeta builds the output schema from a
 * clone of the top set's meta, renaming the columns in topName to newProName. getUnionConditions
 * turns the paired column lists into the condition text used for the insight profile.
 */
package com.valdarex.tempo.mine.cloud.dp.union.behavior

import java.util

import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.cloud.dp.union.UnionInsightData
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{Meta, MineDataSet}
import com.valdarex.tempo.mine.operator.impl.PreprocessBehavior
import org.apache.spark.ml.tempo.process.table.union.Union
import org.apache.spark.sql.{ DataFrame, Dataset}

import scala.collection.JavaConversions._

class UnionBehavior extends PreprocessBehavior {
  def execute(execution: Execution): Unit = {
    val topDataSet = getInPortValue("topexa").asInstanceOf[MineDataSet]
    val bottomDataSet = getInPortValue("bottomexa").asInstanceOf[MineDataSet]
    val unionType = getString("unionType")

    val newProName = getList("newProName").toArray.map(_.toString)
    val topName = getList("topName").toArray.map(_.toString)
    val bottomName = getList("bottomName").toArray.map(_.toString)
    val union = new Union(unionType)
    var resultDf: DataFrame = null
    // Both ports must hold data: if either is null, nothing is computed, no output is set, and a
    // MineException is thrown.
    if(topDataSet != null && bottomDataSet != null){
      val topDf = topDataSet.getData.asInstanceOf[Dataset[_]]
      val bottomDf = bottomDataSet.getData.asInstanceOf[Dataset[_]]
      // Title tables for the top frame, the bottom frame and the result are collected here so
      // generateNodeInsight can attach them through getInsightTitleTables.
      addInsightTitleTable(extractTitleTable(topDf.columns.toList, topDf))
      addInsightTitleTable(extractTitleTable(bottomDf.columns.toList, bottomDf))
      resultDf =  union.getUnion(topDf,bottomDf,newProName,topName,getList("bottomName").toArray.map(_.toString))
      val mineDataSetNew = new MineDataSet()
      mineDataSetNew.setMeta(getNewMeta(topDataSet,topName,newProName))
      mineDataSetNew.setData(resultDf)
      addInsightTitleTable(extractTitleTable(resultDf.columns.toList, resultDf))
      setOutPortValue("exa", mineDataSetNew)
    }else{
      throw new MineException("the value of exa port is null")
    }


  }

  /**
    * the meta of new DataFrame
    * @param mDset : old data set
    * @param topName : old colName
    * @param newProName : new colName
    * @return
    */
  def getNewMeta(mDset: MineDataSet, topName: Array[String], newProName: Array[String]) : Meta = {
    val meta = mDset.getMeta.clone();
    (0 to (topName.length - 1)).foreach{
      i => {
        val oldAtt = meta.getAttribute(topName(i)).clone();
        meta.removeAttribute(topName(i));
        oldAtt.setName(newProName(i));
        meta.addAttribute(oldAtt);
      }
    }
    meta;
  }

  override def generateNodeInsight(execution: Execution): UnionInsightData = {
    val unionInsightData = new UnionInsightData("node_default")

    unionInsightData.setTitleTables(getInsightTitleTables)
   val newProName = getList("newProName")
    val topName = getList("topName")
    val bottomName = getList("bottomName")
    val topDf = getInPortValue("topexa").asInstanceOf[MineDataSet].getData.asInstanceOf[Dataset[_]]
    //原数据集合行数
    val topNum = topDf.count()
    unionInsightData.setTopNum(topNum)
    val bottomDf = getInPortValue("bottomexa").asInstanceOf[MineDataSet].getData.asInstanceOf[Dataset[_]]
    //目标数据集合行数
    val bottomNum = bottomDf.count()
    unionInsightData.setBottomNum(bottomNum)
    //合并后行数
    unionInsightData.setUnionNum(topNum + bottomNum)

    unionInsightData.putViewDesc("mineUnionNum", unionInsightData.getUnionNum.toString)
    unionInsightData.putViewDesc("unionType", "union." + getString("unionType"))
    unionInsightData.addChildLocaleKey(getString("unionType"))

    val profile = getUnionConditions(topName, bottomName)
    unionInsightData.setProfile(profile)
    unionInsightData.addProfileLocaleKeyLabel("union.toptable")
    unionInsightData.addProfileLocaleKeyLabel("union.bottomtable");
    unionInsightData
  }

  def getUnionConditions(topName: util.List[String], bottomName: util.List[String]): String = {
    var conditionName  =  Array[String]()
    (0 to topName.size() - 1).foreach{
      i => {
        conditionName = conditionName.:+("union.toptable."+topName.get(i) + " = " + "union.bottomtable." + bottomName.get(i))
      }
    }
    conditionName.mkString(",");
  }
}
