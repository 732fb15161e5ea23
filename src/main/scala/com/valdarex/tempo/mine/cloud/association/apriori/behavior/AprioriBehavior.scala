/*
 * Runs an Apriori association-rule operator inside the mining workflow. execute reads the "exa"
 * input dataset and its parameters, fits a one-stage Spark Pipeline holding the Apriori estimator,
 * and publishes three kinds of output: the fitted model, a rules dataset on "out", and, when
 * requested, frequent itemsets on "out2". getConfidenceDataset and getFreqItemDataset supply the
 * schemas for those two output ports. execute also fills the three mutable fields, and
 * generateModelInsight reads them later for model ports, so execute must run first. getDatasetMeta
 * builds the table and statistics summary for an output dataset.
 */
package com.valdarex.tempo.mine.cloud.association.apriori.behavior

import java.util

import com.valdarex.tempo.mine.base.utils.MineBaseUtil
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{Attribute, Meta, MineDataSet, Model}
import com.valdarex.tempo.mine.operator.impl.AutoBehavior
import com.valdarex.tempo.mine.operator.insight.{AssociationInsightData, DatasetInsightData}
import org.apache.spark.ml.Pipeline
import org.apache.spark.ml.tempo.algorithm.association.apriori.Apriori
import org.apache.spark.sql.{DataFrame, Dataset, Row}

import scala.collection.JavaConversions._
import scala.collection.mutable.ArrayBuffer
import com.valdarex.tempo.exception.MineException

class AprioriBehavior  extends AutoBehavior{
  /**
   * Every row of the model's web frame as string lists; stays empty until execute succeeds.
   */
  var webNodeData = new util.ArrayList[util.ArrayList[String]]()
  /**
   * At most the first 100 rule rows, for the result table.
   */
  var tableData = new util.ArrayList[util.ArrayList[String]]()
  /**
   * Rule row count, truncated to Int.
   */
  var confidenceDataLength =0

  /**
    * 模型算法执行方法，用于计算生成模型
    *
    * @param execution
    */
  def execute(execution: Execution): Unit = {

    val mDset = this.getInPortValue("exa").asInstanceOf[MineDataSet]
    val df = mDset.getData.asInstanceOf[Dataset[Row]]
    val posValue = getString("posValue")
    val minConf = getDouble("minConf")
    val minSup = getDouble("minSup")
    val includeItems = ""
    val maxItemNum = getInt("maxItemNum")
    val maxIterNum = getInt("maxIterNum")
    val isCustomizedparam = getBoolean("isCustomizedparam")
    var preItemFields: Array[String] = null
    var floItemFields: Array[String] = null
    // Training runs only when the posValue parameter is null; any other value falls to the else
    // branch and throws.
    if(getString("posValue") == null){
    // Each map entry's value list holds the field name at index 0. When not customized, both field
    // arrays stay null and are passed to the estimator as null.
    if (isCustomizedparam) {
      val preItems = getMapList("preItems")
      preItemFields = preItems.map(f => f._2.get(0)).toArray
      val floItems = getMapList("floItems")
      floItemFields = floItems.map(f => f._2.get(0)).toArray
    }
    //获取参数
    val features = extactParam(mDset)
    val apriori = new Apriori("Apriori")
      .setFeatureCols(features)
      .setPreItemFields(preItemFields)
      .setFloItemFields(floItemFields)
      .setIsCustomizedparam(isCustomizedparam)
      .setMinConfidence(minConf)
      .setMinSupport(minSup)
      .setItemMax(maxItemNum)
      .setMaxIterationNum(maxIterNum)
      .setMinLift(getDouble("minLift"))
      .setSortCol(getString("ruleSortBy"))
      .setPreItemRule(getString("frontInner"))
      .setFloItemRule(getString("backInner"))
      .setItemRule(getString("frontAndBack"))
      // With a single stage, stages.head of the fitted pipeline is the AprioriModel.
      val pipeline = new Pipeline().setStages(Array(apriori))
    val pipelineModel = pipeline.fit(df)
    val aprioriModel = pipelineModel.stages.head.asInstanceOf[org.apache.spark.ml.tempo.algorithm.association.apriori.AprioriModel]
    var freqItemDf :Dataset[Row]=null
    if(getBoolean("isfrequentSets")){
     // Frequent itemsets come from the estimator instance, not the fitted model, using the input
     // frame's Spark session.
     freqItemDf = apriori.getitem(df.sparkSession)

    }
    // 设置输出端口值
    this.setModelPortValue(new Model(this.getNode.getNodeConfigId,this.getNode.getId,pipelineModel))
    mDset.setData(mDset.getData)
    val modelDf = aprioriModel.modelDf.toDF()
       modelDf.show()
    val webDf = aprioriModel.webDf.toDF()
    confidenceDataLength = modelDf.count.toInt

    this.setOutPortValue("exa", mDset)
    val cDset = getConfidenceDataset()
    cDset.setData(modelDf)
    this.setOutPortValue("out", cDset)
    if(getBoolean("isfrequentSets")){
      val fDset = getFreqItemDataset()
      fDset.setData(freqItemDf)
      this.setOutPortValue("out2", fDset)
    }

   // 获取数据展示表数据
    tableData =MineBaseUtil.convertDfToJavaList(modelDf,Math.min(100,modelDf.count.toInt),false)
    // All web rows are converted, with no cap.
    webNodeData = MineBaseUtil.convertDfToJavaList(webDf,webDf.count.toInt,false)
    }
    else{
      // The message is empty; only the error code identifies the failure.
      val e = new MineException("")
      e.setCode("ALG-E183")
      throw e
    }

  }

