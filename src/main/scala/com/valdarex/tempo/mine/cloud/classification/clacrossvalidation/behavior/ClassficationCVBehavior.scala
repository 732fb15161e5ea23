/*
 * Runs k-fold cross-validation of a classification sub-process embedded in a control node. Each
 * input dataset is split into train/validation folds, and the sub-process XML is run on each
 * training fold to collect fitted pipelines. It is then run once more on the full data to produce
 * the model and data written to the output ports. Each fold's pipeline scores its validation half;
 * the per-fold confusion matrices, their sum, and precision, recall and overall accuracy for each
 * are kept in fields that generateModelInsight reads, so execute must run first.
 */
package com.valdarex.tempo.mine.cloud.classification.clacrossvalidation.behavior

import java.io.StringReader
import javax.xml.parsers.SAXParserFactory

import breeze.linalg.{DenseMatrix => BDM}
import com.valdarex.tempo.mine.base.utils.MineBaseUtil
import com.valdarex.tempo.mine.cloud.classification.clacrossvalidation.ClacrossvalidationInsightData
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{Attribute, Meta, MineDataSet, Model}
import com.valdarex.tempo.mine.operator.impl.{ControlBehavior, ControlNodeImpl}
import com.valdarex.tempo.mine.operator.vectorutils.VectorSupport
import com.valdarex.tempo.mine.server.executor.Executor
import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.tempo.algorithm.classification.crossvalidation.CrossValidation
import org.apache.spark.ml.tempo.algorithm.dataprocess.classification.{C50PreprocessorModel, ClassificationPreprocess, ClassificationPreprocessModel}
import org.apache.spark.mllib.evaluation.MulticlassMetrics
import org.apache.spark.mllib.linalg._
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{DataFrame, Dataset, Row}
import org.dom4j.io.SAXReader
import org.dom4j.{Document, Element}

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer
import scala.xml.transform.{RewriteRule, RuleTransformer}
import scala.xml.{Elem, Node, Null, UnprefixedAttribute, XML}
import scala.collection.JavaConverters._

/**
  * 分类交叉验证控制节点执行类
  */
class ClassficationCVBehavior extends ControlBehavior {

  /**
   * Last Model returned by the full-data run of the sub-process; execute copies its data and
   * producer info into the model it publishes.
   */
  var classifiers: Model = null
  var labelsValue = Array[String]()
  /**
   * One matrix per fold with rows as predictions and columns as labels, followed after summing by
   * their total as the last entry.
   */
  var confusionMatrix = new ArrayBuffer[Matrix]()
  var confusionMatrixList: java.util.List[java.util.List[java.util.List[java.lang.Double]]] = null
  /**
   * precisionArr, recallArr and meanAccucyArr get one entry per matrix in confusionMatrix, in the
   * same order, so the last entry belongs to the summed matrix.
   */
  var precisionArr = new ArrayBuffer[Array[Double]]()
  var recallArr = new ArrayBuffer[Array[Double]]()
  var meanAccucyArr = new ArrayBuffer[Double]
  /**
   * One [trainCount, validationCount] pair per fold, in fold order.
   */
  var numTrainAndValition = new ArrayBuffer[Array[Int]]()
  var mDset: MineDataSet = null
  var modelPorts: ArrayBuffer[String] = null
  var dataPorts: ArrayBuffer[String] = null

  /**
   * Returns an n×n matrix with rows as true labels and columns as predictions; a pair whose label
   * or prediction is not in labels is not counted.
   */
  def confusionMatrix(predictionAndLabels: RDD[(Double, Double)],
                      labels: Array[Double]): Matrix = {
    val confusions = predictionAndLabels.map { case (prediction, label) =>
      ((label, prediction), 1)
    }.reduceByKey(_ + _).collectAsMap()
    val n = labels.length
    val values = Array.ofDim[Double](n * n)
    var i = 0
    while (i < n) {
      var j = 0
      while (j < n) {
        // Column-major layout: row i, column j sits at i + j*n. With labels [0,1], the pair
        // (prediction 1, label 0) lands at row 0, column 1, which is values(2).
        values(i + j * n) = confusions.getOrElse((labels(i), labels(j)), 0).toDouble
        j += 1
      }
      i += 1
    }
    Matrices.dense(n, n, values)
  }

