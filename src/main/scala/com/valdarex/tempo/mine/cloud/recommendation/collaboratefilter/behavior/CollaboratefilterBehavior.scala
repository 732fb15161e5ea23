/*
 * Runs score-based collaborative filtering on the dataset from port "exa". It uses the id column
 * and the columns with role "prediction" that exist in the data, plus the node's parameters, as
 * input to ScoreBasedCFOperator. The second element of the result replaces the data in the same
 * MineDataSet, which goes back out on "exa". Up to ten result rows are kept in cfDataFrame for
 * generateModelInsight, so execute must run before the insight is built.
 */
package com.valdarex.tempo.mine.cloud.recommendation.collaboratefilter.behavior

import java.util

import com.valdarex.tempo.mine.base.utils.MineBaseUtil
import com.valdarex.tempo.mine.cloud.recommendation.collaboratefilter.CollaboratefilterInsightData
import com.valdarex.tempo.mine.operator.impl.AutoBehavior
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.MineDataSet
import org.apache.spark.ml.tempo.algorithm.recommendation.scorebased.ScoreBasedCFOperator
import org.apache.spark.sql.Dataset

import scala.collection.mutable.ArrayBuffer
import scala.collection.JavaConversions

class CollaboratefilterBehavior extends AutoBehavior {
  /**
   * Preview rows for the model insight; it stays an empty list until execute has run.
   */
  var cfDataFrame: util.ArrayList[util.ArrayList[String]] = new util.ArrayList[util.ArrayList[String]]()

  override def execute(execution: Execution): Unit = {
    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
    val nodeId = getNode.getId
    var df = mDset.getData.asInstanceOf[Dataset[_]]

    val featuresTemp = this.getFeature(mDset)

    //检验特征列是否存在
    var features = new ArrayBuffer[String]
    // Configured features missing from the data are dropped without error, so the later size check
    // counts only real columns.
    featuresTemp._2.foreach(x => if (df.columns.contains(x)) features.append(x))

    var idCol=featuresTemp._1
    //需要配置ID列且至少两个特征列
    if(idCol == null || features.size <= 1){
      throw new Exception("Please configure idCol or features.")
    }

    //获取参数
    val recommendNum = this.getInt("recommend_nums")
    val rank = this.getInt("characteristics_dimension")
    val maxIter = this.getInt("iterations")
    val lambda = this.getDouble("regularization_parameter")
    val RecommendProductsType = this.getBoolean("RecommendProductsType")
    //创建算法流程
    val stageId = getNode.getNodeConfigId
    var modelPip = new ScoreBasedCFOperator()
      .ScoreBasedOperator(features.toArray, idCol, df, recommendNum, rank,
        lambda, maxIter, RecommendProductsType)

    // count() runs a Spark job over the result, so a 4-row result keeps 4 preview rows and a
    // 50-row result keeps 10.
    cfDataFrame = MineBaseUtil.convertDfToJavaList(modelPip._2,
      Math.min(modelPip._2.count().toInt, 10), true)
    // The incoming MineDataSet is modified in place and re-emitted, so its metadata is left as
    // read.
    mDset.setData(modelPip._2)
    setOutPortValue("exa", mDset)
  }

  /**
    * 获取数据源中配置的ID列和特征列
    *
    * @param mDset 数据集
    */
  def getFeature(mDset: MineDataSet): (String, ArrayBuffer[String]) = {
    val attrs = mDset.getMeta.getAttributes
    var idCol: String = null
    var features = ArrayBuffer[String]()
    // If several attributes have role "id", the last one visited wins, and attributes with any
    // other role are ignored.
    JavaConversions.mapAsScalaMap(attrs).foreach(item => {
      if (item._2.getRole.equals("prediction")) {
        features = features :+ item._1
      } else if (item._2.getRole.equals("id")) {
        idCol = item._1
      }
    })
    (idCol, features)
  }


  override def generateModelInsight(execution: Execution, port: String): CollaboratefilterInsightData = {
    val insightdata = new CollaboratefilterInsightData(port)
    val portType = getOutPortObjByCode(port).getType
    // Only a "model" port gets the preview; for other port types, the insight carries just the
    // port code.
    portType match {
      case "model" => {
        insightdata.setCfDataFrame(cfDataFrame)
      }
      case _ =>
    }
    insightdata
  }
}
