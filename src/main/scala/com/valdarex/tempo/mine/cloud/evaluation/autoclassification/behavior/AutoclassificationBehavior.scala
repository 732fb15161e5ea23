/*
 * Runs an automatic classification search and publishes the winning model. doExecute reads the
 * dataset on port "exa", the label, the features and the per-algorithm settings, builds one tuning
 * tuple per algorithm and passes them to AutoClassification, which returns every candidate result
 * plus the index of the best one. The best candidate's name selects a branch that copies its
 * algorithm-specific details into the mutable fields. createModelInsightData and
 * generateModelInsight read those fields back through the same name-based mapping, so they only
 * show the details after doExecute has run. The best pipeline goes out as a Model, and the best
 * candidate's output data goes back out on "exa".
 */
package com.valdarex.tempo.mine.cloud.evaluation.autoclassification.behavior

import java.util

import com.alibaba.fastjson.JSON
import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.cloud.classification.behavior.ClassificationBehavior
import com.valdarex.tempo.mine.cloud.evaluation.autoclassification.AutoclassificationInsightData
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{Meta, MineDataSet, Model}
import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.tempo.algorithm.classification.autoclassification.AutoClassification
import org.apache.spark.ml.tempo.algorithm.classification.svm.SVMMutilClassModel
import org.apache.spark.ml.tempo.algorithm.dataprocess.classification.ClassificationPreprocessModel
import org.apache.spark.mllib.linalg.{Matrix, Vector}
import org.apache.spark.sql.DataFrame

import scala.collection.JavaConversions._
import scala.collection.mutable.ArrayBuffer

/**
 * Result of getBestAlgId: the candidate's full name with its suffix, its chosen parameters, and a
 * producer id built from the tuple's ninth element, so 3 gives "AutoClassification_3".
 */
case class BestModel(bestAlgName: String, bestParams: Map[String, String], bestAlgId: String)

/**
 * All details of the last run live in the vars below. Only the ports, equationList and coefsTable
 * are re-created in doExecute; the other collections are created once per instance and are only
 * appended to.
 */
class AutoclassificationBehavior extends ClassificationBehavior {

  /**
   * Text of the winning tree model, filled by the randomforest, c50tree, decisiontree and id3
   * branches.
   */
  var treeString = ""
  var equationList = new util.ArrayList[String]()
  var coefsTable = new util.ArrayList[util.ArrayList[String]]()
  var bestModelName = ""
  /**
   * Parameter map of the best candidate, copied into every insight as a Java map.
   */
  var params: Map[String, String] = Map()
  var modelPorts: ArrayBuffer[String] = _
  var dataPorts: ArrayBuffer[String] = _
  var inputMeta: Meta = _
  var inputCols: Array[String] = _
  var outputCols: Array[String] = _
  var outputDf: DataFrame = _
  var intputDf: DataFrame = _
  /**
   * Read from config on each run; it gates whether var2Importance is put into the insight.
   */
  var isGetImportance: Boolean = false
  /**
   * Feature importance taken from the seventh element of the best candidate tuple.
   */
  var var2Importance = scala.collection.mutable.Map[String, Double]()

  /**
   * Per-round model weights from entry 0 of the adaboost detail list; errorList holds entry 1.
   */
  var modelWeightList = new util.ArrayList[java.lang.Double]() // adaboost
  var errorList = new util.ArrayList[java.lang.Double]()

  /**
   * Set only in the svm branch; getInsightData reads its first stage and rsModel to build the
   * pairwise weights.
   */
  var pipe: PipelineModel = _
  var rsModel: SVMMutilClassModel = _

  // lda
  var bestProjectionVectorM: util.Map[String, util.List[java.lang.Double]] = _
  /**
   * Java views of the String-keyed arrays in entries 0 and 1 of the lda detail list, each array
   * turned into a list of boxed doubles.
   */
  var centerVectorM: util.Map[String, util.List[java.lang.Double]] = _

  // l1l2
  var samples = new util.ArrayList[util.List[java.lang.Double]]()
  /**
   * The l1l2sparseiteration fields: class names, intercepts and coefficient rows. kernelType is
   * never reassigned here, so the insight always reports "poly".
   */
  var clsNameList = new util.ArrayList[String]() // clsNames
  var kernelType = "poly"
  var intercepts = new util.ArrayList[java.lang.Double]() // 截距
  var weights = new util.ArrayList[util.List[java.lang.Double]]() // 系数

  // bayesnet
  var modelInfoXml: String = ""

