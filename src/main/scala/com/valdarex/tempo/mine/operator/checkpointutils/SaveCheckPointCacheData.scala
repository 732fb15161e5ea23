/*
 * Writes checkpoint copies of an operator's output, either a trained model or a mined dataset,
 * into a folder named after the output port under a checkpoint root. Both entry points turn a port
 * such as "n1.out" into the subfolder "n1_out" and delete whatever is already there before
 * writing. That deletion uses the local disk on Windows and HDFS otherwise. Models are stored as
 * producer-info JSON, the Spark ML model and optional insight JSON; datasets are stored as
 * attribute-metadata JSON through saveMeta and parquet rows through saveData.
 */
package com.valdarex.tempo.mine.operator.checkpointutils

import java.io.File
import java.util

import com.valdarex.tempo.mine.base.utils.{MineBaseUtil, OsUtils}
import com.valdarex.tempo.mine.operator.datameta.{Attribute, Meta, MineDataSet, Model}
import com.valdarex.tempo.mine.operator.insight.InsightData
import com.valdarex.tempo.mine.operator.utils.HdfsUtil
import net.sf.json.{JSONArray, JSONObject}
import org.apache.commons.io.FileUtils
import org.apache.hadoop.fs.Path
import org.apache.spark.SparkContext
import org.apache.spark.ml.util.MLWritable
import org.apache.spark.sql.{DataFrame, Dataset, Row, SparkSession}

object SaveCheckPointCacheData {
  def saveModel(spark: SparkSession, model: Model, checkpointRootPath: String, port: String): Boolean = {
    // The port needs at least one dot, or portArr(1) throws; only the first two segments are used,
    // so "a.b.c" becomes "a_b".
    val portArr: Array[String] = port.split("\\.")
    var path: String = portArr(0) + "_" + portArr(1)
    val saveParentPath: String = checkpointRootPath + "/" + path

    // remove any checkpoint left from an earlier run
    var newSaveParentPath: String = saveParentPath
    // Later writes go to newSaveParentPath: on Windows the converted path, which is removed with
    // the local file API; elsewhere the raw path, which is removed on HDFS.
    if (OsUtils.isWindows) {
      newSaveParentPath = MineBaseUtil.dealWithWindowsPath(saveParentPath)
      val parentFile = new File(newSaveParentPath)
      if (parentFile.exists())
        FileUtils.forceDelete(parentFile)
    } else {
      if (HdfsUtil.pathIsExist(saveParentPath)) {
        HdfsUtil.deleteFileByDirectory(saveParentPath)
      }
    }

    val producerNodeId = model.getProducerNodeId
    val producerNodeLabel = model.getProducerNodeLabel
    val producerNodeTypeId = model.getProducerNodeTypeId

    val modelInfoMap: util.HashMap[String, String] = new util.HashMap[String, String]()
    modelInfoMap.put("producerNodeId", producerNodeId)
    modelInfoMap.put("producerNodeLabel", producerNodeLabel)
    modelInfoMap.put("producerNodeTypeId", producerNodeTypeId)
    // The JSON object holds the three producer fields, and each may be null if the model does not
    // set it.
    val modelInfo: String = JSONObject.fromObject(modelInfoMap).toString()
    //保存算子信息
    val modelInfoSavePath: String = new Path(newSaveParentPath, ("modelinfo")).toUri.toString
    // A single partition puts the one JSON line in one part file; saveAsTextFile fails if the
    // folder exists, so the earlier deletion is required.
    spark.sparkContext.parallelize(Seq(modelInfo),1).saveAsTextFile(modelInfoSavePath)

    //保存算法模型
    val algorithmModelSavePath: String = new Path(newSaveParentPath, ("model")).toUri.toString
    // Throws ClassCastException when the model data is not MLWritable; overwrite() replaces any
    // existing model folder.
    val algorithmModel: MLWritable = model.getData.asInstanceOf[MLWritable]
    algorithmModel.write.overwrite().save(algorithmModelSavePath)

    //保存InsighData
    val insightData: InsightData = model.getInsightData
    // Insight is optional; when it is null, no insightinfo folder is written.
    if (insightData != null) {
      // The insight's canonical class name is stored next to its data in one JSON object.
      val modelInsightInfo: ModelInsightInfo = new ModelInsightInfo(insightData.getClass.getCanonicalName, insightData)
      val modelInsightInfoStr: String = JSONObject.fromObject(modelInsightInfo).toString
      val modelInsightSavePath: String = new Path(newSaveParentPath, ("insightinfo")).toUri.toString
      spark.sparkContext.parallelize(Seq(modelInsightInfoStr), 1).saveAsTextFile(modelInsightSavePath)
    }
    // Returns true whenever no write threw.
    true
  }

