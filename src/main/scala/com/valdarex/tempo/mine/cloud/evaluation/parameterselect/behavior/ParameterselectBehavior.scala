/*
 * Tunes the parameters of a sub-process held as XML by running it once per candidate setting,
 * scoring each trained model, and publishing the best model and its scored data. execute reads the
 * node settings, picks the ParameterBayes, ParameterRand or ParameterOptimizationOperator
 * optimizer, and hands it to run. run gives that optimizer a scoring callback: each call rewrites
 * the XML, runs it through buildModel, and scores the predictions with getLabel,
 * getPredictionLabel and getPrecision. buildModel is the hub of shared state, since every call
 * overwrites the cached input frame, meta, VectorSupport, output frame and column lists that
 * scoring and publishing read. After the search, run rebuilds the winning setting so those fields
 * match it before execute copies the model and data to the ports.
 */
package com.valdarex.tempo.mine.cloud.evaluation.parameterselect.behavior

import java.util

import com.valdarex.tempo.mine.cloud.evaluation.parameterselect.ParameterselectInsightData
import com.valdarex.tempo.mine.operator.datameta.{Attribute, Meta, MineDataSet, Model}
import com.valdarex.tempo.mine.operator.impl.{ControlBehavior, ControlNodeImpl}
import com.valdarex.tempo.mine.operator.vectorutils.VectorSupport
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.server.executor.Executor
import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.feature.{MinMaxScalerModel, StandardScalerModel}
import org.apache.spark.ml.tempo.algorithm.parameteroptimization._
import org.apache.spark.ml.tempo.algorithm.dataprocess.regression.RegressionPreprocessModel
import org.apache.spark.ml.tempo.model.apply.ModelPredictor
import org.apache.spark.sql.DataFrame
import com.valdarex.tempo.mine.operator.utils.FlowUtil
import scala.util.control.Breaks
import scala.collection.JavaConversions._
import scala.collection.mutable.ArrayBuffer

/**
 * Fields carry state between calls: buildModel overwrites most of them on each trial, and the
 * scoring and publishing steps read whatever the latest call left.
 */
class ParameterselectBehavior extends ControlBehavior {

  /**
   * Model returned by the final buildModel call in run, the one rebuilt from the chosen
   * parameters; execute and generateModelInsight read it.
   */
  var bestModel: Model = null
  /**
   * Output port codes of the sub-process that yielded a Model or a MineDataSet; execute resets
   * both lists to empty and buildModel appends to them on every call.
   */
  var modelPorts: ArrayBuffer[String] = null
  var dataPorts: ArrayBuffer[String] = null
  var inputMeta: Meta = null
  var inputCols: Array[String] = null
  var outputCols: Array[String] = null
  /**
   * Prediction frame of the latest trial, made by applying the returned pipeline to intputDf;
   * getPrecision scores it.
   */
  var outputDf: DataFrame = null
  /**
   * Latest input data after VectorSupport conversion, used for trial predictions, for the
   * accumulator's Spark context and for the final output.
   */
  var intputDf: DataFrame = null
  /**
   * Set to true by getPredictionLabel when a trial yields both a prediction and a probability
   * column; selects misclassification rate over MAPE in getPrecision.
   */
  var isClf: Boolean = false
  var precision: Double = Double.MaxValue
  /**
   * Parameter map chosen by the optimizer, reported by generateModelInsight.
   */
  var params: Map[String, String] = Map()
  /**
   * Built by each buildModel call from the label and prediction attributes; execute uses the last
   * one to clean the final frame.
   */
  var vs: VectorSupport = null

  /**
   * Bayesian search with a seeded ParameterBayes configured by initNum and propNum; the grid-only
   * method, steps and scales are passed as null.
   */
  def gaussprocess(seed: Long, initNum: Int, propNum: Int, namesList: Array[String], typesList: Array[String], valuesList: Array[Array[String]], minValuesList: Array[Double], maxValuesList: Array[Double],
                   subProcessXML: String, inScopes: java.util.List[String], outScopes: java.util.List[String],
                   execution: Execution, nodeLabel: String): Unit = {
    val pb = new ParameterBayes().setSeed(seed).setInitNum(initNum).setPropNum(propNum)
    run(null, namesList, typesList, valuesList, minValuesList, maxValuesList, null, null, subProcessXML, inScopes, outScopes, execution, nodeLabel, pb)
  }

