/*
 * Trains a neural-network classifier on the dataset from input port "exa", then publishes the
 * fitted model and the transformed data. doExecute reads the dataset and parameters, calls the
 * classifier operator, and copies parts of its result tuple into Java collections held in fields.
 * generateModelInsight later reads those fields, so its insight is filled only after doExecute has
 * run.
 */
package com.valdarex.tempo.mine.cloud.classification.neuralnetwork.behavior

import java.util

import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.cloud.classification.behavior.ClassificationBehavior
import com.valdarex.tempo.mine.cloud.classification.neuralnetwork.NeuralnetWorkClaInsightData
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{MineDataSet, Model}
import com.valdarex.tempo.mine.operator.insight.InsightData
import org.apache.spark.ml.tempo.algorithm.classification.neuralnetwork.NeuralNetworkClassifierOperator
import org.apache.spark.sql.DataFrame
import scala.collection.JavaConversions._
import scala.collection.mutable
class NeuralNetworkBehavior extends ClassificationBehavior{

  /**
    * 设置参数
    */
  var layArr = new util.ArrayList[Integer]()
  /**
   * Java collections, so they can be handed straight to the insight setters; doExecute fills them
   * from the operator result.
   */
  var inputLabelArr = new util.ArrayList[String]()
  var outputLabelArr = new util.ArrayList[String]()
  var weightMapJ = new util.HashMap[String, util.ArrayList[util.ArrayList[Double]]]()
  var thetaMapJ= new util.HashMap[String, util.ArrayList[Double]]()
  var var2Importance = mutable.Map[String, Double]()
  var isShowVarImportance = false

  /**
   * Reads the dataset and parameters, trains through the operator, then sets the model port and
   * writes the operator's output frame back into the same MineDataSet.
   */
  def doExecute(execution: Execution): Unit = {
    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
    val id = getNode().getId()
    val df = mDset.getData.asInstanceOf[DataFrame]
    val label:String = getLabel(mDset)
    val featuresTemp = getFeature(mDset)
    val features = mutable.ArrayBuffer[String]()
    // Keeps only the declared features that are actual DataFrame columns, in their declared order;
    // for example, features a, b, c over columns a, c give a, c.
    featuresTemp.map(x => {
      if(df.columns.contains(x)){
        features.append(x)
      }
    })

    // A missing label aborts the run with MineException code ALG-E112 before any training
    // parameter is read.
    if(label == null) {
      val e = new MineException; e.setCode("ALG-E112"); throw e
    }
    val standardization = getString("standard_scaler")
    val normalMinValue = getDouble("normalMinValue")
    val normalMaxValue = getDouble("normalMaxValue")

    val layer1Set:String = getString("layer1Set")
    val layer1:Int = getInt("layer1")
    val layer2:Int = getInt("layer2")
    val maxIter:Int = getInt("maxIter")
     val tol:Double = getDouble("tolerance")
     // miniBatch 12 and stepSize 0.1 are used unless the parameter string is present.
     var miniBatch:Int = 12
     var stepSize:Double = 0.1
      if(getString("miniBatch")!=null){
        miniBatch = getInt("miniBatch")
      }
      if(getString("stepSize")!=null){
         stepSize = getDouble("stepSize")
      }
    val isGetImportance = getBoolean("getImportance")
    isShowVarImportance = getBoolean("isShowVarImportance")

    val modelPip = new NeuralNetworkClassifierOperator().neuralNetworkClassifierOperator(features.toArray, label,
       df, standardization, normalMinValue, normalMaxValue, maxIter, layer1Set,layer1,layer2,tol,
      miniBatch,stepSize,isShowVarImportance
    )
    // Result tuple: _1 model, _2 output frame, _3 layer sizes, _5 output labels, _6 weights, _7
    // thetas, _8 input labels, _9 variable importance.
    var2Importance = modelPip._9

    modelPip._3.foreach(x=>layArr.add(x))
    modelPip._5.toArray.foreach(x=>outputLabelArr.add(x))
    val weightMap = modelPip._6
    // Each weight entry's nested arrays become a list of lists under the key's toString.
    weightMap.map(f=>{
      val Arrlist = new util.ArrayList[util.ArrayList[Double]]()
      val f_2 = f._2
      f_2.foreach(Array => {
        val ArrlistInner = new util.ArrayList[Double]()
        Array.foreach(y=>ArrlistInner.add(y))
      Arrlist.add(ArrlistInner)
      })
      weightMapJ.put(f._1.toString,Arrlist)
    })
    val thetaMap = modelPip._7
    thetaMap.map(f=>{
      val Arrlist = new util.ArrayList[Double]()
      val f_2 = f._2
      f_2.foreach(x=>{
      Arrlist.add(x)
      })
      thetaMapJ.put(f._1.toString,Arrlist)
    })

    modelPip._8.foreach(x=>inputLabelArr.add(x))

    val nodeTypeId = getNode.getNodeConfigId()
    setModelPortValue(new Model(nodeTypeId, id, modelPip._1))
    mDset.setData(modelPip._2)
    setOutPortValueBySCode("exa", mDset)

  }

  //结果展示数据
  override def generateModelInsight(execution: Execution, port: String): InsightData = {
    val insightdata = new NeuralnetWorkClaInsightData(port);
    // Only a port of type "model" gets network details; any other port returns the insight object
    // without them.
    if (getOutPortObjByCode(port).getType == "model") {
      insightdata.setLay(layArr)
      insightdata.setInputLabelArr(inputLabelArr)
      insightdata.setOutputLabelArr(outputLabelArr)
      insightdata.setWeightMap(weightMapJ)
      insightdata.setThetaMap(thetaMapJ)
      // Variable importance is attached only when the isShowVarImportance flag was set during
      // doExecute.
      if(isShowVarImportance) insightdata.setVar2Importance(var2Importance)
    }
    return insightdata;
  }
}
