/*
 * Trains a back-propagation neural network regression on the dataset from the "exa" input port and
 * keeps the learned network structure for model insight. doExecute takes the features and label,
 * validates the data, reads the node settings through parserParam and calls the regression
 * operator. It copies the operator's tuple results into the Java collections held in the fields,
 * then writes the transformed data to the "exa" output and the pipeline model to the model port.
 * The middle columns on the output come from getDsMiddleCols. generateModelInsight only reads
 * those fields, so it has content only after doExecute has run on the same instance.
 */
package com.valdarex.tempo.mine.cloud.regression.bpneuralnetwork.behavior

import java.util

import com.valdarex.tempo.mine.base.utils.{MineBaseUtil, NullDetection}
import com.valdarex.tempo.mine.cloud.regression.behavior.RegressionBehavior
import com.valdarex.tempo.mine.cloud.regression.bpneuralnetwork.BPNeuralNetworkInsightData
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{MineDataSet, Model}
import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.feature.{MinMaxScalerModel, StandardScalerModel}
import org.apache.spark.ml.tempo.algorithm.dataprocess.regression.RegressionPreprocessModel
import org.apache.spark.ml.tempo.algorithm.regression.neuralnetwork.NeuralNetworkRegressionOperator
import org.apache.spark.sql.DataFrame

import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer

class BPNeuralNetworkBehavior extends RegressionBehavior {
  var lay: util.List[Integer] = _
  var weight: util.List[java.lang.Double] = _
  var inputLabelArr: util.List[String] = _
  /**
   * Created once with the object, and doExecute appends to it on every run, so a second run on the
   * same instance leaves two labels here.
   */
  var outputLabelArr: util.List[String] = new util.ArrayList[String]()
  var weightMap: util.Map[String, java.util.List[java.util.List[java.lang.Double]]] = _
  var thetaMap: util.Map[String, java.util.List[java.lang.Double]] = _
  var var2Importance:util.Map[String,java.lang.Double] = _
  var bVarImportance:Boolean = false

  /**
    *
    * @param execution 节点执行类
    **/
  def doExecute(execution: Execution): Unit = {
    val mDSet = getInPortValue("exa").asInstanceOf[MineDataSet]
    val df = mDSet.getData.asInstanceOf[DataFrame]
    val label = getLabel(mDSet)
    val featuresTemp = getFeature(mDSet)
    var features = new ArrayBuffer[String]()
    // Features missing from the DataFrame's columns are dropped silently, and the remaining ones
    // keep their original order.
    for (x <- featuresTemp.asScala) {
      if (df.columns.contains(x)) {
        features.append(x)
      }
    }
    outputLabelArr.add(label)
    val size: Long = df.count()
    //数据合法性检测
    MineBaseUtil.checkMinSize(size, 2)
    val featuresAndlabel = features.toArray ++ Array(label)
    NullDetection.checkNull(df, featuresAndlabel)

    // The destructured names must match parserParam's tuple order. The operator call below takes
    // maxIter before layer1Set, which differs from the order of that tuple.
    val (standardization, normalMinValue, normalMaxValue, layer1Set, layer1, layer2, maxIter, tol, miniBatch, stepSize, isShowVarImportance) = parserParam()
    bVarImportance = isShowVarImportance
    val algResult = NeuralNetworkRegressionOperator.neuralNetworkRegressionOperator(features.toArray, label, df, standardization, normalMinValue,
      normalMaxValue, maxIter, layer1Set, layer1, layer2, tol, miniBatch, stepSize,isShowVarImportance)
    // Element 3 of the result holds the layer sizes, boxed here into Integer for the Java list.
    lay = algResult._3.toList.map(f => Integer.valueOf(f)).asJava
    weight = new util.ArrayList[java.lang.Double]()
    algResult._4.toArray.foreach(x => {
      weight.add(x)
    });
    inputLabelArr = algResult._7.toList.asJava
    // Each key is stringified and each nested sequence of weights becomes a Java list of Java
    // lists.
    weightMap = algResult._5.map(f => {
      (f._1.toString, f._2.map(k => k.map(_.asInstanceOf[java.lang.Double]).toList.asJava).toList.asJava)
    }).asJava //(0,[[0.1,0.2],[0.2,0.4]])
    thetaMap = algResult._6.map(f => (f._1.toString, f._2.map(_.asInstanceOf[java.lang.Double]).toList.asJava)).asJava
    var2Importance = algResult._8.asJava;
    val pipelineModel: PipelineModel = algResult._1
    val model: Model = new Model(getNode.getNodeConfigId, getNode.getId, pipelineModel)

    val retDf= algResult._2
    mDSet.setData(retDf)

    mDSet.setMiddleColumns(getDsMiddleCols(pipelineModel))

    setOutPortValue("exa", mDSet)
    setModelPortValue(model)

  }