  /**
   * Random search with a seeded ParameterRand, eta, and a per-configuration iteration cap taken
   * from iter; method, steps and scales are null as on the Bayesian path.
   */
  def hyperband(seed: Long, eta: Int, iter: Int, namesList: Array[String], typesList: Array[String], valuesList: Array[Array[String]], minValuesList: Array[Double], maxValuesList: Array[Double],
                subProcessXML: String, inScopes: java.util.List[String], outScopes: java.util.List[String],
                execution: Execution, nodeLabel: String): Unit = {
    val pr = new ParameterRand().setSeed(seed).setEta(eta).setMaxIterPerConf(iter)
    run(null, namesList, typesList, valuesList, minValuesList, maxValuesList, null, null, subProcessXML, inScopes, outScopes, execution, nodeLabel, pr)
  }

  /**
   * Grid search with ParameterOptimizationOperator, the only path that forwards method, steps and
   * scales.
   */
  def grid(method: String, namesList: Array[String], typesList: Array[String], valuesList: Array[Array[String]], minValuesList: Array[Double], maxValuesList: Array[Double], stepsList: Array[Double], scalesList: Array[Int],
           subProcessXML: String,
           inScopes: java.util.List[String],
           outScopes: java.util.List[String],
           execution: Execution, nodeLabel: String): Unit = {
    val poo = new ParameterOptimizationOperator()
    run(method, namesList, typesList, valuesList, minValuesList, maxValuesList, stepsList, scalesList, subProcessXML, inScopes, outScopes, execution, nodeLabel, poo)
  }

  /**
   * Hands the optimizer a scoring callback, then stores the parameters it returns and the model
   * rebuilt from them.
   */
  def run(method: String, namesList: Array[String], typesList: Array[String], valuesList: Array[Array[String]], minValuesList: Array[Double], maxValuesList: Array[Double], stepsList: Array[Double], scalesList: Array[Int],
          subProcessXML: String, inScopes: java.util.List[String], outScopes: java.util.List[String],
          execution: Execution, nodeLabel: String,
          pm: Parameter): Unit = {

    // Trial counter shared by every callback call and reported to the execution log as times.
    var count = 0

    // get precision
    def getPrec(param: Map[String, String]): Double = {
      // Each call renders the XML for one candidate map, retrains through buildModel, then scores;
      // buildModel must run first because the label and prediction lookups read the inputMeta,
      // outputDf and column lists it sets.
      val xml = pm.getXml(param, subProcessXML)
      buildModel(xml, inScopes, outScopes)
      count += 1
      val showLogs = new util.HashMap[String, String]()
      showLogs.put("times", count.toString)
      showLogs.put("nodeName", getNode().getNodeLabel)
      showLogs.put("childNodeLabel", nodeLabel)
      // One progress entry per trial, e.g. the third call logs times = 3 with this node's label
      // and the sub-process child label.
      execution.log(getNode().getId, "", "RUN-L010", "RUNNING", showLogs)
      val label = getLabel(inputMeta)
      val predLabel = getPredictionLabel()
      val pre = getPrecision(label, predLabel)
      pre
    }
    // The optimizer calls getPrec as often as its strategy needs; each call returns an error
    // measure, either misclassification rate or MAPE.
    params = pm.run(method, namesList, typesList, valuesList, minValuesList, maxValuesList, stepsList, scalesList, getPrec _)
    val xml = pm.getXml(params, subProcessXML)
    // Rebuilt because the cached fields hold the last trial, not necessarily the chosen one; this
    // call realigns intputDf, inputMeta, vs and outputDf with params.
    bestModel = buildModel(xml, inScopes, outScopes)

  }

