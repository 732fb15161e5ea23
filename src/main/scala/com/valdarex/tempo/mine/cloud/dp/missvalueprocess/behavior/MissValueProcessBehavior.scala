/*
 * Replaces missing values in the DataFrame of the "exa" input dataset and sends the result out on
 * the same port, then builds an insight comparing the data before and after. execute reads four
 * comma-separated settings, saves a ten-row preview of the input in a field, and runs
 * MissValueClass over the DataFrame. It then writes the new frame back into the same MineDataSet.
 * generateNodeInsight depends on execute having run first, because it reads that stored preview
 * and the output port.
 */
package com.valdarex.tempo.mine.cloud.dp.missvalueprocess.behavior

import java.util

import com.valdarex.tempo.mine.cloud.dp.missvalueprocess.MissValueInsightData
import org.apache.spark.ml.tempo.process.cleaning.missvalueprocess.MissValueClass
import org.apache.spark.sql
import com.valdarex.tempo.mine.operator.datameta.MineDataSet
import com.valdarex.tempo.mine.operator.impl.PreprocessBehavior
import com.valdarex.tempo.mine.operator.Execution


class MissValueProcessBehavior extends PreprocessBehavior {

  // Preview of the input rows, kept for the node insight
  private var  inputData :util.ArrayList[util.ArrayList[String]]= null
  def execute(execution: Execution): Unit = {
    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
    // Each setting is split on commas and passed as its own array.
    val filedNames: Array[String] = getString("filedNames").split(",")
    val filedTypes: Array[String] = getString("filedTypes").split(",")
    val processMethods: Array[String] = getString("processMethods").split(",")
    val selfValue: Array[String] = getString("customValues").split(",")
    println(getString("customValues"))
    val missValueProcess = new MissValueClass()
    val df = mDset.getData.asInstanceOf[sql.DataFrame]
    // The preview is taken here because setData below overwrites the frame in this same
    // MineDataSet.
    inputData =convertDfToJavaList(mDset, 10, true)
    println("#"*100)
    missValueProcess
        .setFiledNames(filedNames)
        .setFiledTypes(filedTypes)
        .setProcessMethods(processMethods)
        .setSelfValue(selfValue)
        .setSoureDf(df)
        .setAbortCheck(this)

    val replaceValue: sql.DataFrame = missValueProcess.getMissValueProcess()
    replaceValue.show()
    // The incoming dataset object is changed in place and reused as the output.
    mDset.setData(replaceValue)
    setOutPortValue("exa", mDset)
  }

 override def generateNodeInsight(execution: Execution): MissValueInsightData = {

   val filedNames: String= getString("filedNames")
   val filedTypes: String = getString("filedTypes")
   val processMethods: String= getString("processMethods")
   val selfValue: String = getString("customValues")

   val  missValueData = new MissValueInsightData("node_default")

   missValueData.setFiledNames(filedNames)
   missValueData.setFiledTypes(filedTypes)
   missValueData.setProcessMethods(processMethods)
   missValueData.setSelfValue(selfValue)
   val outDset = getOutPortValue("exa").asInstanceOf[MineDataSet]
   val outData: util.ArrayList[util.ArrayList[String]] = convertDfToJavaList(outDset, 10, true)

   // This stays null if execute has not run on this instance.
   missValueData.setInputData(inputData)
   missValueData.setOutData(outData)

missValueData
  }
}
