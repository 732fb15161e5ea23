/*
 * Trains a radial basis function network classifier in a pipeline node and keeps its learned
 * structure for visualisation. doExecute reads the dataset from the "exa" input port and collects
 * the parameters. It then hands training to RBFNetOperator and stores the returned centers,
 * widths, output weights, biases and layer sizes in the mutable fields. Finally it sends the model
 * and the transformed data to the output ports. generateModelInsight copies those fields into an
 * RbfNetworkInsightData, so it reports network data only after doExecute has run on the same
 * instance.
 */
package com.valdarex.tempo.mine.cloud.classification.rbfnetwork.behavior

import java.util

import com.valdarex.tempo.com.valdarex.tempo.mine.cloud.classification.rbfnetwork.RbfNetworkInsightData
import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.cloud.classification.behavior.ClassificationBehavior
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{MineDataSet, Model}
import com.valdarex.tempo.mine.operator.insight.InsightData
import breeze.linalg.{DenseMatrix, DenseVector}
import breeze.linalg._

import scala.collection.mutable.ArrayBuffer
import org.apache.spark.ml.tempo.algorithm.classification.rbfnetwork.RBFNetClassificationBehavior._
import scala.collection.JavaConversions._

/**
  * <b>径向基神经网络算子执行逻辑类</b>
  * <p>
  * 径向基神经网络算子执行逻辑类，主要实现径向基神经网络方法的算子逻辑，同时也是径向基神经网络模型与可视化交互的桥梁。
  * 其中径向基神经网络的算法实现封装到<b>RBFNetClassificationBehavior</b>类中。
  *
  * @see com.valdarex.tempo.mine.cloud.classification.behavior.ClassificationBehavior
  */
class RBFNetBehavior extends ClassificationBehavior {

  /**
   * Layer sizes in the order input, hidden, output; for example 4 kept features, hiddenNum 10 and
   * 3 output labels give [4, 10, 3].
   */
  var layerList: util.ArrayList[Integer] = new util.ArrayList[Integer]()
  var outputFiledArr: util.ArrayList[String] = new util.ArrayList[String]()
  var inputFiledArr: util.ArrayList[String] = new util.ArrayList[String]()
  /**
   * Filled by getJavaArrayListByMatrix, so each inner list holds one column of the trained matrix.
   */
  var rbfCenterList: util.ArrayList[util.ArrayList[Double]] = new util.ArrayList[util.ArrayList[Double]]()
  var rbfSigmaList: util.ArrayList[util.ArrayList[Double]] = new util.ArrayList[util.ArrayList[Double]]()
  var htOWeightList: util.ArrayList[util.ArrayList[Double]] = new util.ArrayList[util.ArrayList[Double]]()
  var htOBiasList: util.ArrayList[Double] = new util.ArrayList[Double]()

  var isShowVarImportance = false // 变量重要性选项
  /**
   * Taken from the eighth element of the training result and passed to the insight only when
   * isShowVarImportance is true.
   */
  var var2Importance = scala.collection.mutable.Map[String, Double]() // 变量重要性map

