/*
 * Turns several classification models, each paired with its own scored data set, into a multiclass
 * evaluation report and picks the best of them. execute sorts the node's inputs into models and
 * data sets, reads the label mapping from the first model's preprocessing stage and runs
 * ModelEvaluation over every model/data pair. It copies the results into string-valued Java maps
 * and lists held as fields; generateModelInsight later reads those fields, so execute must run
 * first. execute also writes three outputs: the best model, its data set, and a summary table
 * built by getEvaMineDataSet. getDatasetMeta formats that summary table for preview.
 */
package com.valdarex.tempo.mine.cloud.evaluation.classification.behavior

import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util

import com.valdarex.tempo.mine.cloud.evaluation.EvaluationBehavior
import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.exception.mine.algorithm.{AttributeException, OtherException}
import org.apache.spark.ml.{PipelineModel, Transformer}
import org.apache.spark.ml.tempo.model.evaluation.classification.{ClassificationData, ModelEvaluation}
import org.apache.spark.sql.{DataFrame, Row, SparkSession}
import org.apache.spark.sql.types.{DoubleType, StringType, StructField, StructType, TimestampType}
import com.valdarex.tempo.mine.operator.{Execution, Transition}
import com.valdarex.tempo.mine.operator.impl.NodeImpl
import com.valdarex.tempo.mine.operator.datameta._
import com.valdarex.tempo.mine.operator.insight.{DatasetInsightData, InsightData}

import com.valdarex.tempo.mine.cloud.evaluation.classification.EvalclassificationInsightData
import org.apache.spark.ml.tempo.algorithm.dataprocess.classification.{C50PreprocessorModel, ClassificationPreprocessModel}
import org.apache.spark.ml.tempo.algorithm.meta.bagging.BaggingModel
import org.apache.spark.ml.tempo.algorithm.meta.voting.VotingModel
import com.valdarex.tempo.mine.base.abordable.AbortCheckable

import scala.collection.mutable
import scala.collection.JavaConversions._

/**
 * All result fields are written only in execute. generateModelInsight just hands them on, so
 * before execute runs it returns empty maps and empty strings.
 */
class MulticlassclassificationBehavior extends EvaluationBehavior {
  //评估结果映射成JAVA类
  //准确率最高模型们
  val maxAccuracyMap: util.HashMap[String, String] = new util.HashMap[String, String]()
  //准确率最低模型们
  val minAccuracyMap: util.HashMap[String, String] = new util.HashMap[String, String]()
  //各个分类的精准率
  val classificationPrecisionMap: util.HashMap[String, String] = new util.HashMap[String, String]()
  //各个分类的F1值
  val classificationF1Map: util.HashMap[String, String] = new util.HashMap[String, String]()
  //各个分类的召回率
  val classificationRecallMap: util.HashMap[String, String] = new util.HashMap[String, String]()
  //roc曲线
  val classificationRocCurveMap: util.HashMap[String, util.List[util.List[String]]] =
    new util.HashMap[String, util.List[util.List[String]]]()
  //roc曲线面积
  val classficationRocAreaMap: util.HashMap[String, util.List[String]] = new util.HashMap[String, util.List[String]]()
  //pr曲线
  val classificationPrCurveMap: util.HashMap[String, util.List[util.List[String]]] =
    new util.HashMap[String, util.List[util.List[String]]]()
  //pr曲线面积
  val classficationPrAreaMap: util.HashMap[String, util.List[String]] = new util.HashMap[String, util.List[String]]()
  //各个模型的正确率
  val classificationCorrectRatio: util.ArrayList[String] = new util.ArrayList[String]()
  //混淆矩阵
  val confusionMatrixList = new util.ArrayList[util.List[String]]()
  //gini系数
  val classificationGinis: util.HashMap[String, util.List[String]] = new util.HashMap[String, util.List[String]]()
  //lift曲线
  val classificationLiftCurve: util.HashMap[String, util.List[util.List[String]]] =
    new util.HashMap[String, util.List[util.List[String]]]()
  //gain曲线
  val classificationGainCurve: util.HashMap[String, util.List[util.List[String]]] =
    new util.HashMap[String, util.List[util.List[String]]]()
  //ks曲线
  val classificationKsCurve: util.HashMap[String, util.List[util.List[String]]] =
    new util.HashMap[String, util.List[util.List[String]]]()
  //数字标签对照
  var label2Index: util.HashMap[String, Integer] = new util.HashMap[String, Integer]()
  //参加评估的各算法正确率
  var algName2CorrectRation: util.HashMap[String, java.lang.Double] = new util.HashMap[String, java.lang.Double]()
  //元模型labelName,逗号隔开
  var modelNames: String = ""
  //平均准确率
  var averageAccuracy: String = ""
  //df
  var curDf: DataFrame = null
  //模型hashcode与模型来源算法名称的对应
  var pipelineModelcode2ModelNodeLabel = new util.HashMap[Int, String]()
  //bset model label
  var bestModelLabel = ""
  //混淆矩阵的label
  var labelList  =new util.ArrayList[String]()
  //模型来源算法名称
  val sourceModelNodeNames:mutable.ArrayBuffer[String]=new mutable.ArrayBuffer[String]()