  /**
   * Each attribute becomes a string array [name, label, type, role, index], in the iteration order
   * of the attributes map, so index 2 is stored as "2".
   */
  def saveMeta(meta: Meta, sc: SparkContext, saveParentPath: String, path: String) {
    val attrs: util.Collection[Attribute] = meta.getAttributes.values()
    val iter: util.Iterator[Attribute] = attrs.iterator()
    val metaList = new util.ArrayList[util.ArrayList[String]]()

    while (iter.hasNext) {
      val metaItem = new util.ArrayList[String]()
      val attr = iter.next()
      metaItem.add(attr.getName)
      metaItem.add(attr.getLabel)
      metaItem.add(attr.getType)
      metaItem.add(attr.getRole)
      metaItem.add(attr.getIndex.toString)
      // Only tempo-vector attributes with a non-null nested meta get a sixth element; one whose
      // nested meta is null keeps five.
      if (attr.getType.equals(Attribute.TYPE_TEMPO_VECTOR)) {
        val tempoVecMeta: Meta = attr.getTempoVectorMeta
        if (tempoVecMeta != null) {
          val tempoVecAttrs: util.Collection[Attribute] = tempoVecMeta.getAttributes.values()
          val tempoVecIter: util.Iterator[Attribute] = tempoVecAttrs.iterator()
          val tempoVecMetaList = new util.ArrayList[util.ArrayList[String]]()
          while (tempoVecIter.hasNext) {
            val tempoVecMetaItem = new util.ArrayList[String]()
            val tempoVecAttr = tempoVecIter.next()
            tempoVecMetaItem.add(tempoVecAttr.getName)
            tempoVecMetaItem.add(tempoVecAttr.getLabel)
            tempoVecMetaItem.add(tempoVecAttr.getType)
            tempoVecMetaItem.add(tempoVecAttr.getRole)
            tempoVecMetaItem.add(tempoVecAttr.getIndex.toString)
            tempoVecMetaList.add(tempoVecMetaItem)
          }
          // The nested list is added as a JSON string, so the outer array holds escaped JSON
          // rather than a nested array.
          metaItem.add(JSONArray.fromObject(tempoVecMetaList).toString)
        }
      }
      metaList.add(metaItem)
    }
    val metadata: String = JSONArray.fromObject(metaList).toString
    val savePath: String = new Path(saveParentPath, ("metadata")).toUri.toString
    sc.parallelize(Seq(metadata),1).saveAsTextFile(savePath)
  }

  def saveData(df: DataFrame, saveParentPath: String, path: String): Unit = {
    val savePath: String = new Path(saveParentPath, ("data")).toUri.toString
    // Parquet's default mode fails on an existing path, which is why callers clear the folder
    // first.
    df.write.parquet(savePath)
  }

  /**
   * The folder is deleted even when nothing is written; false means the dataset or its data was
   * null.
   */
  def saveMineDataSet(spark: SparkSession, mineDataSet: MineDataSet, checkpointRootPath: String, port: String): Boolean = {
    val portArr: Array[String] = port.split("\\.")
    var path: String = portArr(0) + "_" + portArr(1)
    val saveParentPath: String = checkpointRootPath + "/" + path

    // remove any checkpoint left from an earlier run
    var newSaveParentPath: String = saveParentPath
    if (OsUtils.isWindows) {
      newSaveParentPath = MineBaseUtil.dealWithWindowsPath(saveParentPath)
      val parentFile = new File(newSaveParentPath)
      if (parentFile.exists())
        FileUtils.forceDelete(parentFile)
    } else {
      if (HdfsUtil.pathIsExist(saveParentPath)) {
        HdfsUtil.deleteFileByDirectory(saveParentPath)
      }
    }

    if (mineDataSet != null && mineDataSet.getData != null) {
      val df = mineDataSet.getData.asInstanceOf[Dataset[Row]]
      // Metadata is written before the rows, so a failure in saveData leaves only the metadata
      // folder.
      saveMeta(mineDataSet.getMeta, df.sparkSession.sparkContext, newSaveParentPath, path)
      saveData(df, newSaveParentPath, path)
      true
    } else false
  }
}