  // gdbt
  var treeStringGDBT = scala.collection.mutable.Map[String, String]()

  // neuralnetwork
  var layArr = new util.ArrayList[Integer]()
  /**
   * Neural-network labels from entries 5 and 2 of the detail list; weightMapJ and thetaMapJ use
   * the layer index as a string key, so 0 becomes "0".
   */
  var inputLabelArr = new util.ArrayList[String]()
  var outputLabelArr = new util.ArrayList[String]()
  var weightMapJ = new util.HashMap[String, util.ArrayList[util.ArrayList[java.lang.Double]]]()
  var thetaMapJ = new util.HashMap[String, util.ArrayList[java.lang.Double]]()

  // naviebayes
  var tableInfo = new util.ArrayList[util.ArrayList[String]]() // 每一列是一个属性下的各个值的条件概率
  var classesArray = new util.ArrayList[String]() // array<string>


  /**
   * Throws MineException "ALG-E112" when the dataset has no label and "ALG-E156" when algNameList
   * cannot be read. All other failures propagate unchanged.
   */
  def doExecute(execution: Execution): Unit = {
    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
    val id = this.getNode.getId
    val df = mDset.getData.asInstanceOf[DataFrame]
    val label: String = getLabel(mDset)
    val featuresTemp = getFeature(mDset)
    val features = new ArrayBuffer[String]()
    // Keeps, in their configured order, only the feature names that exist as columns in df; names
    // that are not columns are dropped without an error.
    featuresTemp.map(x => {
      if (df.columns.contains(x)) features.append(x)
    })

    if (label == null) {
      val e = new MineException()
      e.setCode("ALG-E112")
      throw e
    }

    // Re-created on each run so logistic-regression output from an earlier run is not carried
    // over.
    modelPorts = new ArrayBuffer[String]()
    dataPorts = new ArrayBuffer[String]()
    equationList = new util.ArrayList[String]()
    coefsTable = new util.ArrayList[util.ArrayList[String]]()
    // Each id string becomes an Int; a non-numeric id throws NumberFormatException before any
    // training starts.
    val algIdList: List[Int] = getList("algIdList").toList.map(x => x.toInt)

    var algNameList: List[String] = Nil
    try {
      algNameList = getList("algNameList").toList
    } catch {
      case ex: Exception => {
        val e = new MineException
        e.setCode("ALG-E156")
        throw e
      }
    }
    val isCrossValidList: List[Boolean] = getList("isCrossValidList").toList.map(x => x.toBoolean)
    val paramMethodList: List[String] = getList("paramMethodList").toList

    // Keys are the algorithm's position as a string ("0", "1", ...), and each value is a list of
    // JSON array strings read by position.
    val autoParamSetList: util.Map[String, util.List[String]] = getMapList("autoParamSet")
    val kNum = getInt("kNum")
    isGetImportance = getBoolean("isGetImportance")

    // One six-slot tuple per entry of paramMethodList, in the same order. Which slots are filled
    // depends on the tuning method.
    var autoParamSet: List[(Array[String], Array[Array[String]], Array[Double], Array[Double], Array[Double], Array[String])] = List()
    for (i <- 0 until paramMethodList.length) {
      val istr = i.toString
      val methodStr = paramMethodList(i)
      // "default" fills every slot with null.
      if (methodStr.equals("default")) {
        autoParamSet = autoParamSet :+ (null, null, null, null, null, null)
      } else if (methodStr.equals("grid")) {
        val v0: Array[String] = JSON.parseArray(autoParamSetList.get(istr)(0)).map(_.toString).toArray
        val v1: Array[Double] = JSON.parseArray(autoParamSetList.get(istr)(1)).map(_.toString.toDouble).toArray
        val v2: Array[Double] = JSON.parseArray(autoParamSetList.get(istr)(2)).map(_.toString.toDouble).toArray
        val v3: Array[Double] = JSON.parseArray(autoParamSetList.get(istr)(3)).map(_.toString.toDouble).toArray
        val v4: Array[String] = JSON.parseArray(autoParamSetList.get(istr)(4)).map(_.toString).toArray
        autoParamSet = autoParamSet :+ (v0, null, v1, v2, v3, v4)
      } else if (methodStr.equals("list")) {
        val v0: Array[String] = JSON.parseArray(autoParamSetList.get(istr)(0)).map(_.toString).toArray
        val v1: Array[Array[String]] = JSON.parseArray(autoParamSetList.get(istr)(1)).map(x => x.toString.split(",")).toArray
        autoParamSet = autoParamSet :+ (v0, v1, null, null, null, null)
      }
    }

    // Returns the array of candidate tuples and the index of the best one. The tuple layout is
    // given by getBestAlgId's parameter: name, params, pipeline, data, Double, Matrix, importance
    // map, detail list, Int.
    val resDataAndModel = new AutoClassification()
      .autoClassificationProcess(df, features.toArray, label, algIdList, algNameList, isCrossValidList,
        paramMethodList, kNum, isGetImportance, autoParamSet)
    val bestInd = resDataAndModel._2
    val bestRes = resDataAndModel._1(bestInd)
    val (bestModel, bestData) = (bestRes._3, bestRes._4)
    val bestParameter = bestRes._2
    var2Importance = bestRes._7
    params = bestParameter

    val nodeTypeId = this.getNode.getNodeConfigId
    // 获取最佳模型名称
    bestModelName = bestRes._1.substring(0, bestRes._1.lastIndexOf('_'))
    // Detail list whose entries and types depend on the algorithm. Each branch below casts the
    // positions it needs, so a mismatch throws ClassCastException.
    val bestModelList = bestRes._8

    bestModelName match {
      case "randomforest" =>
        // Each pass overwrites treeString, so only the last element's text is kept. An empty list
        // leaves the earlier value.
        var r: Int = 0
        while (r < bestModelList.length) {
          treeString = bestModelList(r).toString
          r = r + 1
        }
      case "logisticregression" =>
        var i: Int = 0
        var equations: Array[String] = null
        var table: Array[Array[String]] = null
        var modelPorts: ArrayBuffer[String] = null
        // Reads entry 0 as the equation strings and entry 1 as the coefficient table. Each table
        // row becomes its own Java list in coefsTable.
        while (i < bestModelList.length) {
          equations = bestModelList(0).asInstanceOf[Array[String]]
          table = bestModelList(1).asInstanceOf[Array[Array[String]]]
          i = i + 1
        }
        equations.foreach(equationList.add)
        table.foreach(x => {
          val table: util.ArrayList[String] = new util.ArrayList[String]()
          x.foreach(i => {
            table.add(i)
          })
          coefsTable.add(table)
        })
      case "adaboost" =>
        val modelWeights: Array[Double] = bestModelList(0).asInstanceOf[Array[Double]]
        modelWeights.foreach(modelWeightList.add(_))
        val errorArr: Array[Double] = bestModelList(1).asInstanceOf[Array[Double]]
        errorArr.foreach(errorList.add(_))
      case "c50tree" =>
        var r: Int = 0
        while (r < bestModelList.length) {
          treeString = bestModelList(r).toString
          r = r + 1
        }
      case "decisiontree" =>
        var r: Int = 0
        while (r < bestModelList.length) {
          treeString = bestModelList(r).toString
          r = r + 1
        }
      case "gbtclassification" =>
        // Entry 0 is the map of tree strings, kept as-is and turned into a Java map only when the
        // insight is built.
        treeStringGDBT = bestModelList(0).asInstanceOf[scala.collection.mutable.Map[String, String]]
      case "id3" =>
        var r: Int = 0
        while (r < bestModelList.length) {
          treeString = bestModelList(r).toString
          r = r + 1
        }
      // Nothing is copied for knn, so its insight holds only the name, the parameters and the
      // optional importance.
      case "knn" =>
      case "lda" =>
        // Each Array[Double] is boxed into a java List. The mutable map result becomes a java Map
        // through the JavaConversions implicits.
        bestProjectionVectorM = bestModelList(0).asInstanceOf[scala.collection.mutable.Map[String, Array[Double]]].map(f => f._1 -> seqAsJavaList(f._2.toList.map(Double.box)))
        centerVectorM = bestModelList(1).asInstanceOf[scala.collection.mutable.Map[String, Array[Double]]].map(f => f._1 -> seqAsJavaList(f._2.toList.map(Double.box)))
      case "svm" =>
        // Keeps the whole best pipeline, whose first stage holds the label map, together with the
        // SVM model at entry 2.
        pipe = bestRes._3
        rsModel = bestModelList(2).asInstanceOf[SVMMutilClassModel]
      case "l1l2sparseiteration" =>
        // Entries 0 to 3 are sample vectors, class names, coefficient rows and intercepts. A null
        // sample array leaves samples unchanged.
        val svc: Array[Array[Double]] = bestModelList(0).asInstanceOf[Array[Array[Double]]]
        val clsNames: Array[String] = bestModelList(1).asInstanceOf[Array[String]]
        val coefs: Array[Array[Double]] = bestModelList(2).asInstanceOf[Array[Array[Double]]]
        val interps: Array[Double] = bestModelList(3).asInstanceOf[Array[Double]]
        clsNames.foreach(clsNameList.add)
        interps.foreach(intercepts.add(_))
        if (svc != null) {
          svc.foreach(x => {
            val temp: util.List[java.lang.Double] = new util.ArrayList[java.lang.Double]()
            x.foreach(temp.add(_))
            samples.add(temp)
          })
        }
        coefs.foreach(x => {
          val temp: util.List[java.lang.Double] = new util.ArrayList[java.lang.Double]()
          x.foreach(temp.add(_))
          weights.add(temp)
        })

      case "bayesnet" =>
        modelInfoXml = bestModelList(0).asInstanceOf[String]
      case "neuralnetwork" =>
        // Reads entries 0, 2, 3, 4 and 5; entry 1 is not used. The weight and theta maps are
        // rebuilt as Java lists keyed by the layer number as text.
        bestModelList(0).asInstanceOf[Array[Int]].foreach(layArr.add(_))
        bestModelList(2).asInstanceOf[Array[String]].foreach(outputLabelArr.add)
        val weightMap: scala.collection.mutable.Map[Int, Array[Array[Double]]] = bestModelList(3).asInstanceOf[scala.collection.mutable.Map[Int, Array[Array[Double]]]]
        weightMap.map(f => {
          val arrlist: util.ArrayList[util.ArrayList[java.lang.Double]] = new util.ArrayList[util.ArrayList[java.lang.Double]]()
          f._2.foreach(l => {
            val innerArray: util.ArrayList[java.lang.Double] = new util.ArrayList[java.lang.Double]()
            l.foreach(y => {
              innerArray.add(y)
            })
            arrlist.add(innerArray)
          })
          weightMapJ.put(f._1.toString, arrlist)
        })

        val thetaMap: scala.collection.mutable.Map[Int, Array[Double]] = bestModelList(4).asInstanceOf[scala.collection.mutable.Map[Int, Array[Double]]]
        thetaMap.map(f => {
          val arrlist = new util.ArrayList[java.lang.Double]()
          f._2.foreach(x => {
            arrlist.add(x)
          })
          thetaMapJ.put(f._1.toString, arrlist)
        })
        bestModelList(5).asInstanceOf[Array[String]].foreach(inputLabelArr.add)

      case "nativebayes" =>
        // distribution, priorsenum, priorsLabel, tableInfo
        val showInfoTab: Array[Array[Any]] = bestModelList(3).asInstanceOf[Array[Array[Any]]]
        showInfoTab.foreach(x => {
          val rowInfo = new util.ArrayList[String]
          x.foreach(y => {
            rowInfo.add(y.toString)
          })
          tableInfo.add(rowInfo)
        })
        bestModelList(2).asInstanceOf[Array[String]].foreach(classesArray.add)

      case _ =>
        println("??")
    }

    // Wraps the best pipeline. Its producer id comes from getBestAlgId, and its label is the name
    // without its suffix.
    val model = new Model(nodeTypeId, id, bestModel)
    model.setProducerNodeId(getBestAlgId(resDataAndModel).bestAlgId)

    model.setProducerNodeLabel(bestModelName)

    // Swaps the best candidate's output into the same MineDataSet object that was read from "exa",
    // then republishes it.
    mDset.setData(bestData)
    // Built only after the branch above, so the insight sees the fields filled by this run.
    model.setInsightData(createModelInsightData())
    setModelPortValue(model)
    setOutPortValueBySCode("exa", mDset) //直接输出数据
  }