  /**
   * Reads the search settings, runs the search, then publishes a copy of the best model and its
   * scored data to the ports collected during the search.
   */
  def execute(execution: Execution): Unit = {

    // 获得xml
    val currentNode = getNode.asInstanceOf[ControlNodeImpl]
    val inScopes = currentNode.getInScope
    val outScopes = currentNode.getOutScope
    val subProcessXML = currentNode.getContentXML

    // Reset before the search because every buildModel call appends port codes.
    modelPorts = new ArrayBuffer[String]()
    dataPorts = new ArrayBuffer[String]()

    // 各个参数
    var algorithmType = getString("algorithmType")
    // A missing algorithmType means grid; any value other than bayes or random also falls through
    // to grid below.
    if (algorithmType == null) algorithmType = "grid"
    val method = getString("method")
    val namesList = getList("names").toArray().map(x => (x.toString))
    // getParameterType throws a MatchError for a name it does not list, which aborts execute.
    val typesList = namesList.map(x => getParameterType(x))
    var valuesList: Array[Array[String]] = new Array[Array[String]](0)
    if (containKey("values")) {
      // Each entry is a comma-separated candidate list, e.g. "gini,entropy" becomes Array("gini",
      // "entropy"); absent keys leave these arrays empty.
      valuesList = getList("values").toArray().map(k => (k + "").split(","))
    }
    var minValuesList: Array[Double] = new Array[Double](0)
    if (containKey("minValues")) {
      minValuesList = getList("minValues").toArray().map(l => (l + "").toDouble)
    }
    var maxValuesList: Array[Double] = new Array[Double](0)
    if (containKey("maxValues")) {
      maxValuesList = getList("maxValues").toArray().map(v => (v + "").toDouble)
    }
    var stepsList: Array[Double] = new Array[Double](0)
    // Steps and scales are read only for grid search; the other optimizers receive null in their
    // place.
    if (containKey("steps") && (algorithmType.equals("grid"))) {
      stepsList = getList("steps").toArray().map(g => (g + "").toDouble)
    }
    var scalesList: Array[Int] = new Array[Int](0)
    if (containKey("scales") && (algorithmType.equals("grid"))) {
      scalesList = getList("scales").toArray().map(h => (h + "").toInt)
    }

    // 获取最优参数
    val nodeLabel = FlowUtil.getSubProcessChildNodeLabel(subProcessXML)
    if (algorithmType.equals("bayes")) {
      val seed = getLong("seed")
      val initNum = getInt("initNum")
      val propNum = getInt("propNum")
      gaussprocess(seed, initNum, propNum, namesList, typesList, valuesList, minValuesList, maxValuesList, subProcessXML, inScopes, outScopes, execution, nodeLabel)
    } else if (algorithmType.equals("random")) {
      val seed = getLong("seed")
      val eta = getInt("eta")
      val iter = getInt("iter")
      hyperband(seed, eta, iter, namesList, typesList, valuesList, minValuesList, maxValuesList, subProcessXML, inScopes, outScopes, execution, nodeLabel)
    } else {
      grid(method, namesList, typesList, valuesList, minValuesList, maxValuesList, stepsList, scalesList, subProcessXML, inScopes, outScopes, execution, nodeLabel)
    }

    // 设置最优模型
    val nodeTypeId = getNode.getNodeConfigId
    val id = getNode.getId
    // Wraps the best pipeline under this node's config id and id while keeping the producer id,
    // label and insight data of the sub-process model; throws if the search produced no model.
    val model = new Model(nodeTypeId, id, bestModel.getData.asInstanceOf[PipelineModel])
    model.setProducerNodeId(bestModel.getProducerNodeId)
    model.setInsightData(bestModel.getInsightData)
    model.setProducerNodeLabel(bestModel.getProducerNodeLabel())
    modelPorts.foreach {
      port =>
        setPortValue(port, model)
    }

    // 设置最优数据
    val newData: MineDataSet = new MineDataSet
    // Scores the last cached input with the full pipeline, then reapplies the final ModelPredictor
    // with apply mode and probability output on, and lets VectorSupport clean the result.
    var result = bestModel.getData.asInstanceOf[PipelineModel].transform(intputDf)
    val bestPM = bestModel.getData.asInstanceOf[PipelineModel]
    val preModel = bestPM.stages(bestPM.stages.length - 1).asInstanceOf[ModelPredictor]
    result = preModel.setisApplymodel(true).setIsOutPutProb(true).transform(result)
    result = vs.cleanDf(result)
    newData.setData(result)
    var middleCols: util.ArrayList[String] = getDsMiddleCols(bestPM)
    newData.setMiddleColumns(middleCols)
    // Keeps the meta of the original input, not the reset meta passed into the sub-process.
    newData.setMeta(inputMeta)
    dataPorts.foreach {
      port =>
        setPortValue(port, newData)
    }

  }