  //工程ID
  var pid = ""
  //工程名
  var pidName = ""

  /**
   * Entries at the same index in modelDataList, datasetDataList and sourceModelNodeNames belong
   * together, because all three are filled in the order of the incoming transitions. Later steps
   * look up names and data sets by that shared index.
   */
  override def execute(execution: Execution): Unit = {
    //pipelinemodel的hashcode与model映射
    val pipelineModelcode2Model = new util.HashMap[Int, Model]()
    //转换后的模型与数据
    val modelData: mutable.ArrayBuffer[(PipelineModel, DataFrame)] = new mutable.ArrayBuffer[(PipelineModel, DataFrame)]()
    // Every incoming edge is visited once, and the input's type decides whether it is treated as a
    // model or as a data set.
    val incomingTransitions = getNode.getIncomingTransitions().toArray()
    val modelDataList = new mutable.ArrayBuffer[Model]()
    val datasetDataList = new mutable.ArrayBuffer[MineDataSet]()

    //获取工程ID
    pid = execution.getVariable("pId").toString
    pidName = execution.getVariable("appName").toString

    incomingTransitions.foreach(x => {
      val transition = x.asInstanceOf[Transition]
      //目标端口名称
      val port = transition.getTargetPort
      //得到来源节点
      val source = transition.getSource.asInstanceOf[NodeImpl]
      // The target port name starts with this node's id plus one separator character, which the
      // substring strips. For example, node id "n7" and port "n7_in1" give port code "in1".
      val nodeId = node.getId
      //输入端口编号
      val portCode = port.substring(nodeId.length + 1)
      //输入端口类型
      val portType=getInPortObjByCode(portCode).getType
      //输入端口传过来的数据
      val portData=getInPortValue(portCode)
      //判断数据类型
      if (portType=="model") {
        // The producer label is appended next to the model, so sourceModelNodeNames(i) names
        // modelDataList(i) in later loops and in the summary rows.
        val model=portData.asInstanceOf[Model]
        modelDataList.append(model)
        sourceModelNodeNames.append(model.getProducerNodeLabel)
      }else if(portType=="dataset"){
        datasetDataList.append(portData.asInstanceOf[MineDataSet])
      }
    })

    //检查模型个数是否与数据个数相同
    if (modelDataList.size != datasetDataList.size) {
      // Thrown when models and data sets cannot be paired one to one, for example with two models
      // and one data set.
      var e = new MineException();
      e.setCode("ALG-E124")
      throw e;
    }

    //标签和数字的对应
    var labelMap = mutable.Map[Double, String]()
    val model=modelDataList(0).getData.asInstanceOf[PipelineModel]

    var stages:Array[Transformer]=model.stages
    if(model.stages(0).uid.startsWith("Bagging")){
      stages=model.stages(0).asInstanceOf[BaggingModel].models(0).stages
    }
    if(model.stages(0).uid.startsWith("Voting")){
      stages=model.stages(0).asInstanceOf[VotingModel].models(0).stages
    }
    //检查是否有预处理算子
    if (!stages(0).isInstanceOf[ClassificationPreprocessModel]&&(!stages(stages.length-2).uid.contains("C50DecisionTree"))) {
      // The model is accepted if its first stage is a classification preprocessing model, or if
      // its second-to-last stage is a C50 decision tree. Otherwise ALG-E005 is thrown. For Bagging
      // or Voting wrappers, the stages of the first inner model are checked instead.
      var exception = new OtherException("","ALG-E005")
      throw exception
    }
    // Both branches read the label mapping from stage 0. With a C50 tree that stage is cast to
    // C50PreprocessorModel. The mapping comes from the first model only, and it is used for every
    // model evaluated.
    if(stages(stages.length-2).uid.contains("C50DecisionTree")){
      labelMap = stages(0).asInstanceOf[C50PreprocessorModel].labelMap
    }else{
      labelMap = stages(0).asInstanceOf[ClassificationPreprocessModel].labelMap
    }

    //获取标签列
    var labelCol = extactParam(datasetDataList(0));
    // The label column comes from the first data set's metadata. If no attribute has the role
    // "label", ALG-C014 is raised before any evaluation work.
    if(labelCol==null){
      var exception = new AttributeException("","ALG-C014","")
      throw exception
    }
    val mDataset = new MineDataSet
    //模型名称取得,源数据算子名称

    for (i <- 0 until  modelDataList.size) {
      // Pairs model i with data set i. The pair order in modelData is the order in which results
      // are later indexed per model.
      val mDset=datasetDataList(i)
      val modelMeta=modelDataList(i)
      // Builds the comma-joined name list, for example "TreeA,TreeB" for two inputs, with no
      // trailing comma after the last name.
      modelNames+=sourceModelNodeNames(i)
      if(i<modelDataList.size-1){
        modelNames+=","
      }
        val df = mDset.getData.asInstanceOf[DataFrame]
        val pModel = modelMeta.getData.asInstanceOf[PipelineModel]
      // The map key is the model's hash code, so if two models hash alike the later put wins. The
      // same key finds the best model's Model and label after evaluation.
      val modelHashCode = pModel.hashCode()
      pipelineModelcode2Model.put(modelHashCode, modelMeta)
      pipelineModelcode2ModelNodeLabel.put(modelHashCode,sourceModelNodeNames(i))
      modelData += (
        (pModel, df)
        )
    }

    // These switches gate ROC/PR, gini and lift output below. Gain and KS curves are copied from
    // the result whatever their switches say.
    val isCalcuROC = getBoolean("isRocPc")
    val isCalcuGains = getBoolean("isGains")
    val isCalcuKS = getBoolean("isKS")
    val isCalcuLift = getBoolean("isLift")
    val isCalcuGini = getBoolean("isGini")

    // Passing this behaviour as the abort checker lets the evaluation stop when the task is
    // aborted.
    var checker:AbortCheckable=this
    val classificAssess = new ModelEvaluation()
      .setModeldata(modelData.toArray)
      .setLabelMap(labelMap)
      .setLabelCol(labelCol)
    .setAbortCheck(checker)
      .setIsCalcuROC(isCalcuROC)
      .setIsCalcuGains(isCalcuGains)
      .setIsCalcuGini(isCalcuGini)
      .setIsCalcuKS(isCalcuKS)
      .setIsCalcuLift(isCalcuLift)

    new mutable.HashMap[String, Double]()
    labelMap.foreach(x => {
      // Inverts labelMap into label name to index. For example, 0.0 -> "yes" becomes "yes" -> 0.
      label2Index.put(x._2, x._1.toInt)
    })
    var result: ClassificationData = null

    // One call evaluates every model/data pair and returns all metrics plus the best pair.
    result = classificAssess.transform()

    //传递最优的数据结果
    val bestDf = result.bestModel._2.asInstanceOf[DataFrame]
    // The best model's scored DataFrame is kept and also becomes the data of the "lab" output.
    curDf=bestDf
    // The best model's data set gives the meta; the upstream data set itself is left unchanged.
    val bestDset = datasetDataList(modelData.indexWhere(_._1 eq result.bestModel._1))
    // The "lab" output takes the best pair's metadata and middle columns with the best scored
    // DataFrame, and is a new MineDataSet object.
    mDataset.setMeta(bestDset.getMeta)
    mDataset.setMiddleColumns(bestDset.getMiddleColumns)
    mDataset.setData(bestDf)

    result.correctRatio.map(x => classificationCorrectRatio.add(x.toString))
    // Assumes correctRatio follows modelData order, so ratio i is stored under producer label i.
    for (i <- 0 to sourceModelNodeNames.size-1) {
      algName2CorrectRation.put(sourceModelNodeNames(i), classificationCorrectRatio.get(i).toDouble)
    }
    // Both keys are overwritten on each entry, so only the last entry remains. The tied model
    // names are joined with commas.
    result.maxAccuracy.foreach(f => {
      maxAccuracyMap.put("maxAccuracy", f._1.toString)
      maxAccuracyMap.put("maxAccuracyModels", f._2.mkString(","))
      checkToAbort()
    })
    result.minAccuracy.foreach(f => {
      minAccuracyMap.put("minAccuracy", f._1.toString)
      minAccuracyMap.put("minAccuracyModels", f._2.mkString(","))
    })
    // Keyed by class label. The value holds one number per model, comma-joined in model order.
    result.classificationPrecision.foreach(f => {
      classificationPrecisionMap.put(f._1, f._2.mkString(","))
    })
    result.classificationRecall.foreach(f => {
      classificationRecallMap.put(f._1, f._2.mkString(","))
    })
    result.classificationF1.foreach(f => {
      classificationF1Map.put(f._1.toString, f._2.mkString(","))
    })

    // ROC and PR results are copied only when isRocPc is set. Even the PR area and curve depend on
    // that one flag.
    if (isCalcuROC) {
      result.rocCurve.foreach(f => {
        val axisSet = new mutable.ArrayBuffer[util.List[String]]()
        f._2.foreach(x => {
          val axiss: util.List[String] = new util.ArrayList[String]()
          // Each curve point becomes "x,y", for example (0.1, 0.8) -> "0.1,0.8". The abort check
          // runs once per point, so long curves can be stopped midway.
          for (i <- 0 to x.length - 1) {
            checkToAbort()
            axiss.add(x(i)._1.toString + "," + x(i)._2.toString)
          }
          axisSet += (axiss)
        })
        classificationRocCurveMap.put(f._1, axisSet.toList)
      })
      result.rocArea.foreach(f => {
        val areas = new util.ArrayList[String]()
        f._2.foreach(x => {
          areas.add(x.toString)
        })
        classficationRocAreaMap.put(f._1, areas)
      })
      result.prArea.foreach(f => {
        val areas = new util.ArrayList[String]()
        f._2.foreach(x => {
          areas.add(x.toString)
        })
        classficationPrAreaMap.put(f._1, areas)
      })
      result.prCurve.foreach(f => {
        val axisSet = new mutable.ArrayBuffer[util.List[String]]()
        f._2.foreach(x => {
          val axiss: util.List[String] = new util.ArrayList[String]()
          for (i <- 0 to x.length - 1) {
            checkToAbort()
            axiss.add(x(i)._1.toString + "," + x(i)._2.toString)
          }
          axisSet += (axiss)
        })
        classificationPrCurveMap.put(f._1, axisSet.toList)
      })
    }

    // Each matrix becomes a list of rows whose cells are truncated to Long. For example, the row
    // [3.0, 1.0] becomes "3,1".
    result.confusionMatrix.foreach(x => {
      val mat = new util.ArrayList[String]()
      x.rowIter.foreach(v => {
        mat.add(v.toArray.map(_.toLong).mkString(","))
      })
      confusionMatrixList.add(mat)
    })

    if (isCalcuGini) {
      // Each gini pair is flattened into one list, so pairs (a1,b1),(a2,b2) become [a1, b1, a2,
      // b2].
      result.ginis.foreach(f => {
        var axisSet = new mutable.ArrayBuffer[String]()
        f._2.foreach(x => {
          axisSet += (x._1.toString)
          axisSet += (x._2.toString)
        })
        classificationGinis.put(f._1, axisSet.toList)
      })
    }

    if (isCalcuLift) {
      result.liftCurve.foreach(f => {
        val axisSet = new mutable.ArrayBuffer[util.List[String]]()
        f._2.foreach(x => {
          val axiss: util.List[String] = new util.ArrayList[String]()
          for (i <- 0 to x.length - 1) {
            checkToAbort()
            axiss.add(x(i)._1.toString + "," + x(i)._2.toString)
          }
          axisSet += (axiss)
        })
        classificationLiftCurve.put(f._1, axisSet.toList)
      })
    }

    // Gain curves use the same "x,y" point format as ROC.
    result.gainCurve.foreach(f => {
      val axisSet = new mutable.ArrayBuffer[util.List[String]]()
      f._2.foreach(x => {
        val axiss: util.List[String] = new util.ArrayList[String]()
        for (i <- 0 to x.length - 1) {
          checkToAbort()
          axiss.add(x(i)._1.toString + "," + x(i)._2.toString)
        }
        axisSet += (axiss)
      })
      classificationGainCurve.put(f._1, axisSet.toList)
    })

    result.ksCurve.foreach(f => {
      val axisSet = new mutable.ArrayBuffer[util.List[String]]()
      f._2.foreach(x => {
        val axiss: util.List[String] = new util.ArrayList[String]()
        for (i <- 0 to x.length - 1) {
          checkToAbort()
          // A KS point carries two y values, so it is written as "x,y1,y2".
          axiss.add(x(i)._1.toString + "," + x(i)._2._1.toString + "," + x(i)._2._2.toString)
        }
        axisSet += (axiss)
      })
      classificationKsCurve.put(f._1, axisSet.toList)
    })
    result.labels.foreach(label=>labelList.add(label))
    result.confusionMatrix(0).toArray.mkString(",  ")
    // averageAccuracy and labelList are read later by generateModelInsight.
    averageAccuracy = result.averageAccuracy.toString

    //最好的模型的算法名称
    val bestModelCode = result.bestModel._1.hashCode()
    // Finds the original Model object (not just the PipelineModel) for the best pair, using the
    // hash-code map built while pairing.
    val bestModel = pipelineModelcode2Model.get(bestModelCode)

    bestModelLabel = pipelineModelcode2ModelNodeLabel.get(bestModelCode)

    //评估结果输出给输出端口
    val sparkSession = modelData.head._2.sparkSession
    //评估结果数据集
    val evalMineDataSet = getEvaMineDataSet(result, sparkSession)
    //set Outport value
    setOutPortValue("model", bestModel)
    // The "lab" port gets the best model's data set and the "out" port gets the summary table.
    setOutPortValue("lab", mDataset)
    setOutPortValue("out", evalMineDataSet)
  }

