/*
 * Runs FP-Growth association-rule mining as a workflow node. execute takes the input dataset's
 * "prediction"-role columns as items and drops rows with nulls in them. It then fits a one-stage
 * Spark Pipeline around MeritFPGrowth and sets the model, the passed-through input, a rules
 * dataset and, when asked, a frequent-itemset dataset on the output ports. execute also stores the
 * web-plot rows, a rules preview and the rule count in mutable fields, which generateModelInsight
 * reads later, so insights reflect a run only after execute has completed on the same instance.
 */
package com.valdarex.tempo.mine.cloud.association.fpgrowth.behavior

import java.util

import com.valdarex.tempo.com.valdarex.tempo.mine.cloud.association.fpgrowth.FPGrowthInsightData
import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.base.utils.MineBaseUtil
import com.valdarex.tempo.mine.operator.datameta.{Attribute, Meta, MineDataSet, Model}
import com.valdarex.tempo.mine.operator.impl.AutoBehavior
import com.valdarex.tempo.mine.operator.insight.DatasetInsightData
import com.valdarex.tempo.mine.operator.Execution
import org.apache.spark.ml.Pipeline
import org.apache.spark.ml.tempo.algorithm.association.fpgrowth.{MeritFPGrowth, MeritFPGrowthModel}
import org.apache.spark.sql.DataFrame

import scala.collection.JavaConversions._
import scala.collection.mutable.ArrayBuffer

/**
  * FPGrowth
  * 关联规则算法
  */

class FPGrowthBehavior extends AutoBehavior{
  /**
   * Web-plot rows from the fitted model; empty until execute fills them.
   */
  var webNodeData: util.ArrayList[util.ArrayList[String]] = new util.ArrayList[util.ArrayList[String]]()
  var chartTableData: util.ArrayList[util.ArrayList[String]]=new util.ArrayList[util.ArrayList[String]]()
  /**
   * Rule count for the insight; it stays 100 until execute replaces it with the full row count of
   * the rules table, while chartTableData is built with a fixed 100 argument, so 250 rules give a
   * length of 250.
   */
  var confidenceDataLength:Int=100

  def execute(execution: Execution): Unit = {
     // Mining runs only when "posValue" is unset; otherwise a MineException with code ALG-E183 is
     // thrown.
     if(getString("posValue")==null){
       val mDset=this.getInPortValue("exa").asInstanceOf[MineDataSet]
       var df=mDset.getData().asInstanceOf[DataFrame]
       // extactParam also checks minSupport, minConfidence and itemMax, so bad parameters fail
       // before any data is touched.
       val features=extactParam(mDset)
       // Drops every row that has a null or NaN in any item column.
       df=df.na.drop(features)
       val isCustomizedparam =this.getBoolean("isCustomizedparam")
       var preItemFields:Array[String]= null
       var floItemFields:Array[String]= null
       // Without customised parameters both field arrays stay null and are passed to the estimator
       // that way.
       if(isCustomizedparam){
         val preItems: util.Map[String, util.List[String]] =this.getMapList("preItems")
         // Each map entry contributes only the first element of its list, so every list must be
         // non-empty.
         preItemFields=preItems.map(f=>f._2.get(0)).toArray
         val floItems: util.Map[String, util.List[String]] =this.getMapList("floItems")
         floItemFields=floItems.map(f=>f._2.get(0)).toArray
       }

       val fp=new MeritFPGrowth("fpGrowth")
         .setFeatureCols(features)
         .setPreItemFields(preItemFields)
         .setFloItemFields(floItemFields)
         .setIsCustomizedparam(isCustomizedparam)
         .setMinSupport(this.getDouble("minSupport"))
         .setMinConfidence(this.getDouble("minConfidence"))
         .setNumPartitions(2)
         .setItemMax(this.getInt("itemMax"))
         .setIfWebPlot(true)
         .setMinLift(this.getDouble("minLift"))
         .setSortCol(this.getString("ruleSortBy"))
         .setPreItemRule(this.getString("frontInner"))
         .setFloItemRule(this.getString("backInner"))
         .setItemRule(this.getString("frontAndBack"))

       val pipeline=new Pipeline().setStages(Array(fp))
       val pipelineModel =pipeline.fit(df)
       // The pipeline has a single stage, so its head is the fitted model whose webDf and modelDf
       // hold the results.
       val fpModel =pipelineModel.stages.head.asInstanceOf[MeritFPGrowthModel]
       var  freqItemDf:DataFrame=null
        // Frequent itemsets come from the estimator fp rather than the fitted model; without the
        // flag freqItemDf stays null and out2 is never set.
        if(this.getBoolean("isfrequentSets")){
          freqItemDf =fp.getitem(df.sparkSession)
        }

       this.setModelPortValue(new Model(this.getNode.getNodeConfigId,this.getNode.getId,pipelineModel))
       this.setOutPortValue("exa",mDset)
       val webDf=fpModel.webDf.toDF()
       val tableDf=fpModel.modelDf.toDF()
       // Passing the full count converts every web-plot row.
       webNodeData=MineBaseUtil.convertDfToJavaList(webDf,webDf.count().toInt,true)
       confidenceDataLength=tableDf.count().toInt
       chartTableData=MineBaseUtil.convertDfToJavaList(tableDf,100,true)
       // The rules DataFrame is paired with the six-column meta built by getConfidenceDataset.
       var cDset=getConfidenceDataset
       cDset.setData(tableDf)
       tableDf.show()
       this.setOutPortValue("out",cDset)
       if(this.getBoolean("isfrequentSets")) {
         val fDset = getFreqItemDataset
         fDset.setData(freqItemDf)
         this.setOutPortValue("out2",fDset)
       }
     }
    else{
          val e = new MineException("")
          e.setCode("ALG-E183")
          throw e
        }

  }

