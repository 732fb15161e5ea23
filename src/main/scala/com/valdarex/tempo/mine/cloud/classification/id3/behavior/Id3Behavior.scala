/*
 * Trains an ID3 classification model inside a mining node and keeps what it produces for later
 * insight display. doExecute reads the data set on the "exa" port, keeps only the feature names
 * that are real columns, and hands features, label and tuning settings to Id3ClassifierOperator.
 * The model goes to the model port and the returned frame goes to the "exa" output port.
 * generateModelInsight reads the tree text and importance map that doExecute saved, so it shows
 * real results only after doExecute has run.
 */
package com.valdarex.tempo.mine.cloud.classification.id3.behavior

import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.cloud.classification.behavior.ClassificationBehavior
import com.valdarex.tempo.mine.cloud.classification.id3.Id3InsightData
import com.valdarex.tempo.mine.operator.datameta.{MineDataSet, Model}
import com.valdarex.tempo.mine.operator.insight.InsightData
import com.valdarex.tempo.mine.operator.Execution
import org.apache.spark.ml.tempo.algorithm.classification.id3.Id3ClassifierOperator
import org.apache.spark.sql.{DataFrame, Dataset}

import scala.collection.JavaConversions.asScalaBuffer
import scala.collection.JavaConversions.{mutableMapAsJavaMap}
import scala.collection.mutable.ArrayBuffer
import scala.util.Random

class Id3Behavior extends ClassificationBehavior {

  /**
   * Set by doExecute and read by generateModelInsight; it keeps its initial value until a run
   * completes.
   */
  var treeString = ""
  var var2Importance : scala.collection.mutable.Map[String,Double]= scala.collection.mutable.Map[String,Double]()
  var isShowVarImportance = false

  def doExecute(execution: Execution): Unit = {
    val mDset: MineDataSet = this.getInPortValue("exa").asInstanceOf[MineDataSet]
    val id: String = this.getNode.getId
    val df = mDset.getData.asInstanceOf[Dataset[_]]
    val label = this.getLabel(mDset)
    val featuresTemp = this.getFeature(mDset);
    var features = ArrayBuffer[String]()
    // keep only the features that exist as columns in the data
    featuresTemp.map(x=>{if(df.columns.contains(x)) features.append(x)})
    // A missing label stops the run with MineException code ALG-E112.
    if (label == null) {
      val e: MineException = new MineException
      e.setCode("ALG-E112")
      throw e
    }

    val maxBins:Int =this.getInt("maxBins")
    val maxDepth: Int =this.getInt("maxDepth")
    val minInstancesPerNode:Int =this.getInt("minInstancesPerNode")

    isShowVarImportance = this.getBoolean("isShowVarImportance")

    // Without useSeed each run draws a fresh random seed, so repeated runs on the same data can
    // produce different trees.
    val seed:Long = if (this.getBoolean("useSeed")) this.getLong("seed") else (new Random).nextLong()

    // The returned tuple holds the model object, the operator's output frame, the tree text and
    // the importance map keyed by feature name.
    val modelPip:Tuple4[Any,DataFrame,String,scala.collection.mutable.Map[String,Double]]=new Id3ClassifierOperator().Id3ClassifierOperator(features.toArray,
      label,df,maxBins,maxDepth,minInstancesPerNode,seed,isShowVarImportance)
    treeString = modelPip._3
    var2Importance = modelPip._4
    val nodeTypeId: String = this.getNode.getNodeConfigId
    val model : Model = new Model(nodeTypeId, id, modelPip._1)
    // The incoming data set object is reused: its data is replaced by the operator's frame before
    // it is sent on.
    mDset.setData(modelPip._2)
    this.setModelPortValue(model)
    this.setOutPortValue("exa", mDset)

  }

  override def generateModelInsight(execution: Execution, port: String): InsightData = {
    val insightdata = new Id3InsightData(port)
    val portType = this.getOutPortObjByCode(port).getType
    // For any other port type the returned insight carries no tree or importance data.
    if (portType == "model") {
      insightdata.setTreeString(treeString)
      // Importance is attached only when the flag read during the last doExecute was true.
      if(isShowVarImportance)
        insightdata.setVar2Importance(mutableMapAsJavaMap(var2Importance))
    }

    return insightdata
  }
}
