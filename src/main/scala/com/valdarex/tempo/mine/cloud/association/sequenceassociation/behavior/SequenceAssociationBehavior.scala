/*
 * Trains a sequential association rule model on the data set arriving at input port "exa" and
 * publishes the results. execute checks the parameters, picks the feature columns, fits the model
 * and emits three outputs: the model, the unchanged input on "exa", and a rule table on "out". It
 * also caches a rule preview and graph data in fields. generateModelInsight later reads those
 * fields, so it reflects the most recent execute call.
 */
package com.valdarex.tempo.mine.cloud.association.sequenceassociation.behavior

import java.util

import com.valdarex.tempo.mine.base.utils.MineBaseUtil
import com.valdarex.tempo.mine.operator.datameta._
import com.valdarex.tempo.mine.operator.impl.AutoBehavior
import com.valdarex.tempo.mine.operator.insight.AssociationInsightData
import com.valdarex.tempo.mine.operator.Execution

import org.apache.spark.ml.{Pipeline, tempo}
import org.apache.spark.sql.{DataFrame}

import scala.collection.mutable.ArrayBuffer
import scala.collection.JavaConversions._

class SequenceAssociationBehavior
  extends AutoBehavior
{
  /**
   * Filled by execute with every row of the model's webDf, then handed to the insight for ports of
   * type "model".
   */
  var webNodeData = new util.ArrayList[util.ArrayList[String]]()
  var tableData = new util.ArrayList[util.ArrayList[String]]()
  /**
   * Total rule count from the last execute; it stays 100 until execute has run.
   */
  var confidenceDataLength=100
  /**
    * 执行算子
    */
  def execute(execution: Execution): Unit =
  {
    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]

    val df = mDset.getData.asInstanceOf[DataFrame]

    // Also validates the parameters: require throws IllegalArgumentException before any training
    // starts.
    val features=extactParam(mDset)
    val assocId=getString("IDTag")

    val sq=new tempo.algorithm.association.gsp.SequenceAssociation("SequenceAssociation")
      .setFeatureCols(features)
      .setMinConfidence(getDouble("minConf"))
      .setMinSupport(getDouble("minSup"))
      .setItemMax(getInt("maxItemNum"))
      .setAssocID(assocId)
      .setAssocDate(getString("dateTag"))
      .setSortCol(getString("ruleSortBy"))
      .fit(df)
    // sq is already a fitted model, and a Pipeline keeps a transformer stage as it is, so stage 0
    // is that same model.
    val pipeline = new Pipeline().setStages(Array(sq))
    val pipelineModel = pipeline.fit(df)
    val sqModel=pipelineModel.stages(0).asInstanceOf[tempo.algorithm.association.gsp.SeqAssocModel]
    setModelPortValue(new Model(getNode().getNodeConfigId, getNode().getId, pipelineModel))
    mDset.setData(mDset.getData.asInstanceOf[DataFrame])
    setOutPortValue("exa", mDset)
    val modelDf= sqModel.modelDf.toDF()
    confidenceDataLength=modelDf.count().toInt
    val webDf=sqModel.webDf.toDF()
    //输出置信度数据集
    val cDset= getConfidenceDataset()
    cDset.setData(modelDf)
    setOutPortValue("out", cDset)
    // Preview is capped: with 250 rules, 100 rows are kept while confidenceDataLength records 250.
    tableData = MineBaseUtil.convertDfToJavaList(modelDf,Math.min(100,modelDf.count().toInt),false)
    webNodeData = MineBaseUtil.convertDfToJavaList(webDf, webDf.count().toInt, false)
  }

  /*特征字段筛选*/
  def extactParam(mDset: MineDataSet): Array[String] =
  {
    val metas = mDset.getMeta().getAttributes
    // Example: minSup 0 is rejected, and 1.0 is accepted.
    require(getDouble("minSup") <= 1.0 && getDouble("minSup") > 0, "最小支持度范围必须(0,1]")
    require(getDouble("minConf") <= 1.0 && getDouble("minConf") > 0, "最小置信度范围必须(0,1]")
    require(getInt("maxItemNum") >= 1, "最大项数必须大于或等于1")

    //筛选特征字段
    val features=ArrayBuffer[String]()
    for (f <- metas) {
      // Only attributes whose role is "prediction" become feature columns, and the rest are
      // ignored.
      if(f._2.getRole== "prediction")
        features+= f._1
    }
    features.toArray
  }

  /*构建置信度数据集*/
  def getConfidenceDataset(): MineDataSet={
    val cDset= new MineDataSet
    val attributes:util.HashMap[String,Attribute] = new util.HashMap[String,Attribute]()
    // The last argument gives each column's position (0 to 3); the rows are attached afterwards by
    // execute.
    attributes.put("preItems",new Attribute("preItems","preItems","STRING","regular",0))
    attributes.put("floItems",new Attribute("floItems","floItems","STRING","regular",1))
    attributes.put("confidence",new Attribute("confidence","confidence","DOUBLE","regular",2))
    attributes.put("support",new Attribute("support","support","DOUBLE","regular",3))
    val meta = new Meta()
    meta.setAttributes(attributes)
    cDset.setMeta(meta)
    cDset
  }

  override def generateModelInsight(execution: Execution,port: String): AssociationInsightData =
  {
    val sequenceInsightData = new AssociationInsightData(port)
    val portType=getOutPortObjByCode(port).getType
    // Any other port type gets an empty insight carrying only the port code.
    if(portType == "model") {
      sequenceInsightData.setTableData(tableData)
      sequenceInsightData.setWebNodeData(webNodeData)
      sequenceInsightData.setConfidenceDataLength(confidenceDataLength)
    }
    sequenceInsightData
  }
}