  /**
    * 执行入口
    *
    * @param execution 执行器
    */
  def execute(execution: Execution): Unit = {
    // A fixed seed keeps the fold split identical between runs.
    val seed = 12344L
    val numFolds: Int = getInt("numFolds")
    modelPorts = new ArrayBuffer[String]()
    dataPorts = new ArrayBuffer[String]()
    val currentNode = this.getNode.asInstanceOf[ControlNodeImpl]
    val inScopes = currentNode.getInScope
    val outScopes = currentNode.getOutScope
    val subProcessXML = currentNode.getContentXML
    // 解析时不加载外部实体
    val parserFactory = SAXParserFactory.newInstance()
    parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    // This dom4j document is only read by util.getInfo to find the algorithm node type.
    val doc = new SAXReader(parserFactory.newSAXParser().getXMLReader).read(new StringReader(subProcessXML))
    val (pArrs, algoritm) = util.getInfo(doc)
    // The same XML is parsed again as a scala.xml tree so ProcessInsinght can rewrite it; the
    // rewritten string becomes the sub-process that is executed.
    val xml = XML.withSAXParser(parserFactory.newSAXParser()).loadString(subProcessXML)
    val rule = new RuleTransformer(new ProcessInsinght("insight"))
    val paramXml = rule.transform(xml)
    val subProcess = paramXml(0).toString()
    //核心代码
    val cv = new CrossValidation(numFolds, seed)
    val pipeArr = new ArrayBuffer[PipelineModel]()
    var validationArr = new Array[Dataset[Row]](numFolds)
    var labelNnumeric = ""
    var featuresAndLabel = new ArrayBuffer[String]()
    var splitData: Array[(Dataset[Row], Dataset[Row])] = Array()
    val inParam = new java.util.HashMap[String, Object]()
    val outParam = new java.util.HashMap[String, Object]()
    // Every output port is declared with a null value before the sub-process is executed.
    for (i <- 0 to outScopes.size() - 1) {
      var port = outScopes.get(i)
      outParam.put(port, null)
    }
    var orgCols: Array[String] = null
    var meta: Meta = null
    if (inScopes.size() > 0) {
      //数据切分
      for (i <- 0 to inScopes.size() - 1) {
        var port = inScopes.get(i)
        val inDataSet = getInPortValue(port).asInstanceOf[MineDataSet]
        meta = inDataSet.getMeta
        val inDataFrame = inDataSet.getData.asInstanceOf[DataFrame]
        orgCols = inDataFrame.schema.fieldNames
        val label = util.getLabel(inDataSet)
        val featuresTemp = util.getFeature(inDataSet)
        var features = new ArrayBuffer[String]()
        featuresTemp.foreach(f => {
          if (inDataFrame.columns.contains(f)) {
            features.append(f)
          }
        }
        )
        // The label is appended last, after the feature columns found in the frame.
        featuresAndLabel = features :+ label
        //c50不需要分类预处理
        if (algoritm == "c50tree") {
          // With c50tree the raw frame is split directly; other algorithms are split after the
          // preprocessing model has added its numeric label and feature columns.
          splitData = cv.getSpiltData(inDataFrame, label)
        } else {
          val labelCopy = label
          val processer = new ClassificationPreprocess()
          processer.setFeatureCols(features.toArray)
            .setLabelCol(labelCopy)
            .setIsAssess(true)
            .setLabelNumeric(MineBaseUtil.verifyCol("label_numeric_yyy", inDataFrame))
          val processModel = processer.fit(inDataFrame)
          processModel
            .setFeatureInputCols(features.toArray)
            .setFeatureOutputCol(MineBaseUtil.verifyCol("featureoutput_yyy", inDataFrame))
            .setLabelInputCol(labelCopy)
          val processData = processModel.transform(inDataFrame)
          processData.show()
          splitData = cv.getSpiltData(processData, label)
        }
        // This is reassigned for each input port, so only the latest port's validation halves are
        // scored later.
        validationArr = splitData.map(f => f._2)
        // Each fold's training half is bound to the input port and the sub-process is run on it.
        // Each Model in its result is appended to pipeArr, so with one model per run pipeArr lines
        // up with validationArr by fold.
        splitData.foreach(childDataFrame => {
          numTrainAndValition.append(Array(childDataFrame._1.count().toInt, childDataFrame._2.count().toInt))
          val childMineDataSet = new MineDataSet
          childMineDataSet.setData(childDataFrame._1)
          childMineDataSet.setMeta(inDataSet.getMeta)
          inParam.put(port, childMineDataSet)
          if (subProcess != null) {
            // run subProcess
            val result = Executor.excute(subProcess, inParam, outParam)
            // 如果结果不为空则把数据放入modelarray
            if (result != null) {
              var keys = result.keySet().toArray()
              var i = 0
              while (i < keys.length) {
                val key = keys.apply(i).asInstanceOf[String]
                result.get(key) match {
                  //如果是模型则加入pipeArr
                  case model: Model => pipeArr.append(model.getData.asInstanceOf[PipelineModel])
                  case _ =>
                }
                i += 1
              }
            }
          }
        })
      }
      //模型训练
      for (i <- 0 to inScopes.size() - 1) {
        var port = inScopes.get(i)
        val inDataSet = getInPortValue(port).asInstanceOf[MineDataSet]
        val inDataFrame = inDataSet.getData.asInstanceOf[DataFrame]
        val mineDataSet1 = new MineDataSet
        mineDataSet1.setData(inDataFrame)
        mineDataSet1.setMeta(inDataSet.getMeta)
        inParam.put(port, mineDataSet1)
        //子流程不为空则执行子流程
        if (subProcess != null) {
          // run subProcess
          val result = Executor.excute(subProcess, inParam, outParam)
          // 记录子流程输出的模型和数据及其端口
          if (result != null) {
            var keys = result.keySet().toArray()
            var j = 0
            while (j < keys.length) {
              val key = keys.apply(j).asInstanceOf[String]
              result.get(key) match {
                case model: Model =>
                  classifiers = model
                  modelPorts = modelPorts :+ key
                case mset =>
                  mDset = mset.asInstanceOf[MineDataSet]
                  dataPorts = dataPorts :+ key
              }
              j += 1
            }
          }
        }
      }
    }
    // The label mapping comes from the first stage of the first fold's pipeline, which must be the
    // preprocessor type matching the algorithm. Sorting labelMap by key orders labelsValue by
    // numeric label index.
    if (algoritm == "c50tree") {
      val classPreProcessModel: C50PreprocessorModel = pipeArr.apply(0).stages.apply(0).asInstanceOf[C50PreprocessorModel]
      labelNnumeric = classPreProcessModel.getLabelNumeric
      labelsValue = classPreProcessModel.labelMap.toArray.sortBy(f => f._1).map(f => f._2)
    } else {
      val classPreProcessModel: ClassificationPreprocessModel = pipeArr.apply(0).stages.apply(0).asInstanceOf[ClassificationPreprocessModel]
      labelNnumeric = classPreProcessModel.getLabelNumeric
      labelsValue = classPreProcessModel.labelMap.toArray.sortBy(f => f._1).map(f => f._2)
    }
    val labelsValueLength = labelsValue.length

    // zip stops at the shorter array, so only folds that have both a pipeline and a validation set
    // are scored.
    val modeldata = pipeArr.toArray zip validationArr
    val vs = new VectorSupport(meta)
    val res = new ArrayBuffer[Dataset[Row]]()
    // Each validation fold is converted by VectorSupport, transformed by its fold's pipeline, and
    // cleaned again before scoring.
    modeldata.foreach({ case (piplineModel, data) =>
      val df = vs.getDf(data)
      val ds = piplineModel.transform(df)
      res.append(vs.cleanDf(ds))
    }
    )
    res.toArray.foreach(f => {
      // The prediction column is the first new column, absent from the input schema, whose name
      // contains "prediction".
      val predictionCol = f.schema.fieldNames.filter(f => !orgCols.contains(f) && f.contains("prediction")).apply(0)
      // Both the prediction column and the numeric label column are read as doubles.
      val predictionAndLabels = f.select(predictionCol, labelNnumeric).rdd.map(row => (row.getDouble(0), row.getDouble(1)))
      new MulticlassMetrics(predictionAndLabels)
      // Class indices 0..n-1 are used as label values to match the numeric label encoding.
      // Transposing puts predictions on rows and true labels on columns, the orientation
      // util.getPrecisionAndRecall expects.
      confusionMatrix.append(this.confusionMatrix(predictionAndLabels, labelsValue.zipWithIndex.map(f => f._2.toDouble)).transpose)
    })
    //混淆矩阵求和
    val confuseArr = Array[Double](labelsValueLength * labelsValueLength)

    // Fold matrices are summed element by element into a plain row-indexed array.
    val mat: Array[Array[Double]] = Array.ofDim(labelsValueLength, labelsValueLength)
    confusionMatrix.toArray.foreach(f => for (i <- 0 until f.numRows; j <- 0 until f.numCols) {
      mat(i)(j) += f(i, j)
    })
    // BDM built from rows keeps its data column-major with isTranspose false, which is the layout
    // the mllib DenseMatrix constructor reads.
    val bm = BDM(mat: _*)
    val confuseMatrixSum = new DenseMatrix(labelsValueLength, labelsValueLength, bm.data, bm.isTranspose)
    // The total is appended after the folds, so every metric list has numFolds + 1 entries with
    // the overall figures last.
    confusionMatrix.append(confuseMatrixSum)
    confusionMatrix.toArray.foreach(f => {
      val (precision, recall, meanPresion) = util.getPrecisionAndRecall(f)
      precisionArr.append(precision.toArray)
      recallArr.append(recall.toArray)
      meanAccucyArr.append(meanPresion)
    })
    val nodeTypeId = this.getNode.getNodeConfigId()
    val id = this.getNode.getId()
    // The published model carries the full-data classifier's data under this node's config id and
    // id, and it is placed on every recorded model port.
    val model = new Model(nodeTypeId, id, classifiers.getData)
    model.setProducerNodeLabel(classifiers.getProducerNodeLabel())
    model.setProducerNodeId(classifiers.getProducerNodeId())
    model.setInsightData(classifiers.getInsightData())
    modelPorts.foreach(port => this.setPortValue(port, model))
    dataPorts.foreach(port => this.setPortValue(port, mDset))

  }