  /**
    * create EvalclassificationInsightData
    * 传送结果给前台进行展示的方法
    * @param execution - 当前任务的执行
    * @param port - 输出端口编码
    */
  override def generateModelInsight(execution: Execution, port: String): EvalclassificationInsightData = {
    // Copies the result fields from the last execute into one insight object for display. The
    // evaluation type is fixed as CLASSIFICATION_EVAL.
    val evalclassificationInsightData = new EvalclassificationInsightData(port)
    evalclassificationInsightData.setModelNames(modelNames)
    evalclassificationInsightData.setAverageAccuracy(averageAccuracy)
    evalclassificationInsightData.setMaxAccuracy(maxAccuracyMap)
    evalclassificationInsightData.setMinAccuracy(minAccuracyMap)
    evalclassificationInsightData.setClassificationPrecision(classificationPrecisionMap)
    evalclassificationInsightData.setClassificationRecall(classificationRecallMap)
    evalclassificationInsightData.setClassificationF1(classificationF1Map)
    evalclassificationInsightData.setClassificationRocCurve(classificationRocCurveMap)
    evalclassificationInsightData.setClassficationRocArea(classficationRocAreaMap)
    evalclassificationInsightData.setClassificationPrCurve(classificationPrCurveMap)
    evalclassificationInsightData.setClassficationPrArea(classficationPrAreaMap)
    evalclassificationInsightData.setAllModelcorrectRatio(classificationCorrectRatio)
    evalclassificationInsightData.setConfusionMatrix(confusionMatrixList)
    evalclassificationInsightData.setAlgName2CorrectRation(algName2CorrectRation)
    evalclassificationInsightData.setLabel2Index(label2Index)
    evalclassificationInsightData.setEvalType("CLASSIFICATION_EVAL")
    evalclassificationInsightData.setBestModelNodeLabel(bestModelLabel)
    evalclassificationInsightData.setLabelList(labelList)
    evalclassificationInsightData.setClassificationGinis(classificationGinis)
    evalclassificationInsightData.setClassificationLiftCurve(classificationLiftCurve)
    evalclassificationInsightData.setClassificationGainCurve(classificationGainCurve)
    evalclassificationInsightData.setClassificationKsCurve(classificationKsCurve)

    evalclassificationInsightData
  }

