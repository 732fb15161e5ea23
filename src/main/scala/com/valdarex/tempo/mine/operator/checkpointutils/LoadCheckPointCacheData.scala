/*
 * Rebuilds operator outputs from checkpoint directories. A port "x.y" maps to "<root>/x_y", which
 * holds "metadata" (a JSON array of attributes) and "data" (Parquet). For models, the same
 * directory holds "modelinfo", "model" (a saved PipelineModel) and an optional "insightinfo".
 * loadMineDataSet combines loadData and loadMeta into a MineDataSet and caches it per directory
 * name; loadModel is never cached. Read or parse failures print a stack trace and return null
 * instead of throwing.
 */
package com.valdarex.tempo.mine.operator.checkpointutils

import java.util.HashMap

import com.valdarex.tempo.mine.base.utils.{MineBaseUtil, OsUtils}
import com.valdarex.tempo.mine.operator.datameta.{Attribute, Meta, MineDataSet, Model}
import com.valdarex.tempo.mine.operator.insight.InsightData
import com.valdarex.tempo.mine.operator.utils.HdfsUtil
import net.sf.json.{JSONArray, JSONObject}
import org.apache.commons.lang.StringUtils
import org.apache.hadoop.fs.Path
import org.apache.spark.SparkContext
import org.apache.spark.ml.PipelineModel
import org.apache.spark.sql.{DataFrame, SparkSession}

class LoadCheckPointCacheData {
  /**
   * Cache keyed only by the "x_y" directory name, so a later call with a different root but the
   * same port returns the first dataset.
   */
  var path2Data = new HashMap[String, Object]

  /**
    * 加载检查点保存的算子数据元数据，生成算子数据元模型
    *
    * @param sc                 SparkContext
    * @param checkpointRootPath 检查点数据的根路径
    * @param path               检查点父目录
    *
    * @return 算子数据元模型
    */
  def loadMeta(sc: SparkContext, checkpointRootPath: String, path: String): Meta = {
    val loadParentPath = checkpointRootPath + "/" + path
    val loadPath = new Path(loadParentPath, "metadata").toUri.toString

    if (HdfsUtil.pathIsExist(loadPath)) {
      try {
        val rdd = sc.textFile(loadPath, 1)
        // Only the first line of the metadata file is parsed, so the whole JSON array must sit on
        // one line; an empty file throws and is caught, giving null.
        val jsonArr = JSONArray.fromObject(rdd.collect()(0))

        val iter = jsonArr.iterator()
        var meta = new Meta()
        var index = 0

        while (iter.hasNext) {
          val itemArr = iter.next().asInstanceOf[JSONArray]
          // Element 2 is the attribute type; vector attributes also carry, at element 5, a nested
          // JSON array of five-field sub-attributes.
          val itemType = itemArr.getString(2)

          var attr: Attribute = null
          if (itemType.equals(Attribute.TYPE_TEMPO_VECTOR)) {
            val tempoVecMetaStr = itemArr.getString(5)
            val tempoVecMetaJson = JSONArray.fromObject(tempoVecMetaStr)
            val tempoVecIter = tempoVecMetaJson.iterator()
            val tempoVecMeta = new Meta()
            while (tempoVecIter.hasNext) {
              val tempoVecItemArr = tempoVecIter.next().asInstanceOf[JSONArray]
              val tempoVecAttr = new Attribute(tempoVecItemArr.getString(0), tempoVecItemArr.getString(1), tempoVecItemArr.getString(2), tempoVecItemArr.getString(3), tempoVecItemArr.getInt(4))
              tempoVecMeta.addAttribute(tempoVecAttr)
            }
            attr = new Attribute(itemArr.getString(0), itemArr.getString(1), itemArr.getString(2), itemArr.getString(3), itemArr.getInt(4), tempoVecMeta)
          } else {
            // Four-element items take their position in the array as index; for example, the third
            // item gets 2. Longer items read the index from element 4.
            if (itemArr.size() == 4) {
              attr = new Attribute(itemArr.getString(0), itemArr.getString(1), itemArr.getString(2), itemArr.getString(3), index)
            } else {
              attr = new Attribute(itemArr.getString(0), itemArr.getString(1), itemArr.getString(2), itemArr.getString(3), itemArr.getInt(4))
            }
          }
          // Counts every item, including vector and five-element ones, so positional indexes stay
          // aligned with array order.
          index += 1
          meta.addAttribute(attr)
        }

        meta
      } catch {
        case e: Exception => e.printStackTrace()
          null
      }
    } else {
      null
    }
  }