  /**
   * Looks up the best candidate by the returned index and joins "AutoClassification_" with its Int
   * element to form the producer id.
   */
  def getBestAlgId(resDataAndModel: (Array[(String, Map[String, String], PipelineModel, DataFrame, Double, Matrix, scala.collection.mutable.Map[String, Double], List[Any], Int)], Int)): BestModel = {
    val bestIndex = resDataAndModel._2
    val bestRes = resDataAndModel._1(bestIndex)
    val bestAlgName = bestRes._1
    val bestParams = bestRes._2
    val bestAlgId = "AutoClassification_" + bestRes._9
    BestModel(bestAlgName, bestParams, bestAlgId)
  }

  /**
   * Only an out-port of type "model" gets content; any other port gets an insight holding only its
   * port code. The name-to-setter mapping is the same as in createModelInsightData.
   */
  override def generateModelInsight(execution: Execution, port: String): AutoclassificationInsightData = {
    val autoclassificationInsightData = new AutoclassificationInsightData(port)
    val portType = this.getOutPortObjByCode(port).getType
    if ("model" == portType) {
      // 获取模型超参数
      autoclassificationInsightData.setParams(mapAsJavaMap(params))

      // 获得最佳算法名称
      autoclassificationInsightData.setBestModelName(bestModelName)

      bestModelName match {
        case "randomforest" =>
          autoclassificationInsightData.setTreeString(treeString)
        case "logisticregression" =>
          autoclassificationInsightData.setEquationList(equationList)
          autoclassificationInsightData.setCoefsTable(coefsTable)
        case "adaboost" =>
          autoclassificationInsightData.setErrorArr(errorList)
          autoclassificationInsightData.setModelWeights(modelWeightList)
        case "c50tree" =>
          autoclassificationInsightData.setTreeString(treeString)
        case "decisiontree" =>
          autoclassificationInsightData.setTreeString(treeString)
        case "gbtclassification" =>
          autoclassificationInsightData.setTreeStringGDBT(mutableMapAsJavaMap(treeStringGDBT))
        case "id3" =>
          autoclassificationInsightData.setTreeString(treeString)
        case "knn" =>
        case "lda" =>
          autoclassificationInsightData.setBestProjectionVectorM(bestProjectionVectorM)
          autoclassificationInsightData.setCenterVectorM(centerVectorM)
        case "svm" =>

          // For each class pair, builds a list of three items: the sampled names as a Java list,
          // the weight vector as a double array, and the boxed intercept.
          val modelInsightData: scala.collection.mutable.Map[String, (Array[String], Vector, Double)] = getInsightData(pipe, rsModel)
          val weightMap: util.HashMap[String, util.ArrayList[Object]] = new util.HashMap[String, util.ArrayList[Object]]()
          modelInsightData.map(x => {
            val temp: (Array[String], Vector, Double) = x._2
            val strList: util.ArrayList[Object] = new util.ArrayList[Object]()
            val t1: util.ArrayList[String] = new util.ArrayList[String]()
            temp._1.foreach(t1.add)
            strList.add(t1)

            //转换 Vector
            strList.add(temp._2.toArray)

            strList.add(Double.box(temp._3))
            weightMap.put(x._1, strList)
          })
          autoclassificationInsightData.setWeightMap(weightMap)

        case "l1l2sparseiteration" =>
          autoclassificationInsightData.setKernelType(kernelType)
          autoclassificationInsightData.setSamples(samples)
          autoclassificationInsightData.setClsNames(clsNameList)
          autoclassificationInsightData.setWeights(weights)
          autoclassificationInsightData.setIntercepts(intercepts)
        case "bayesnet" =>
          autoclassificationInsightData.setModelInfoXml(modelInfoXml)
        case "neuralnetwork" =>
          autoclassificationInsightData.setLay(layArr)
          autoclassificationInsightData.setInputLabelArr(inputLabelArr)
          autoclassificationInsightData.setOutputLabelArr(outputLabelArr)
          autoclassificationInsightData.setWeightMapNeural(weightMapJ)
          autoclassificationInsightData.setThetaMap(thetaMapJ)
        case "nativebayes" =>
          autoclassificationInsightData.setTableInfo(tableInfo)
          autoclassificationInsightData.setClassesArray(classesArray)
          autoclassificationInsightData.setNewNativeVersion("1")
        case _ =>
          println("??")
      }

      // Importance values are boxed into a Java map only when the run asked for them.
      if (isGetImportance) {
        autoclassificationInsightData.setVar2Importance(mapAsJavaMap(var2Importance.mapValues(Double.box)))
      }
    }
    autoclassificationInsightData
  }