  /**
    * 获取标签列
    */
  def extactParam(mDset: MineDataSet):String={
    // Scans every attribute and returns the name of one whose role is exactly "label", or null
    // when none has it. If several match, the last one seen in the map's iteration order wins.
    val metas = mapAsScalaMap(mDset.getMeta.getAttributes)
    var labelAttr:String = null
    metas.map(f => {
      //get column of label
      if (f._2.getRole == "label") {
        labelAttr = f._1
      }
    })

    labelAttr
  }

  /**
    * 传给前台预测结果insight数据
    * @param execution - 当前的任务
    * @param nodeInsight - 对应算子的推送结果
    * @param port - 输出端口编码
    */
  override def generateResultInsightSummay(execution: Execution, nodeInsight: InsightData,port : String): Unit = {
    // With no insight object nothing is pushed. Otherwise only the per-algorithm correct ratios
    // are forwarded to the process insight.
    if (nodeInsight != null) {
      val readData = nodeInsight.asInstanceOf[EvalclassificationInsightData]
      var data: util.Map[String, Object] = new util.HashMap[String, Object]()
      data.put("algName2CorrectRation", readData.getAlgName2CorrectRation)
      generateClassificationEvaluationResultProcessInsightData(data, execution.getProcessInsightData)
    }
  }