  /**
    * 把array转为java的ArrayList
    *
    * @param source array
    * @return 转换后的列表
    */
  def convertArrayToJava(source: ArrayBuffer[Double]): java.util.List[java.lang.Double] = {
    var res = new java.util.ArrayList[java.lang.Double]
    source.foreach(f => res.add(f))
    res
  }

  /**
    * 展示
    *
    * @param execution 执行器
    * @param port      端编码
    * @return 模型展示数据对象
    */
  override def generateModelInsight(execution: Execution, port: String): ClacrossvalidationInsightData = {
    // The returned object is filled only for ports of type "model"; other ports get an empty
    // insight.
    val insightdata = new ClacrossvalidationInsightData(port)
    val portType = this.getOutPortObjByCode(port).getType()

    val precisionList = precisionArr.map(f => {
      val row: java.util.List[java.lang.Double] = new java.util.ArrayList[java.lang.Double]()
      f.foreach(x => row.add(x))
      row
    })
    val recallArrList = recallArr.map(f => {
      val row: java.util.List[java.lang.Double] = new java.util.ArrayList[java.lang.Double]()
      f.foreach(x => row.add(x))
      row
    })
    confusionMatrixList = confusionMatrix.map(f => {
      val M = f.numRows
      val N = f.numCols
      // Converts each column-major matrix to row lists: element (i, j) is read from index i + j*M.
      val confusionMatrix2Arr = (0 until M).map(i => (0 until N).map(j => (f.toArray(i + j * M): java.lang.Double)).toList.asJava).toList.asJava
      confusionMatrix2Arr
    }).toList.asJava
    val numTrainAndValitionList = numTrainAndValition.map(f => {
      val row: java.util.List[Integer] = new java.util.ArrayList[Integer]()
      f.foreach(x => row.add(x))
      row
    })
    if (portType == "model") {
      insightdata.setLabelsValue(labelsValue.toList.asJava)
      insightdata.setPrecisionArr(precisionList.toList.asJava)
      insightdata.setRecallArr(recallArrList.toList.asJava)
      insightdata.setConfusionMatrix(confusionMatrixList)
      insightdata.setNumTrainAndValition(numTrainAndValitionList.asJava)
      insightdata.setMeanAccucyArr(convertArrayToJava(meanAccucyArr))
    }
    insightdata
  }
}