  /**
   * Lists intermediate columns of a regression-style pipeline. Example: stages
   * [RegressionPreprocessModel, MinMaxScalerModel, s, predictor] give the preprocess feature
   * vector column and the scaler output column; three stages give only the feature vector; a first
   * stage that is not RegressionPreprocessModel gives an empty list.
   */
  def getDsMiddleCols(model: PipelineModel): util.ArrayList[String] = {
    var cols = new util.ArrayList[String]
    var stages = model.stages
    if (stages.length >= 3 && stages(0).isInstanceOf[RegressionPreprocessModel]) {
      val procModel = stages(0).asInstanceOf[RegressionPreprocessModel]
      cols.add(procModel.getFeatureVec)
      if (stages.length == 4) {
        if (stages(1).isInstanceOf[StandardScalerModel]) {
          val stdModel = stages(1).asInstanceOf[StandardScalerModel]
          cols.add(stdModel.getOutputCol)
        } else if (stages(1).isInstanceOf[MinMaxScalerModel]) {
          val stdModel = stages(1).asInstanceOf[MinMaxScalerModel]
          cols.add(stdModel.getOutputCol)
        }
      }
    }
    cols
  }

  /**
   * Collects the attributes whose role is prediction or label into a new Meta, which seeds
   * VectorSupport.
   */
  def getFeatures(meta: Meta): Meta = {
    var featMeat = new Meta
    val atts = meta.getAttributes
    atts.keys.foreach { name =>
      val attr = atts.getOrElse(name, null)
      if (attr.getRole.equals("prediction") || attr.getRole.equals("label")) {
        featMeat.addAttribute(attr)
      }
    }
    featMeat
  }

  /**
   * Rebuilds meta in fieldNames order with consecutive indexes; a vector-typed prediction
   * attribute is replaced by DOUBLE regular attributes named by cols for that field, and names
   * without an attribute are skipped without using an index. Example: fields a, p, b with p a
   * vector mapped to two names give indexes 0, 1, 2, 3.
   */
  def resetMeta(fieldNames: Array[String], meta: Meta, cols: Map[String, Array[String]]): Meta = {
    var inMeta = new Meta()
    val inMetaAtts = meta.getAttributes()
    var index = 0
    fieldNames.foreach { name =>
      val names = cols.getOrElse(name, null)
      val att = inMetaAtts.getOrElse(name, null)
      if (att != null) {
        if (att.getType.equals("TEMPO_VECTOR") && att.getRole.equals("prediction")) {
          names.foreach { x =>
            inMeta.addAttribute(new Attribute(x, x, "DOUBLE", "regular", index))
            index += 1
          }
        } else {
          att.setIndex(index)
          inMeta.addAttribute(att)
          index += 1;
        }
      }
    }
    inMeta
  }