  /**
   * Builds an empty dataset whose meta lists the rule columns; the last Attribute argument gives
   * column positions 0 to 5.
   */
  def getConfidenceDataset():MineDataSet={
    val cDset = new MineDataSet

    val attributes = new util.HashMap[String, Attribute]
    attributes.put("preItems",new Attribute("preItems", "preItems", "STRING", "regular", 0))
    attributes.put("floItems",new Attribute("floItems", "floItems", "STRING", "regular", 1))
    attributes.put("confidence",new Attribute("confidence", "confidence", "DOUBLE", "regular", 2))
    attributes.put("support",new Attribute("support", "support", "DOUBLE", "regular", 3))
    attributes.put("lift",new Attribute("lift", "lift", "DOUBLE", "regular", 4))
    attributes.put("leverage",new Attribute("leverage", "leverage", "DOUBLE", "regular", 5))

    val meta = new Meta
    meta.setAttributes(attributes)
    cDset.setMeta(meta)
    cDset
  }

  /**
   * Builds the frequent-itemset meta: item, flag and support at positions 0 to 2.
   */
  def getFreqItemDataset():MineDataSet={
    val cDset = new MineDataSet

    val attributes = new util.HashMap[String, Attribute]
    attributes.put("item",new Attribute("item", "item", "STRING", "regular", 0))
    attributes.put("flag",new Attribute("flag", "flag", "STRING", "regular", 1))
    attributes.put("support",new Attribute("support", "support", "DOUBLE", "regular", 2))

    val meta = new Meta
    meta.setAttributes(attributes)
    cDset.setMeta(meta)
    cDset
  }

  /**
   * For out2, rows are sorted by support, highest first, before the 100-row preview is taken; the
   * column and row counts use the unsorted dataset, which gives the same numbers.
   */
  override def getDatasetMeta(dataset: DataFrame, port: String,mineDataSet: MineDataSet): DatasetInsightData = {
    var di = new DatasetInsightData(port)
    var df=dataset

    if(port.equals("out2")){
      df=df.orderBy(df("support").desc)
    }

    di.setType(this.getNode().getNodeType)
    di.setNodeConfigId(this.getNode().getNodeConfigId)
    di.setResultTableData(getResuleTable(df,100))
    di.setResultStatisticData(getResultStaticData(df))
    di.setResultStatisticDataNom(getResultStaticDataNom(df,mineDataSet))
    di.setColumnNum(dataset.columns.length)
    di.setRowNum(dataset.count())
    di
  }
  /**
   * Returns the names of attributes whose role is "prediction"; with none, the result is an empty
   * array.
   */
  def extactParam(mDset:MineDataSet):Array[String]={
    // 取得mset的元字段信息
    val metas=mDset.getMeta.getAttributes
    // Both thresholds must lie in (0,1], so 0.5 passes while 0 and 1.2 fail with an
    // IllegalArgumentException.
    require(this.getDouble("minSupport") <= 1 && this.getDouble("minSupport") > 0, "最小支持度范围必须(0,1]")
    require(this.getDouble("minConfidence") <= 1 && this.getDouble("minConfidence") > 0, "最小置信度范围必须(0,1]")
    require(this.getInt("itemMax")>= 1, "最大项数必须大于或等于1")
    val features=ArrayBuffer[String]()
    metas.map(f=> if(f._2.getRole == "prediction"){
      features+=f._1
    })
    features.toArray
  }

  /**
   * Web data, table data and rule count are filled only for ports of type "model"; any other port
   * gets an empty insight object.
   */
  override def generateModelInsight(execution: Execution, port: String): FPGrowthInsightData = {
    var fPGrowthInsightData = new FPGrowthInsightData(port)
    val portType = getOutPortObjByCode(port).getType
    if (portType == "model") {
      fPGrowthInsightData.setWebNodeData(webNodeData)
      fPGrowthInsightData.setChartTableData(chartTableData)
      fPGrowthInsightData.setConfidenceDataLength(confidenceDataLength)
    }
    fPGrowthInsightData
  }

}