  /**
    * @param execution 管道执行对象
    */
  def doExecute(execution: Execution): Unit ={
    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
    val id = this.getNode().getId
    val df = mDset.getData()
    val featuresTemp = this.getFeature(mDset)
    val label = this.getLabel(mDset)
    val features = ArrayBuffer[String]()
    // Keeps only the selected feature names that exist as columns of the frame, in their selected
    // order; any other name is dropped without error.
    featuresTemp.map(x => {
      if(df.columns.contains(x))
        features.append(x)
    })

    // A missing label fails with code ALG-E112 before any parameter is read or training starts.
    if (label == null) {
      val e = new MineException
      e.setCode("ALG-E112")
      throw e
    }

    val featureArr = features.toArray
    isShowVarImportance  = this.getBoolean("isShowVarImportance")

    val standardization  = this.getString("standardization")
    val normalMinValue = this.getDouble("normalMinValue")
    val normalMaxValue = this.getDouble("normalMaxValue")

    val hiddenNum = this.getInt("hiddenNum")

    val maxIter = this.getInt("maxIter")
    val tol = this.getDouble("tolerance")
    val seed = this.getLong("seed")

    // These defaults, a mini-batch of 12 and a step size of 0.1, apply when the parameter has no
    // string value.
    var miniBatch = 12
    var stepSize = 0.1
    if(getString("miniBatch")!=null){
      miniBatch = this.getInt("miniBatch")
    }
    if(getString("stepSize")!=null){
      stepSize =  this.getDouble("stepSize")
    }

    // Result tuple: 1 model, 2 output data, 3 centers, 4 widths, 5 output weights, 6 biases, 7
    // output label names, 8 importance map.
    val modelPip = RBFNetOperator(featureArr,label,df,standardization,
      normalMinValue,normalMaxValue,hiddenNum, miniBatch,maxIter,tol, seed, stepSize,isShowVarImportance)

    val rbfCenters = modelPip._3.asInstanceOf[DenseMatrix[Double]]
    val rbfSigma = modelPip._4.asInstanceOf[DenseMatrix[Double]]
    // Transposed before conversion, so each stored inner list is one row of the returned weight
    // matrix.
    val htOWeight = modelPip._5.asInstanceOf[DenseMatrix[Double]].t
    val htOBias = modelPip._6.asInstanceOf[DenseVector[Double]]
    var2Importance = modelPip._8.asInstanceOf[scala.collection.mutable.Map[String, Double]]

    rbfCenterList = getJavaArrayListByMatrix(rbfCenters)
    rbfSigmaList = getJavaArrayListByMatrix(rbfSigma)
    htOWeightList = getJavaArrayListByMatrix(htOWeight)
    htOBias.toArray.foreach{x => htOBiasList.add(x)}

    val outputLabelArr = modelPip._7.asInstanceOf[Array[String]]
    layerList.add(featureArr.length)
    layerList.add(hiddenNum)
    layerList.add(outputLabelArr.length)
    featureArr.foreach{inputFiledArr.add(_)}
    outputLabelArr.foreach{outputFiledArr.add(_)}
    val nodeTypeId = this.getNode().getNodeConfigId
    // The model goes to the model port, and the same MineDataSet object receives the transformed
    // data before being sent out on "exa".
    setModelPortValue(new Model(nodeTypeId,id, modelPip._1))
    mDset.setData(modelPip._2)
    setOutPortValue("exa", mDset)
  }

  /**
    * 生成RBF神经网络算法的可视化数据对象。
    * @param port 出口名称
    * @return 可视化数据对象
    */
  override def generateModelInsight(execution:Execution,port: String): InsightData = {
      val insightData = new RbfNetworkInsightData(port)

    val portType = getOutPortObjByCode(port).getType
    // Any other port type gets back an insight with no network data set.
    if ("model" == portType) {
      insightData.setLayerList(layerList)
      insightData.setInputFiledArr(inputFiledArr)
      insightData.setOutputFiledArr(outputFiledArr)
      insightData.setRbfCenters(rbfCenterList)
      insightData.setRbfSigma(rbfSigmaList)
      insightData.setHtOWeight(htOWeightList)
      insightData.setHtOBias(htOBiasList)
      if(isShowVarImportance){
        insightData.setVar2Importance(var2Importance)
      }
    }
    insightData
  }

  /**
    * 给定matrix类型变量，按列转换为java的array数据结构
    * @param denseMat matrix类型
    * @return array数组
    */
  def getJavaArrayListByMatrix(denseMat: DenseMatrix[Double]): util.ArrayList[util.ArrayList[Double]] = {
    val javaArrayList = new util.ArrayList[util.ArrayList[Double]]()
    val cols = denseMat.cols
    // Works column by column, so a 3x2 matrix yields two inner lists of three values each.
    for (i <- 0 until cols) {
      val column = denseMat(::,i).toArray
      val row = new util.ArrayList[Double]()
      for(x <-column){
        row.add(x)
      }
      javaArrayList.add(row)
    }
    javaArrayList
  }
}