  // get precision: misclassification rate if classification, MAPE if Regression
  def getPrecision(label: String, predLabel: String): Double = {
    // Divides by the total row count, zero-label rows included; labels 2 and 4 with predictions 1
    // and 5 give (0.5 + 0.25) / 2 = 0.375, and an empty outputDf gives 0/0, which is NaN.
    val size = outputDf.count().toDouble
    // An accumulator gathers the per-row sums because the foreach bodies run on the executors.
    val acu = intputDf.sparkSession.sparkContext.doubleAccumulator("acu")
    if (isClf) {
      outputDf.select(label, predLabel).rdd.foreach {
        row =>
          // Values are compared as strings, so 1 and 1.0 count as a mismatch.
          if (row(0).toString != row(1).toString) {
            acu.add(1)
          }
      }
    } else {
      outputDf.select(label, predLabel).rdd.foreach {
        row =>
          var v = 0.0
          // A row with a zero label adds 0 instead of dividing by zero.
          if (row(0).toString.toDouble != 0.0) {
            v = Math.abs(row(0).toString.toDouble - row(1).toString.toDouble) / row(0).toString.toDouble
          }
          acu.add(v)
      }
    }
    acu.value / size
  }

  // 获取预测列，对于回归或聚类结果只产生一个预测列，而分类结果会产生两列，一列是预测结果，另一列是预测置信度
  def getPredictionLabel(): String = {
    // Candidates are columns new in outputCols whose lowercase name starts with prediction or
    // probability. With exactly two, the one containing prediction is taken and isClf becomes
    // true; otherwise the first candidate is used, and no candidate throws an index error.
    var predCol = "prediction"
    var probCol = "probability"
    val ppcol = outputCols.filter(!inputCols.contains(_)).filter(x => x.toLowerCase().startsWith(predCol) || x.toLowerCase().startsWith(probCol))
    if (ppcol.size == 2) {
      if (ppcol(0).contains(predCol)) {
        predCol = ppcol(0)
        probCol = ppcol(1)
      } else {
        predCol = ppcol(1)
        probCol = ppcol(0)
      }
      isClf = true
    } else {
      predCol = ppcol(0)
    }
    predCol
  }

  // get the label column by meta informaion
  def getLabel(meta: Meta): String = {
    // Returns the first non-vector attribute with role label in key-set order, or an empty string
    // when there is none; Breaks stops the scan at the first match.
    val breaker = new Breaks
    val metas = meta.getAttributes
    val keySet = metas.keySet.toArray.map(x => x.toString)
    var label = ""
    breaker.breakable(
      keySet.foreach {
        key =>
          val attr = metas.get(key)
          if (attr.getRole.equals("label") && !attr.getType.equals("TEMPO_VECTOR")) {
            label = attr.getName
            breaker.break()
          }
      }
    )
    label
  }

  /**
   * Runs the sub-process XML once. Every MineDataSet on an input scope gets a fresh VectorSupport
   * conversion and reset meta, so inputMeta, intputDf, vs and inputCols end up holding the last
   * such input. Output scopes are requested empty, and the last Model among the results is
   * returned, or null.
   */
  def buildModel(xml: String, inScopes: java.util.List[String], outScopes: java.util.List[String]): Model = {
    var classifier: Model = null
    var inParam = new java.util.HashMap[String, AnyRef]
    var outParam = new java.util.HashMap[String, AnyRef]
    if (inScopes.size() > 0) {
      (0 to inScopes.size() - 1).foreach { i =>
        val port = inScopes.get(i);
        val value = getInPortValue(port);
        value match {
          case data: MineDataSet => {
            inputMeta = data.getMeta()
            intputDf = data.getData().asInstanceOf[org.apache.spark.sql.Dataset[org.apache.spark.sql.Row]].select("*")
            intputDf = data.getData().asInstanceOf[org.apache.spark.sql.Dataset[org.apache.spark.sql.Row]].select("*")
            val fieldNames = intputDf.schema.fieldNames
            vs = new VectorSupport(getFeatures(inputMeta))
            intputDf = vs.getDf(intputDf)
            val nMeta = resetMeta(fieldNames, inputMeta, vs.cols)
            inputCols = intputDf.schema.fieldNames
            var newData = new MineDataSet()
            newData.setData(intputDf)
            newData.setMeta(nMeta)
            inParam.put(port, newData)
          }
          // Inputs that are not data sets are not passed to the sub-process.
          case _ => Nil
        }
      }
    }
    (0 to outScopes.size() - 1).foreach { i =>
      val port = outScopes.get(i);
      outParam.put(port, null)
    }
    // With a null xml nothing runs and null is returned.
    if (xml != null) {
      val result = Executor.excute(xml, inParam, outParam);
      // 保存默认端口的结果
      if (result != null) {
        val keys = result.keySet()
        (0 to keys.size() - 1).foreach { i =>
          val key = keys.toArray()(i).asInstanceOf[String];
          val value = result.get(key);
          value match {
            case model: Model => {
              classifier = model.asInstanceOf[Model]
              modelPorts :+= key
              val pm = model.getData.asInstanceOf[PipelineModel]
              // Puts the last stage into apply mode before producing the trial predictions that
              // getPrecision scores.
              pm.stages(pm.stages.length - 1).asInstanceOf[ModelPredictor].setisApplymodel(true)
              outputDf = pm.transform(intputDf)
              outputCols = outputDf.schema.fieldNames
            }

            case data: MineDataSet => {
              dataPorts :+= key
            }
            case _ => Nil
          }
        }
      }
    }
    classifier
  }