  /**
    * 对输入数据集进行判断，返回预览数据、数据集元信息
    *
    * @param dataset - 数据集
    * @return   DatasetInsightData - 预览数据及元信息
    */
  override def getDatasetMeta(dataset: DataFrame,port: String,mineDataSet: MineDataSet): DatasetInsightData = {
    val di: DatasetInsightData = new DatasetInsightData(port)
    // Only the summary table from getEvaMineDataSet is reformatted. Every column is rebuilt as a
    // string so that percentages and blanks fit one schema.
    if (port.equals("out")) {
      val df = dataset
      val sparkSession = df.sparkSession
      val schema = df.schema
      val newSchema = schema.map(x => {
        StructField(x.name, StringType, x.nullable)
      })
      val rdd = df.rdd
      val newRdd = rdd.map(x => {
        //获取当前时间，并转成字符串
        val timestamp = x.getTimestamp(3)
        val curDate = new util.Date(timestamp.getTime)
        val dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        var newSeq: Seq[String] =
          Seq(x.getString(0), x.getString(1), x.getString(2), dateFormat.format(curDate), x.get(4).toString)
        val indexLable = x.getString(4)
        val rowSize = x.size
        // On accuracy rows every column from index 5 onward, total included, becomes a percent
        // with two decimals. For example, 0.8765 shows as "87.65%".
        if (indexLable.equals("准确率")) {
          for (i <- 5 until rowSize) {
            newSeq = newSeq :+ ((x.get(i).toString.toDouble * 100).formatted("%.2f") + "%")
          }
        } else if (indexLable.equals("召回率")) {
          // Recall rows format only the label columns as percents. The last (total) column is
          // shown as an empty string.
          for (i <- 5 until rowSize - 1) {
            newSeq = newSeq :+ ((x.get(i).toString.toDouble * 100).formatted("%.2f") + "%")
          }
          newSeq = newSeq :+ ("")
        } else if (indexLable.equals("F1值")) {
          // F1 values keep their scale with two decimals, for example 0.8 -> "0.80", and total is
          // blank.
          for (i <- 5 until rowSize - 1) {
            newSeq = newSeq :+ (x.get(i).toString.toDouble.formatted("%.2f"))
          }
          newSeq = newSeq :+ ("")
        }
        val row = Row.fromSeq(newSeq)
        row
      })
      val newDf = sparkSession.createDataFrame(newRdd, StructType(newSchema))
      di.setType(this.getNode.getNodeType)
      di.setNodeConfigId(this.getNode.getNodeConfigId)
      di.setResultTableData(getResuleTable(newDf, 100))
      di.setResultStatisticData(getResultStaticData(newDf))
      di.setResultStatisticDataNom(getResultStaticDataNom(newDf,mineDataSet))
      di.setColumnNum(newDf.columns.length)
      di.setRowNum(newDf.count())
    } else {
      // Other ports are previewed unchanged: up to 100 rows plus column statistics. The row count
      // runs a full count over the DataFrame.
      val df = dataset
      di.setType(this.getNode.getNodeType)
      di.setNodeConfigId(this.getNode.getNodeConfigId)
      di.setResultTableData(getResuleTable(df, 100))
      di.setResultStatisticData(getResultStaticData(df))
      di.setResultStatisticDataNom(getResultStaticDataNom(df,mineDataSet))
      di.setColumnNum(df.columns.length)
      di.setRowNum(df.count())
    }
    di
  }

