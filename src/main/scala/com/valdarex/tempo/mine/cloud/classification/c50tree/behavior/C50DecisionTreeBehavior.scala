/*
 * Trains a C5.0 classification tree on the dataset from the "exa" input port. It publishes the
 * fitted model on the model port and sends the predicted data back out on "exa". The tree text and
 * importance map are kept in fields for the insight method, so insight output is only filled after
 * doExecute has run. The helpers build a MineDataSet whose meta extends a copy of an existing
 * meta.
 */
package com.valdarex.tempo.mine.cloud.classification.c50tree.behavior

import java.util

import com.valdarex.tempo.com.valdarex.tempo.mine.cloud.dp.sort.C50TreeClassificationInsightData
import com.valdarex.tempo.mine.cloud.classification.behavior.ClassificationBehavior
import com.valdarex.tempo.mine.operator._
import com.valdarex.tempo.mine.operator.datameta.{Attribute, Meta, MineDataSet, Model}
import com.valdarex.tempo.mine.operator.insight.InsightData
import org.apache.spark.ml.tempo.algorithm.classification.c50tree.C50ClassificationOperator
import org.apache.spark.sql.{DataFrame, Dataset, Row}

import scala.collection.{JavaConversions, mutable}
import scala.collection.mutable.ArrayBuffer

/**
  * C5.0决策树
  */
class C50DecisionTreeBehavior extends ClassificationBehavior {

  /**
   * Set by doExecute and read by generateModelInsight; it stays empty until a run has happened.
   */
  var treeString = ""
  var isShowVarImportance: Boolean = false
  var var2Importance = mutable.Map[String, Double]()

  def doExecute(execution: Execution): Unit = {
    // 从上下文中获取输入端口传过来的数据集
    val mDset = this.getInPortValue("exa").asInstanceOf[MineDataSet]
    val id = this.getNode().getId

    val df = mDset.getData.asInstanceOf[Dataset[Row]]
    val featuresTemp = getFeature(mDset)
    val label = getLabel(mDset)
    var features = ArrayBuffer[String]()
    // 只保留数据集中存在的特征列
    JavaConversions.asScalaBuffer(featuresTemp).map(x =>{
      if(df.columns.contains(x))
        features.append(x)
    })

    // 参数获取
    val pruningDegree = getDouble("pruningDegree")
    val minInstancesPerNode = getInt("minInstancesPerNode")
    isShowVarImportance = getBoolean("isShowVarImportance")
    val isOutPutProb = getBoolean("isOutPutProb")
    // 调用算法包进行计算
    val modelPip = C50ClassificationOperator.C50DecisionTreeClassifierOperator(features.toArray, label, df, pruningDegree,
      minInstancesPerNode, isShowVarImportance,isOutPutProb)

    // Tuple slots as used here: 1 is the model, 2 the prediction DataFrame, 3 the tree text, 4 the
    // importance map.
    treeString = modelPip._3.asInstanceOf[String]
    var2Importance = modelPip._4.asInstanceOf[mutable.Map[String, Double]]

    // 设置模型输出桩
    val nodeTypeId = getNode().getNodeConfigId
    this.setModelPortValue(new Model(nodeTypeId, id, modelPip._1))
    // 预测集输出
    mDset.setData(modelPip._2)
    this.setOutPortValue("exa", mDset)
  }

  /**
    * 生成算子的洞察数据
    *
    * @param port 输出桩唯一标示
    * @return databean 返回给上层的图模型
    */
  override def generateModelInsight(execution: Execution, port: String): InsightData = {
    // 拿到下节点传过来的算子输出桩实体
    val insightdata = new C50TreeClassificationInsightData(port)
    val portType = this.getOutPortObjByCode(port).getType
    if ("model".equals(portType)) {
      insightdata.setTreeString(treeString)
      // Depends on the flag as read during the most recent doExecute.
      if (isShowVarImportance) {
        insightdata.setVar2Importance(JavaConversions.mutableMapAsJavaMap(var2Importance))
      }
    }

    insightdata
  }

  // 函数：生成MineDataSet类数据
  def generateDS(df: DataFrame, oriMeta: Meta): MineDataSet = {
    val meta = getDSMeta(df, oriMeta)
    val dataSet = new MineDataSet
    dataSet.setMeta(meta)
    dataSet.setData(df)
    dataSet
  }

  // 函数：求表格的元数据
  def getDSMeta(df: DataFrame, oriMeta: Meta): Meta = {
    val meta: Meta = cloneMeta(oriMeta)
    val keys = meta.getAttributes.keySet()
    // New columns are numbered after the existing attributes: with 3 attributes, two new columns
    // get indexes 4 and 5.
    var index = oriMeta.getAttributes.size() + 1
    df.schema.fields.foreach {
      field => {
        val name = field.name
        // Names already in the copied meta keep their attribute; unseen columns are added with
        // their Spark catalog type in upper case, e.g. INT.
        if (!keys.contains(name)) {
          val label = name
          val attType = field.dataType.catalogString.toUpperCase
          val role = "regular"
          val attribute = new Attribute(name, label, attType, role, index)
          index = index + 1
          meta.addAttribute(attribute)
        }
      }
    }
    meta
  }

  // 函数：复制元数据
  def cloneMeta(oriMeta: Meta): Meta = {
    val meta = new Meta()
    val attributes: util.Map[String, Attribute] = oriMeta.getAttributes

    // Re-adds each source attribute to a fresh Meta, which getDSMeta then extends.
    JavaConversions.mapAsScalaMap(attributes).foreach { entry =>
      val value: Attribute = entry._2
      meta.addAttribute(value)
    }
    meta
  }
}