  /**
   * Stage 0 must be a RegressionPreprocessModel or the cast throws. Its feature vector column is
   * always listed. A scaler output column is added only when the pipeline has exactly four stages
   * and stage 1 is a standard or min-max scaler; for example, four stages with a
   * StandardScalerModel at index 1 yield two names.
   */
  def getDsMiddleCols(model: PipelineModel): util.ArrayList[String] = {
    var cols = new util.ArrayList[String]()
    val stages = model.stages
    val procModel = stages(0).asInstanceOf[RegressionPreprocessModel]
    cols.add(procModel.getFeatureVec)
    if (stages.length == 4) {
      stages(1) match {
        case model: StandardScalerModel => cols.add(model.getOutputCol)
        case model: MinMaxScalerModel => cols.add(model.getOutputCol)
        case _ =>
      }
    }
    cols
  }

  /**
    * 模型洞察
    *
    * @param execution 节点
    * @param port      端口号
    * @return
    */
  override def generateModelInsight(execution: Execution, port: String): BPNeuralNetworkInsightData = {
    val insightData = new BPNeuralNetworkInsightData(port)
    val portType = getOutPortObjByCode(port).getType
    // Only a port of type "model" is filled, and any other type returns an insight object carrying
    // just the port code.
    portType match {
      case "model" => {
        insightData.setLay(lay)
        insightData.setInputLabelArr(inputLabelArr)
        insightData.setOutputLabelArr(outputLabelArr)
        insightData.setThetaMap(thetaMap)
        insightData.setWeight(weight)
        insightData.setWeightMap(weightMap)

        // Variable importance is exposed only when it was requested in the settings of the last
        // run.
        if (bVarImportance){
          insightData.setVar2Importance(var2Importance)
        }
      }
      case _ =>
    }
    insightData
  }

  def parserParam(): (String, Double, Double, String, Int, Int, Int, Double, Int, Double, java.lang.Boolean) = {
    //标准化方法
    val standardization = getString("standardization")
    //标准化下限
    val normalMinValue = getDouble("normalMinValue")
    //标准化上限
    val normalMaxValue = getDouble("normalMaxValue")
    //隐藏层数
    val layer1Set = getString("layer1Set")
    //<3>平衡点1
    val layer1 = getInt("layer1")
    //<4>平衡点2
    val layer2 = getInt("layer2")
    //最大迭代次数
    val maxIter = getInt("maxIter")
    //容忍度
    val tol = getDouble("tolerance")
    // When the miniBatch or stepSize setting is absent (its string is null), these defaults of 12
    // and 0.1 are kept.
    var miniBatch = 12
    var stepSize = 0.1
    if (getString("miniBatch") != null) {
      miniBatch = getInt("miniBatch")
    }
    if (getString("stepSize") != null) {
      stepSize = getDouble("stepSize")
    }

    //是否显示变量重要性
    val isShowVarImportance = getBoolean("isShowVarImportance")
    (standardization, normalMinValue, normalMaxValue, layer1Set, layer1, layer2, maxIter, tol, miniBatch, stepSize, isShowVarImportance)
  }

}