/**
 * Helpers for the cross-validation node: metrics from confusion matrices, label and feature
 * columns from metadata, and algorithm lookup in the sub-process XML.
 */
object util {

  /**
    * 根据混淆矩阵计算分类精度和召回率
    *
    * @param counts 混淆矩阵
    * @return 精度,召回率,平均精度
    */
  def getPrecisionAndRecall(counts: Matrix): (mutable.ArrayBuffer[Double], mutable.ArrayBuffer[Double], Double) = {
    // Expects rows as predictions and columns as true labels. Precision divides each diagonal
    // entry by its row sum, recall by its column sum, and a zero sum gives 0. The mean is the
    // trace over the total, which is accuracy.
    val numRows = counts.numRows
    val numCols = counts.numCols
    val colSums = new Array[Double](numCols)
    val rowSums = new Array[Double](numRows)
    val colMajorArr = counts.toArray
    val colMajorArrLength = colMajorArr.length
    var i = 0
    while (i < colMajorArrLength) {
      val elem = colMajorArr(i)
      // Walking the column-major array, index i belongs to column i / numRows and row i % numRows.
      // Example: [[3,1],[2,4]] gives row sums [4,6] and column sums [5,5], so precision is [0.75,
      // 0.667], recall is [0.6, 0.8] and the mean is 7/10 = 0.7.
      colSums(i / numRows) += elem
      rowSums(i % numRows) += elem
      i += 1
    }
    val digVector = new ArrayBuffer[Double]()
    // The diagonal is read for numCols entries, so the matrix is assumed square.
    for (i <- 0 until numCols) {
      digVector.append(counts(i, i))
    }
    val precision = digVector.zip(rowSums).map(f => {
      if (f._2 == 0) {
        0
      } else {
        f._1.toDouble / f._2
      }
    })

    val recall = digVector.zip(colSums).map(f => {
      if (f._2 == 0) {
        0
      } else {
        f._1.toDouble / f._2
      }
    })

    val meanPresion = if (rowSums.sum == 0) {
      0
    } else {
      digVector.sum / rowSums.sum
    }

    (precision, recall, meanPresion)
  }