  /**
   * Builds the summary table with one row per model, or three rows when isOutputLabel is on. The
   * Spark schema and the Meta are filled side by side. Attribute indexes follow the column order:
   * 0–4 for the fixed columns, then any label columns, then total.
   */
  def getEvaMineDataSet(result: ClassificationData, sparkSession: SparkSession): MineDataSet = {

    val evalMineDataSet = new MineDataSet()
    val evalMeta = new Meta()
    evalMeta.addAttribute(new Attribute(
      "pid", "pid", "STRING", "regular", 0))
    evalMeta.addAttribute(new Attribute(
      "pidName", "pidName", "STRING", "regular", 1))
    evalMeta.addAttribute(new Attribute(
      "modelName", "modelName", "STRING", "regular", 2))
    evalMeta.addAttribute(new Attribute(
      "createTime", "createTime", "STRING", "regular", 3))
    evalMeta.addAttribute(new Attribute(
      "category", "category", "STRING", "regular", 4))

    // A missing isOutputLabel parameter means false, so by default only one accuracy row is
    // produced per model.
    val isOutputLabel: Boolean = if (getString("isOutputLabel") == null) false else getBoolean("isOutputLabel")
    val sc = sparkSession.sparkContext
    var fields = Seq[StructField]()
    //参数名称字段
    fields = fields :+ (StructField("pid", StringType, true))
    fields = fields :+ (StructField("pidName", StringType, true))
    fields = fields :+ (StructField("modelName", StringType, true))
    fields = fields :+ (StructField("createTime", TimestampType, true))
    fields = fields :+ (StructField("category", StringType, true))
    //多标签列信息
    val labelNames = result.labels
    // The next free attribute index after the five fixed columns. It advances once per label
    // column, so total lands right after them.
    var idx:Int=5
    if (isOutputLabel) {
      labelNames.foreach(x => {
        // Hyphens are replaced in column names, so label "b-c" becomes column "label_b_c". With
        // labels "a" and "b-c", the columns sit at indexes 5 and 6 and total at 7.
        val newName= x.replaceAll("-","_")
        fields = fields :+ (StructField("label_" + newName, DoubleType, true))
        val attr = new Attribute("label_" + newName, "label_" + newName, "DOUBLE", "regular", idx)
        attr.setOutPutType(Attribute.OutputType.SILENT)
        evalMeta.addAttribute(attr)
        idx+=1
      })
    }
    //total列
    fields = fields :+ (StructField("total", StringType, true))
    evalMeta.addAttribute(new Attribute(
      "total", "total", "STRING", "regular", idx))

    //获取当前时间，并转成字符串
    val curDate = new util.Date()
    val dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    // Formatting and parsing back drops the milliseconds, so every row of one run shares a
    // whole-second timestamp.
    val curTime = Timestamp.valueOf(dateFormat.format(curDate))

    // The loop below only walks the labels, so the appended "total" entry is never used as a key
    // there.
    val colNames = labelNames :+ "total"
    //准确率
    val correctRatio = result.correctRatio
    //精准率
    val accuracy = result.classificationPrecision
    //召回率
    val recall = result.classificationRecall
    //F1值
    val cf1 = result.classificationF1

    val rows = new mutable.ArrayBuffer[Row]()
    // Model i takes its name from sourceModelNodeNames(i) and its ratio from correctRatio(i).
    // Per-class values are read as metric(label)(i).
    for (i <- 0 until correctRatio.length) {
      //pid,pidName,modelName,createTime,category,labels,total
      var accuracys: Array[Any] = Array()
      var recalls: Array[Any] = Array()
      var cf1s: Array[Any] = Array()

      val modelName=sourceModelNodeNames(i)
      val commonSeq = Seq[Any](pid, pidName,modelName, curTime)
      if (isOutputLabel) {
        //每个模型输出准确率、召回率、F1值三行
        accuracys = (("准确率" +: Array.ofDim[Any](labelNames.length)) :+ correctRatio(i).formatted("%.4f"))
        recalls = (("召回率" +: Array.ofDim[Any](labelNames.length)) :+ "")
        cf1s = (("F1值" +: Array.ofDim[Any](labelNames.length)) :+ "")
        for (j <- 0 until labelNames.length) {
          accuracys(j + 1) = accuracy(colNames(j))(i).toString.toDouble
          recalls(j + 1) = recall(colNames(j))(i).toString.toDouble
          cf1s(j + 1) = cf1(colNames(j))(i).toString.toDouble
        }
        var accuracySeq = commonSeq
        var recallsSeq = commonSeq
        var f1sSeq = commonSeq
        accuracys.foreach(x => accuracySeq = accuracySeq :+ x)
        rows += (Row.fromSeq(accuracySeq))
        recalls.foreach(x => recallsSeq = recallsSeq :+ x)
        rows += (Row.fromSeq(recallsSeq))
        cf1s.foreach(x => f1sSeq = f1sSeq :+ x)
        rows += (Row.fromSeq(f1sSeq))
      } else {
        //仅输出准确率一行
        accuracys = ("准确率" +: accuracys) :+ correctRatio(i).formatted("%.4f")
        // Without label columns, the row is the four common values, the category "准确率" and the
        // ratio as a four-decimal string.
        var accuracySeq = commonSeq
        accuracys.foreach(x => accuracySeq = accuracySeq :+ x)
        rows += (Row.fromSeq(accuracySeq))
      }
    }

    // The rows are built on the driver and then parallelized. Each row's length must match the
    // fields, which the isOutputLabel branches keep in step.
    val rdd = sc.parallelize(rows)
    val evauationDf = sparkSession.createDataFrame(rdd, StructType(fields))

    evalMineDataSet.setData(evauationDf)
    evalMineDataSet.setMeta(evalMeta)
    evalMineDataSet
  }

}
