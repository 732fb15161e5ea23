/*
 * Splits the dataset on the "exa" input port into parts sized by the percentages in the
 * "splitProportions" parameter, and hands each part to the outgoing port that names its index.
 * execute also keeps ten-row previews and row counts of the original, train, test and, with three
 * parts, validation data. generateNodeInsight only reads these fields, so it shows useful data
 * only after execute has run. extactParam reads column roles from the dataset metadata.
 */
package com.valdarex.tempo.mine.cloud.dp.randomsplitdataset.behavior

import java.util

import com.valdarex.tempo.mine.base.utils.MineBaseUtil
import com.valdarex.tempo.mine.cloud.dp.randomsplitdataset.RandomsplitDataSetInsightData
import com.valdarex.tempo.mine.operator.datameta.MineDataSet
import com.valdarex.tempo.mine.operator.impl.PreprocessBehavior
import com.valdarex.tempo.mine.operator.{Execution, Transition}
import org.apache.spark.ml.tempo.process.split.randomsplit.SimpleDataSplit
import org.apache.spark.sql.Dataset

import scala.collection.JavaConversions._
import scala.collection.mutable.ArrayBuffer

class RandomSplitDatasetBehavior extends PreprocessBehavior{
  /**
   * Preview lists built by MineBaseUtil.convertDfToJavaList and later passed to the insight view;
   * validationDataSets and its length stay empty and zero unless there is a third part.
   */
  var oriDataSets: util.ArrayList[util.ArrayList[String]] = new util.ArrayList[util.ArrayList[String]]()
  var trainDataSets: util.ArrayList[util.ArrayList[String]] = new util.ArrayList[util.ArrayList[String]]()
  var testDataSets: util.ArrayList[util.ArrayList[String]] = new util.ArrayList[util.ArrayList[String]]()
  var validationDataSets: util.ArrayList[util.ArrayList[String]] = new util.ArrayList[util.ArrayList[String]]()
  var splitProportionList: util.ArrayList[String] = new util.ArrayList[String]()
  var selectSplitNum = 0
  var oriDataSetsLength = 0L
  var testDataSetsLength = 0L
  var trainDataSetsLength = 0L
  var validationDataSetsLength = 0L

  def execute(execution: Execution): Unit = {
    println("Run " + this.getClass.getName)
    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
    if (mDset == null) {
      throw new Exception("the value of exa port    is null")
    }

    // 原始数据
    val dataf: Dataset[_] = mDset.getData
    oriDataSets = MineBaseUtil.convertDfToJavaList(dataf.toDF, 10, true)
    oriDataSetsLength = dataf.count()

    // A fixed seed makes the split repeatable between runs; without useSeed each run draws a new
    // random seed.
    val seed: Long = if (getBoolean("useSeed")) getLong("seed") else (new scala.util.Random).nextLong
    val splitProportions = getString("splitProportions").split("\\|").map(_.toDouble).sum
    val splitProportionsConfig = getString("splitProportions").split("\\|")
    // Percentages become fractions, so "70|20|10" gives 0.7, 0.2 and 0.1, and the display list
    // gets "70%", "20%" and "10%".
    val splitProportions_ = splitProportionsConfig.map(_.toDouble / 100)
    splitProportionsConfig.foreach(x => splitProportionList.add(x + "%"))
    val splitNums = splitProportions_.length
    selectSplitNum = splitNums
    println((splitProportions_).mkString(","))
    val dfSp = new SimpleDataSplit(dataf, splitNums, splitProportions_, seed = seed)
    val splitsDf: Array[Dataset[_]] = dfSp.getDataSplitAccurate
    var count = 0
    var outGoingTransitions = getNode.getOutgoingTransitions.toArray()

    //训练集
    trainDataSets = MineBaseUtil.convertDfToJavaList(splitsDf.toList.get(0).toDF, 10, true)
    trainDataSetsLength = splitsDf.toList.get(0).count()
    //测试集
    testDataSets = MineBaseUtil.convertDfToJavaList(splitsDf.toList.get(1).toDF, 10, true)
    testDataSetsLength = splitsDf.toList.get(1).count()
    //验证集
    if(splitsDf.length == 3 && splitsDf.toList.get(2) != null){
      validationDataSets = MineBaseUtil.convertDfToJavaList(splitsDf.toList.get(2).toDF, 10, true)
      validationDataSetsLength = splitsDf.toList.get(2).count()
    }

    var outGoingTransitionSize = outGoingTransitions.size
    outGoingTransitions.foreach(x => {
      val transition = x.asInstanceOf[Transition]
      val port = transition.getSourcePort
      val nodeId = node.getId
      // The source port id is the node id, one separator character, then the port code. For
      // example, node "n1" with port "n1_out2" gives "out2"; dropping three characters yields
      // index 2, while "exa" maps to part 0.
      val portCode = port.substring(nodeId.length + 1)
      val index = if (portCode == "exa") 0 else portCode.substring(3).toInt
      val mineDataset = new MineDataSet
      // Each output gets its own copy of the input metadata, so a downstream change to one part's
      // meta does not reach the others.
      mineDataset.setMeta(mDset.getMeta.clone())
      val df = splitsDf.toList.get(index)
      if (index == 0) {
        trainDataSets = MineBaseUtil.convertDfToJavaList(df.toDF, 10, true)
      }
      mineDataset.setData(df)
      setOutPortValue(portCode, mineDataset)
      count = count + 1
    })

  }

  /**
    * generate  nodeinsight
    *
    * @param execution the execution what can get some parammeter
    */
  override def generateNodeInsight(execution: Execution): RandomsplitDataSetInsightData = {
    // The dataset-names locale key carries the split count, so three parts give
    // "randomsplitdataset.splitdatasetnames3".
    val insightData = new RandomsplitDataSetInsightData("node_default")
    insightData.putViewDesc("splitnum", selectSplitNum.toString)
    insightData.putViewDesc("splitdatasetnames", "randomsplitdataset.splitdatasetnames" + selectSplitNum)
    insightData.putViewDesc("splitratios",splitProportionList.toArray().mkString(","))
    insightData.addChildLocaleKey("splitdatasetnames" + selectSplitNum)
    // 数据给view
    insightData.setOriDataSets(oriDataSets)
    insightData.setTestDataSets(testDataSets)
    insightData.setTrainDataSets(trainDataSets)
    insightData.setValidationDataSets(validationDataSets)

    insightData.setOriDataSetsLength(oriDataSetsLength)
    insightData.setTestDataSetsLength(testDataSetsLength)
    insightData.setTrainDataSetsLength(trainDataSetsLength)
    insightData.setValidationDataSetsLength(validationDataSetsLength)


    insightData.setSelectSplitNum(selectSplitNum)
    insightData.setSplitProportions(splitProportionList)
    insightData
  }

  /**
   * Returns the name of the attribute whose role is "label", or null if there is none; when
   * several match, the last one visited wins. It also returns every attribute whose role is
   * "prediction" as a feature, in iteration order.
   */
  def extactParam(mDset: MineDataSet): Tuple2[String, Array[String]] = {
    val metas = mDset.getMeta.getAttributes
    var labelAttr: String = null
    val features = new ArrayBuffer[String]()
    metas.map { f =>
      println(f._1)
      val role = f._2.getRole
      println(role)
      role match {
        case r if (r == "label") => labelAttr = f._1
        case r if (r == "prediction") => features += f._1
        case other => {
        }
      }
    }
    (labelAttr, features.toArray)
  }

}