  /**
    * 加载检查点保存的算子数据，生成DataFrame
    *
    * @param spark              SparkSession
    * @param checkpointRootPath 检查点数据的根路径
    * @param path               检查点父目录
    *
    * @return DataFrame
    */
  def loadData(spark: SparkSession, checkpointRootPath: String, path: String): DataFrame = {
    val loadParentPath = checkpointRootPath + "/" + path
    val loadPath = new Path(loadParentPath, "data").toUri.toString

    if (HdfsUtil.pathIsExist(loadPath)) {
      try {
        val df = spark.read.parquet(loadPath)
        df
      } catch {
        case e: Exception => e.printStackTrace()
          null
      }
    } else {
      null
    }
  }

  /**
    * 通过检查点数据生成算子数据集
    *
    * @param checkpointRootPath 检查点数据的根路径
    * @param port               节点输出端口
    *
    * @return MineDataSet 算子数据集
    */
  def loadMineDataSet(spark: SparkSession, checkpointRootPath: String, port: String): MineDataSet = {
    var newcheckpointRootPath = checkpointRootPath

    // Windows roots are converted with dealWithWindowsPath before any path is built from them.
    if (OsUtils.isWindows) {
      newcheckpointRootPath = MineBaseUtil.dealWithWindowsPath(checkpointRootPath)
    }
    val portArr = port.split("\\.")
    val path = portArr(0) + "_" + portArr(1)

    // A cache hit returns without touching HDFS.
    if (path2Data.containsKey(path)) {
      path2Data.get(path).asInstanceOf[MineDataSet]
    } else {
      val mineDataSet = new MineDataSet()
      // Data and meta load independently; either may be null, and the dataset is cached
      // regardless, so a failed load is not retried on this instance.
      val df = loadData(spark, newcheckpointRootPath, path)
      val meta = loadMeta(spark.sparkContext, newcheckpointRootPath, path)
      mineDataSet.setData(df)
      mineDataSet.setMeta(meta)
      path2Data.put(path, mineDataSet)
      mineDataSet
    }
  }

  //--------------------------------生成模型------------------------------------------------------

  def loadModel(spark: SparkSession, checkpointRootPath: String, port: String): Model = {
    var newcheckpointRootPath = checkpointRootPath
    if (OsUtils.isWindows) {
      newcheckpointRootPath = MineBaseUtil.dealWithWindowsPath(checkpointRootPath)
    }
    val sc = spark.sparkContext
    val portArr = port.split("\\.")
    val path = portArr(0) + "_" + portArr(1)
    val loadParentPath = newcheckpointRootPath + "/" + path
    val modelInfoSavePath = new Path(loadParentPath, "modelinfo").toUri.toString
    val insightInfoSavePath = new Path(loadParentPath, "insightinfo").toUri.toString
    val modelSavePath = new Path(loadParentPath, "model").toUri.toString

    // Both modelinfo and the saved model must exist; insightinfo is optional.
    if (HdfsUtil.pathIsExist(modelInfoSavePath) && HdfsUtil.pathIsExist(modelSavePath)) {
      try {
        val rdd = sc.textFile(modelInfoSavePath, 1)
        // The first line of modelinfo must be a JSON object with producerNodeId, producerNodeLabel
        // and producerNodeTypeId; json-lib getString throws on a missing key, which the catch
        // turns into null.
        val jsonObject = JSONObject.fromObject(rdd.collect()(0))

        val producerNodeId = jsonObject.getString("producerNodeId")
        val producerNodeLabel = jsonObject.getString("producerNodeLabel")
        val producerNodeTypeId = jsonObject.getString("producerNodeTypeId")
        val pipelineModel = PipelineModel.load(modelSavePath)
        val model = new Model(producerNodeTypeId, producerNodeId, pipelineModel)

        if (HdfsUtil.pathIsExist(insightInfoSavePath)) {
          val insightInfoRDD = sc.textFile(insightInfoSavePath)
          if (insightInfoRDD != null) {
            // Unlike modelinfo, all lines are collected and joined with no separator before
            // parsing.
            val insightInfoJsonStr = insightInfoRDD.collect().mkString
            val insightInfoJSONObj = JSONObject.fromObject(insightInfoJsonStr)
            val insightDataClassStr = insightInfoJSONObj.getString("insightDataClass")
            val insightDataStr = insightInfoJSONObj.getString("insightData")
            if (StringUtils.isNotBlank(insightDataClassStr) && StringUtils.isNotBlank(insightDataStr)) {
              val insightDataJson = JSONObject.fromObject(insightDataStr)
              // The class named in insightDataClass is loaded by reflection and filled by json-lib
              // toBean. If it is not an InsightData, the cast throws and the whole model comes
              // back null.
              val insightData = JSONObject.toBean(insightDataJson, Class.forName(insightDataClassStr)).asInstanceOf[InsightData]
              model.setInsightData(insightData)
            }
          }
        }
        model.setProducerNodeLabel(producerNodeLabel)
        model
      } catch {
        case e: Exception => e.printStackTrace()
          null
      }
    } else {
      null
    }
  }
}