  /**
   * Builds one-vs-one entries: with labels a, b, c the keys are "a vs b", "a vs c" and "b vs c" at
   * indexes 0, 1 and 2, so n classes give n(n-1)/2 pairs. Each index reads sampled(), row 0 of
   * getWeights() and row 0 of getIntercepts().
   */
  def getInsightData(pipe: PipelineModel, rsModel: SVMMutilClassModel): scala.collection.mutable.Map[String, (Array[String], Vector, Double)] = {
    // Swaps each label-map pair. Sorting by the original key then gives the order of the names
    // used in the pair keys.
    val map = pipe.stages(0).asInstanceOf[ClassificationPreprocessModel].labelMap.map(x => (x._2, x._1))
    val label = map.toArray.sortBy(_._2).map(_._1)
    val res = scala.collection.mutable.Map[String, (Array[String], Vector, Double)]()
    var index: Int = 0
    for (i <- 0 until map.size) {
      for (j <- (i + 1) until map.size) {
        res += (label(i) + " vs " + label(j) -> (rsModel.sampled()(index), rsModel.getWeights()(0)(index), rsModel.getIntercepts()(0)(index)))
        index += 1
      }
    }
    res
  }

  /**
   * Called from doExecute and always tagged "model" without checking the port type. It maps the
   * best model's name to the same setters as generateModelInsight.
   */
  def createModelInsightData(): AutoclassificationInsightData = {
    val autoclassificationInsightData = new AutoclassificationInsightData("model")

    // 获取模型超参数
    autoclassificationInsightData.setParams(mapAsJavaMap(params))

    // 获得最佳算法名称
    autoclassificationInsightData.setBestModelName(bestModelName)

    bestModelName match {
      case "randomforest" =>
        autoclassificationInsightData.setTreeString(treeString)
      case "logisticregression" =>
        autoclassificationInsightData.setEquationList(equationList)
        autoclassificationInsightData.setCoefsTable(coefsTable)
      case "adaboost" =>
        autoclassificationInsightData.setErrorArr(errorList)
        autoclassificationInsightData.setModelWeights(modelWeightList)
      case "c50tree" =>
        autoclassificationInsightData.setTreeString(treeString)
      case "decisiontree" =>
        autoclassificationInsightData.setTreeString(treeString)
      case "gbtclassification" =>
        autoclassificationInsightData.setTreeStringGDBT(mutableMapAsJavaMap(treeStringGDBT))
      case "id3" =>
        autoclassificationInsightData.setTreeString(treeString)
      case "knn" =>
      case "lda" =>
        autoclassificationInsightData.setBestProjectionVectorM(bestProjectionVectorM)
        autoclassificationInsightData.setCenterVectorM(centerVectorM)
      case "svm" =>

        // Needs pipe and rsModel from the svm branch of doExecute; before that branch has run,
        // both are null.
        val modelInsightData: scala.collection.mutable.Map[String, (Array[String], Vector, Double)] = getInsightData(pipe, rsModel)
        val weightMap: util.HashMap[String, util.ArrayList[Object]] = new util.HashMap[String, util.ArrayList[Object]]()
        modelInsightData.map(x => {
          val temp: (Array[String], Vector, Double) = x._2
          val strList: util.ArrayList[Object] = new util.ArrayList[Object]()
          val t1: util.ArrayList[String] = new util.ArrayList[String]()
          temp._1.foreach(t1.add)
          strList.add(t1)

          //转换 Vector
          strList.add(temp._2.toArray)

          strList.add(Double.box(temp._3))
          weightMap.put(x._1, strList)
        })
        autoclassificationInsightData.setWeightMap(weightMap)

      case "l1l2sparseiteration" =>
        autoclassificationInsightData.setKernelType(kernelType)
        autoclassificationInsightData.setSamples(samples)
        autoclassificationInsightData.setClsNames(clsNameList)
        autoclassificationInsightData.setWeights(weights)
        autoclassificationInsightData.setIntercepts(intercepts)
      case "bayesnet" =>
        autoclassificationInsightData.setModelInfoXml(modelInfoXml)
      case "neuralnetwork" =>
        autoclassificationInsightData.setLay(layArr)
        autoclassificationInsightData.setInputLabelArr(inputLabelArr)
        autoclassificationInsightData.setOutputLabelArr(outputLabelArr)
        autoclassificationInsightData.setWeightMapNeural(weightMapJ)
        autoclassificationInsightData.setThetaMap(thetaMapJ)
      case "nativebayes" =>
        autoclassificationInsightData.setTableInfo(tableInfo)
        autoclassificationInsightData.setClassesArray(classesArray)
        autoclassificationInsightData.setNewNativeVersion("1")
      case _ =>
        println("??")
    }

    // The importance map is added only when isGetImportance was true for this run.
    if (isGetImportance) {
      autoclassificationInsightData.setVar2Importance(mapAsJavaMap(var2Importance.mapValues(Double.box)))
    }
    autoclassificationInsightData
  }

}