  /**
   * For model ports, reports the best model's insight data and the chosen parameter map; other
   * ports get an insight object without them.
   */
  override def generateModelInsight(execution: Execution, port: String): ParameterselectInsightData = {
    val parameterselectInsightData = new ParameterselectInsightData(port)
    val portType = getOutPortObjByCode(port).getType
    if ("model".equals(portType)) {
      parameterselectInsightData.setAlgNodeModelInsightInfo(bestModel.getInsightData)
      parameterselectInsightData.setParams(params)
    }
    parameterselectInsightData
  }

  /**
   * Maps each tunable parameter name to its value kind (integer, double, boolean or category) for
   * the optimizer; a name not listed raises a MatchError.
   */
  def getParameterType(parameterName: String): String = parameterName match {
    case "maxLeafNodes" => "integer"
    case "round" => "integer"
    case "alpha" => "double"
    case "lambda" => "double"
    case "eta" => "double"
    case "maxIter" => "integer"
    case "tolerance" => "double"
    case "classifiers" => "integer"
    case "regParam" => "double"
    case "pruningDegree" => "double"
    case "minInstancesPerNode" => "integer"
    case "isOutPutProb" => "boolean"
    case "maxDepth" => "integer"
    case "maxBins" => "integer"
    case "impurity" => "category"
    case "lossFunction" => "category"
    case "stepSize" => "double"
    case "kNum" => "integer"
    case "searchMethod" => "category"
    case "distanceMode" => "category"
    case "kernelType" => "category"
    case "kernelParam" => "integer"
    case "isLambdaSetted" => "boolean"
    case "sparseK" => "integer"
    case "standard_scaler" => "category"
    case "kernelFunction" => "category"
    case "isShowVarImportance" => "boolean"
    case "regParamter" => "double"
    case "penaltyFun" => "category"
    case "modelType" => "category"
    case "smoothing" => "double"
    case "layer1Set" => "category"
    case "layer1" => "integer"
    case "layer2" => "integer"
    case "numTrees" => "integer"
    case "seed" => "integer"
    case "featureSubsetStrategy" => "category"
    case "hiddenNum" => "integer"
    case "miniBatch" => "integer"
    case "miniBatchFraction" => "double"
    case "maxNumOfParents" => "integer"
    case "isUseADTree" => "boolean"
    case "isUseRandomOrder" => "boolean"
    case "isUseMarkovBlanket" => "boolean"
    case "scoreType" => "integer"
    case "degree" => "integer"
    case "lossType" => "category"
    case "isotonic" => "boolean"
    case "solver" => "category"
    case "useSeed" => "integer"
  }

}