  /**
    * 获取端口数据中的有效列的字段。
    *
    * @param sourceMeta 端口元数据
    * @return 有效的列
    */
  def getUsedColsMeta(sourceMeta: Meta): Meta = {
    var usedColsMeta: Meta = null
    // Null or empty metadata yields null rather than an empty Meta.
    if (sourceMeta == null || sourceMeta.getAttributes.size() <= 0) {
      return usedColsMeta
    }

    val meta = new Meta
    val sourceAtrrs = sourceMeta.getAttributes
    val attrs = new java.util.HashMap[String, Attribute]()
    meta.setAttributes(attrs)
    val keySet = sourceAtrrs.keySet().toArray().map(f => f.toString)

    for (key <- keySet) {
      val attr = sourceAtrrs.get(key)
      // Only attributes with role "prediction" or "label" are kept; all others are dropped.
      if (attr.getRole.equals("prediction") || attr.getRole.equals("label")) {
        attrs.put(key, attr)
      }
    }
    meta
  }

  /**
    * 获取自变量
    *
    * @param mDset 端口数据
    * @return 自变量
    */
  def getFeature(mDset: MineDataSet): ArrayBuffer[String] = {
    val metas = getUsedColsMeta(mDset.getMeta).getAttributes
    val features = new ArrayBuffer[String]()
    val keySet = metas.keySet().toArray().map(f => f.toString)
    for (key <- keySet) {
      val attr = metas.get(key)
      // Attributes with role "prediction" are the features. A TEMPO_VECTOR attribute is expanded
      // into the names of its member attributes, and the order follows the maps' key iteration.
      if (attr.getRole.equals("prediction")) {
        if ("TEMPO_VECTOR".equals(attr.getType)) {
          val meta = attr.getTempoVectorMeta
          val vectorAttrs = meta.getAttributes
          val vetorKeySet = vectorAttrs.keySet().toArray().map(f => f.toString)
          vetorKeySet.foreach(vectorkey => {
            val vectorAttr = vectorAttrs.get(vectorkey)
            features.append(vectorAttr.getName)
          })
        } else {
          features.append(attr.getName)
        }
      }
    }
    features
  }