  /**
    * 数据算法元数据获取方法
    *
    * @param dataset
    * @param port
    * @param mineDataSet
    * @return
    */
  override def getDatasetMeta(dataset: DataFrame, port: String, mineDataSet: MineDataSet): DatasetInsightData = {
    val di = new DatasetInsightData(port)
    var df = dataset
    // Frequent itemsets are ordered by support, highest first, before the 100-row sample is taken.
    // Column and row counts use the unsorted frame, which holds the same rows.
    if(port.equals("out2")){
    df = df.orderBy(df("support").desc)
    }
    di.setType(this.getNode.getNodeType)
    di.setNodeConfigId(this.getNode.getNodeConfigId)
    di.setResultTableData(getResuleTable(df, 100))
    di.setResultStatisticData(getResultStaticData(df))
    di.setResultStatisticDataNom(getResultStaticDataNom(df, mineDataSet))
    di.setColumnNum(dataset.columns.size)
    di.setRowNum(dataset.count)
    di
  }

  /**
    * confidence端口元数据获取方法
    *
    * @return
    */
  def getConfidenceDataset(): MineDataSet = {
    val cDset = new MineDataSet()
    val attributes = new util.HashMap[String, Attribute]()
    // The last argument is the column position, 0 to 5 in this schema.
    attributes.put("preItems", new Attribute("preItems", "preItems", "STRING", "regular", 0))
    attributes.put("floItems", new Attribute("floItems", "floItems", "STRING", "regular", 1))
    attributes.put("confidence", new Attribute("confidence", "confidence", "DOUBLE", "regular", 2))
    attributes.put("support", new Attribute("support", "support", "DOUBLE", "regular", 3))
    attributes.put("lift", new Attribute("lift", "lift", "DOUBLE", "regular", 4))
    attributes.put("leverage", new Attribute("leverage", "leverage", "DOUBLE", "regular", 5))
    val meta = new Meta()
    meta.setAttributes(attributes)
    cDset.setMeta(meta)
    cDset
  }

  /**
    * 频繁项集端口元数据获取方法
    *
    * @return
    */
  def getFreqItemDataset(): MineDataSet = {
    val cDset = new MineDataSet()
    val attributes = new util.HashMap[String, Attribute]()
    // Positions 0 to 2: item, flag, support.
    attributes.put("item", new Attribute("item", "item", "STRING", "regular", 0))
    attributes.put("flag", new Attribute("flag", "flag", "STRING", "regular", 1))
    attributes.put("support", new Attribute("support", "support", "DOUBLE", "regular", 2))

    val meta = new Meta()
    meta.setAttributes(attributes)
    cDset.setMeta(meta)
    cDset
  }

  /**
    * 参数提取方法
     */
  def extactParam(mDset: MineDataSet): Array[String] = {
    val metas = mDset.getMeta.getAttributes
    // Both thresholds must lie in (0,1]: 0 is rejected and 1 is accepted.
    require(getDouble("minSup") <= 1 && getDouble("minSup") > 0, "最小支持度范围必须(0,1]")
    require(getDouble("minConf") <= 1 && getDouble("minConf") > 0, "最小置信度范围必须(0,1]")
    require(getInt("maxItemNum") >= 1, "最大项数必须大于或等于1")
    val features = ArrayBuffer[String]()
    // Features are the attribute names whose role is "prediction", in the map's iteration order.
    // map is used only for its side effect on the buffer.
    metas.map(f => {
      val role = f._2.getRole()
      if (role == "prediction")
        features += f._1
    })
    features.toArray
  }
  /**
    * 模型可解释性数据生成
    *
    * @param execution
    * @param port
    * @return
    */
  override def generateModelInsight(execution: Execution, port: String): AssociationInsightData = {
    val aprioriInsightData = new AssociationInsightData(port)
     val portType = getOutPortObjByCode(port).getType
    // Ports of any other type get an insight object with none of the Apriori data set.
    if (portType == "model") {
      aprioriInsightData.setTableData(tableData)
      aprioriInsightData.setWebNodeData(webNodeData)
      aprioriInsightData.setConfidenceDataLength(confidenceDataLength)
    }
    aprioriInsightData
  }
}
