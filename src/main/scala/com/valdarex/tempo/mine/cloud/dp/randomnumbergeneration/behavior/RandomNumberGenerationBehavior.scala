/*
 * Adds one column to the dataset on port "exa": either a sequential long id offset by startWith,
 * or random values built by RandomNumberGeneration from a type, limits and a seed. execute keeps a
 * preview of the input rows in inputData and the chosen settings in paraMap, then writes the
 * changed dataset back to the "exa" output port. generateNodeInsight reads that output and joins
 * its preview with the stored input preview and settings, so it depends on execute having run
 * first on the same instance.
 */
package com.valdarex.tempo.mine.cloud.dp.randomnumbergeneration.behavior

import java.util

import com.valdarex.tempo.mine.base.utils.MineBaseUtil
import com.valdarex.tempo.mine.cloud.process.row.randomnumbergeneration.RandonAndIdInsightData
import com.valdarex.tempo.mine.operator.datameta.{Attribute, MineDataSet}
import com.valdarex.tempo.mine.operator.impl.AutoBehavior
import com.valdarex.tempo.mine.operator.insight.InsightData
import com.valdarex.tempo.mine.operator.{Execution}
import org.apache.spark.ml.tempo.process.column.randomnumbergeneration.RandomNumberGeneration
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Row
import org.apache.spark.sql.types.{LongType, StructField, StructType}
class RandomNumberGenerationBehavior extends AutoBehavior {

  /**
   * Preview of the input frame, taken in execute before the new column is added and read later by
   * generateNodeInsight.
   */
  var inputData = new util.ArrayList[util.ArrayList[String]]()
  var paraMap = new util.HashMap[String,Object]()

  def execute(execution: Execution) : Unit = {
    // Reset on each run so settings from an earlier mode do not linger, e.g. randomType from a
    // random run staying after an id run.
    paraMap = new util.HashMap[String,Object]()

    val mDset: MineDataSet = getPortValue("exa")
    if(mDset != null){
      var df = mDset.getData()
      inputData=MineBaseUtil.convertDfToJavaList(df,10,true)
      val generatContent = getString("generatContent")
      paraMap.put("generatContent",generatContent)
      val columnName = getString("columnName")
      paraMap.put("columnName",columnName)
      // A missing generatContent also selects id generation; any other value selects random
      // numbers.
      if(generatContent == null || "generatid".equals(generatContent)){
        // Append a sequential id, offset by startWith, to every row
        var startWith = getLong("startWith")
        paraMap.put("startWith",startWith.toString)
        var rddDf:RDD[Row] = null
        // zipWithIndex numbers rows from 0 in partition order, so with startWith 100 the rows get
        // 100, 101, 102; the value is appended last to match transformSchema.
        rddDf = df.rdd.zipWithIndex().map(x => Row.fromSeq(x._1.toSeq :+ (x._2+startWith)))
        df = df.sparkSession.createDataFrame(rddDf,transformSchema(df.schema))
        mDset.getMeta.addAttribute(new Attribute(columnName,columnName,"LONG","regular",1))
      }else{
        val randomType = getString("randomType")
        paraMap.put("randomType",randomType)
        val upperLimit = getDouble("upperLimit")
        paraMap.put("upperLimit",upperLimit.toString)
        val lowerLimit = getDouble("lowerLimit")
        paraMap.put("lowerLimit",lowerLimit.toString)
        val seed = getLong("seed")
        paraMap.put("seed",seed.toString)
        val randomNumberGeneration = new RandomNumberGeneration()
          .setRandomType(randomType)
          .setLowerLimit(lowerLimit)
          .setUpperLimit(upperLimit)
          .setColumnName(columnName)
          .setSeed(seed)

        df = randomNumberGeneration.getRandomNumber(df)
        var colType = "INT"
        // "double" and "gaussian" are recorded as DOUBLE; "int" and any unknown type fall back to
        // INT.
        randomType match {
          case "int" => colType = "INT"
          case "double" => colType = "DOUBLE"
          case "gaussian" => colType = "DOUBLE"
          case _ => colType = "INT"
        }
        mDset.getMeta.addAttribute(new Attribute(columnName,columnName,colType,"regular",1))
      }

      mDset.setData(df)
    }
    // Also runs when there is no input dataset, so whatever the port held is passed on unchanged.
    setOutPortValue("exa",mDset)
  }

  override def  generateNodeInsight(execution: Execution):InsightData = {
    val mDset: MineDataSet = getOutPortValue("exa")
    val df = mDset.getData()
    val tabledata=MineBaseUtil.convertDfToJavaList(df,10,true)
    val insightdata = new RandonAndIdInsightData("node_default")
    insightdata.createFactorTable(tabledata)
    insightdata.createInputFactorTable(inputData)
    insightdata.setParaMap(paraMap)
    insightdata

  }

  def transformSchema(schema: StructType): StructType = {
    // Append the generated id column as a non-nullable long field
    val inputFields = schema.fields :+
      new StructField(getString("columnName"), LongType, false)
    new StructType(inputFields)
  }

}