  /**
    * 获取因变量
    *
    * @param mDset 端口数据
    * @return 返回因变量
    */
  def getLabel(mDset: MineDataSet): String = {
    val metas = util.getUsedColsMeta(mDset.getMeta).getAttributes
    val keySet = metas.keySet().toArray().map(f => f.toString)
    // The first attribute with role "label" that is not a TEMPO_VECTOR gives the label name; an
    // empty string is returned when none exists.
    keySet.find(key => {
      val attr = metas.get(key)
      attr.getRole.equals("label") && !attr.getType.equals("TEMPO_VECTOR")
    }) match {
      case Some(key) => metas.get(key).getName
      case _ => ""
    }
  }

  def getInfo(doc: Document): (Array[String], String) = {
    //得到根节点
    val node: Element = doc.getRootElement()
    val op = node.elementIterator()
    var parms = new ArrayBuffer[String]()
    var algorithm = ""
    // Only direct children of the root are scanned. For each whose entry attribute contains the
    // classification package, its nodeType becomes the algorithm (a later match overwrites an
    // earlier one), and every child element's key attribute is collected as a parameter.
    while (op.hasNext()) {
      val tmp = op.next().asInstanceOf[Element]
      if (tmp.attribute("entry") != null && tmp.attribute("entry").getValue.contains("com.valdarex.tempo.mine.cloud.classification")) {
        algorithm = tmp.attributeValue("nodeType")
        val pa = tmp.elementIterator()
        while (pa.hasNext) {
          val tmpa = pa.next().asInstanceOf[Element]
          val ll = tmpa.attribute("key").getValue
          parms.append(ll)
        }
      }
    }
    (parms.toArray, algorithm)
  }
}

// 给process元素加上subInsight="on"属性
class ProcessInsinght(name: String) extends RewriteRule {
  /**
   * RuleTransformer applies this rule to every node of the tree, so each element labelled process
   * gets subInsight="on", and all other nodes are returned unchanged.
   */
  override def transform(n: Node): Seq[Node] = n match {
    case e: Elem if e.label == "process" => {
      val nattr: UnprefixedAttribute = new UnprefixedAttribute("subInsight", "on", Null);
      return e.asInstanceOf[xml.Elem] % nattr
    }
    case _ => n
  }
}
