/*
 * Builds vector-space-model text features on Spark: execute reads the "exa" dataset, fits a
 * one-stage Pipeline around Vsm, transforms the data into a vector column and pulls the
 * feature/weight table out of the fitted VsmModel. The pipeline model goes to the model port, and
 * the same dataset object, with its data replaced and its meta extended, goes back out on "exa".
 * The insight methods read state that execute leaves in the fields, so execute must run first.
 */
package com.valdarex.tempo.mine.cloud.textmining.vsm.behavior

import com.valdarex.tempo.com.valdarex.tempo.mine.cloud.textmining.vsm.VsmInsightData
import com.valdarex.tempo.mine.base.utils.MineBaseUtil
import com.valdarex.tempo.mine.cloud.textmining.TextMiningBehavior
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{Attribute, Meta, MineDataSet, Model}
import org.apache.spark.ml.Pipeline
import org.apache.spark.ml.tempo.algorithm.textmining.util.TextUtilDict
import org.apache.spark.ml.tempo.algorithm.textmining.vsm.{Vsm, VsmModel}
import scala.collection.JavaConversions._

class VsmBehavior extends TextMiningBehavior{

  /**
   * Set only by execute; generateModelInsight reads modelDf.
   */
  var outModel : Model =null
  var resDf : org.apache.spark.sql.DataFrame = null
  var modelDf : org.apache.spark.sql.DataFrame = null

  override def execute(execution: Execution): Unit = {
    //获取输入数据
    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
    val dataDf = mDset.getData.asInstanceOf[org.apache.spark.sql.DataFrame]
    //参数设置
    //输入列
    val wordCol = getTextColumnName("vsmTextColGrid")
    val lbCol = getString("lbCol") //目标列
    val vsmCol = MineBaseUtil.verifyCol("Vsm_Vector",dataDf)
    var vsmClass = new Vsm("Vsm")
      .setWordSegCol(wordCol)
      .setMethod(getString("featureSelect")).setValueType(getString("method"))
      .setLabelCol(lbCol).setTopN(getString("topNValue").toInt)
      .setLowTF(getString("lowTF").toInt).setUpTF(getString("upTF").toInt)
      .setVectorCol(vsmCol)

    val pipeline=new Pipeline().setStages(Array(vsmClass))
    val pipelineModel = pipeline.fit(dataDf)
    resDf = pipelineModel.transform(dataDf)

    // The pipeline has exactly one stage, so stage 0 is the fitted Vsm.
    val vsmModel = pipelineModel.stages(0).asInstanceOf[VsmModel]
    //modelDf流给前台
    modelDf = vsmModel.remodel()

    //输出模型
    outModel = new Model(getNode.getNodeConfigId,getNode.getId,pipelineModel)

    val insightData = new VsmInsightData()
    insightData.setProducerNodeTypeId(getNode.getNodeConfigId)
    insightData.setProducerNodeId(getNode.getId)

    // Keeps at most the 100 heaviest features, sorted by weight in descending order.
    insightData.setResultDataset(MineBaseUtil.convertDfToJavaList(modelDf.sort(modelDf(TextUtilDict.VSM_MODEL_WEIGHT).desc), 100, true))
    insightData.setModelLength(modelDf.count().toInt)
    outModel.setInsightData(insightData)

    //输出模型
    setModelPortValue(outModel)

    //获取特征集
    val fea = modelDf.select(TextUtilDict.VSM_MODEL_FEATURE).collect().map(row => row.get(0).toString)
    //元数据更新
    updateMeta(mDset,vsmModel.getVectorCol,fea)
    mDset.setData(resDf)
    //数据流
    setOutPortValue("exa", mDset)

  }

  /**
   * Features get indices in array order and the vector column comes next; for example, fea [a,b,c]
   * gives 0,1,2 and the vector gets 3. With an empty array the vector gets 0.
   */
  def updateMeta(mDset: MineDataSet, colName: String,fea : Array[String]): Unit = {
    val meta : Meta = new Meta()
    var index = -1
    //获取特征
    val addAttri = fea.map(k => {
      index = index + 1
      (k,new Attribute(k,k,"double","prediction",index))})
    // toMap keeps only the last of duplicate names, but index still counted every entry.
    val vecAttri = addAttri.toMap

    meta.setAttributes(mapAsJavaMap(vecAttri))
    val addAttribute = new Attribute(colName,colName,"TEMPO_VECTOR","regular",index+1,meta)
    mDset.getMeta().addAttribute(addAttribute)
  }

  override def generateDatasetInsight(execution: Execution, port: String): VsmInsightData = {
    val mDset = getOutPortValue("exa").asInstanceOf[MineDataSet]
    val df = mDset.getData.asInstanceOf[org.apache.spark.sql.DataFrame]
    val vsm = new VsmInsightData(port)
    // Shows only the first 10 rows of the transformed data.
    vsm.setResultDataset(MineBaseUtil.convertDfToJavaList(df, 10, true))
    vsm
  }

  override def generateModelInsight(execution: Execution,port : String):VsmInsightData = {
    val insightData = new VsmInsightData(port)
    insightData.setResultDataset(MineBaseUtil.convertDfToJavaList(modelDf.sort(modelDf("weight").desc), 100, true))
    insightData.setModelLength(modelDf.count().toInt)
    insightData
  }

}
