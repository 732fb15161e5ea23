/*
 * Saves a trained model coming in on the "model" port and registers it with a model service.
 * execute reads node settings and process variables, builds a JSON description (with a topic table
 * for "tmlda" models), saves the model under rootPath/MD5(name)/modelId, and writes a ModelInfo
 * JSON into a "modeldata" subfolder there. It then posts the metadata through savaModelInfoToDb,
 * which turns constructParams' pairs into a form map, and only after that passes the model on.
 * producerNodeId is the one field execute updates on each run.
 */
package com.valdarex.tempo.mine.cloud.io.writemodel.behavior

import java.util.{ArrayList, HashMap}
import java.net.URL
import java.text.SimpleDateFormat

import com.valdarex.tempo.mine.base.utils.{MineBaseUtil, OsUtils}
import org.apache.spark.sql.SparkSession
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.Model
import com.valdarex.tempo.mine.operator.impl.AutoBehavior
import org.apache.spark.ml.util.MLWritable

import com.valdarex.tempo.mine.server.executor.HdfsUtil
import com.valdarex.tempo.utils.{HttpClientUtils, MD5}
import org.apache.commons.httpclient.{HttpClient, NameValuePair}
import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.tempo.algorithm.textmining.lda.LDAModel

import org.apache.log4j.Logger
import net.sf.json.{JSONArray, JSONObject}
import com.valdarex.tempo.mine.operator.insight.WriteModelInsightData

class WriteModelBehavior extends AutoBehavior {
  val logger = Logger.getLogger(this.getClass)
  /**
   * Overwritten by each execute call with the incoming model's producer node id and later sent as
   * a form field.
   */
  var producerNodeId = "";

  def execute(execution: Execution): Unit = {

    val model = getInPortValue("model").asInstanceOf[Model]
    producerNodeId = model.getProducerNodeId
    val algNodeConfigId = model.getProducerNodeTypeId
    var tmldaTopicArrayList = new ArrayList[ArrayList[String]]
    var modelDesc = ""
    val id = getNode().getId()
    val metadataObjsStr = getString("metadataObjsStr")
    var modelId = getString("modelId")
    // Without a configured id, the node id and run id are joined, e.g. node "n7" and exeId 42 give
    // "n7_42".
    if (modelId == null) modelId = id + "_" +execution.getVariable("exeId")
    val name = getString("name")
    // The description is a JSON array in this order: user description, modelDesc (always empty
    // here), metadataObjsStr, then the topic table for "tmlda" models only.
    val descArr = new ArrayList[String]
    descArr.add(getString("description"))
    descArr.add(modelDesc)
    descArr.add(metadataObjsStr)
    if ("tmlda".equals(algNodeConfigId)) {
      val tmldaPipelineModel = model.getData().asInstanceOf[PipelineModel]
      // Assumes the first pipeline stage is the LDA model; another stage type fails this cast with
      // ClassCastException.
      val tmldaModel = tmldaPipelineModel.stages.head.asInstanceOf[LDAModel]
      val tmldaTopicDf = tmldaModel.getTopics(10)
      var tmlda_temp = new ArrayList[String]()
      // The topic table's first row holds the column names of the getTopics(10) frame, and each
      // later row holds one collected row's values as strings.
      for (x <- tmldaTopicDf.columns) tmlda_temp.add(x)
      tmldaTopicArrayList.add(tmlda_temp)
      tmldaTopicDf.collect().foreach { x =>
        var tmlda_temp = new ArrayList[String]()
        for (i <- 0 until x.length) {
          var topicInfo = x.get(i).toString
          tmlda_temp.add(topicInfo)
        }
        tmldaTopicArrayList.add(tmlda_temp)
      }
      descArr.add(JSONArray.fromObject(tmldaTopicArrayList).toString())

    }
    var description = JSONArray.fromObject(descArr).toString()
    val analyseId = execution.getVariable("analyseId").toString
    val dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    val createTime = dateFormat.format(new java.util.Date())
    // The folder segment is the MD5 of the name, so models with the same name share a folder and
    // differ only by modelId.
    val path = MD5.get(getString("name"))
    var modelSaveRootPath = execution.getVariable("model_save_rootpath").toString
    if (OsUtils.isWindows) {
      modelSaveRootPath = MineBaseUtil.dealWithWindowsPath(modelSaveRootPath)
    }
    execution.getVariable("model_save_rootpath")

    //校验modelSaveRootPath
    if (modelSaveRootPath == null || "".equals(modelSaveRootPath.toString().trim)) {
      sys.error("Model info write error:model_save_rootpath in process parameters is null or empty!")
    }

    //将模型保存到文件系统
    val pid = getNode().getProcessDefinition().getId()

    val modelFileFullPath = modelSaveRootPath.toString() + "/" + path + "/" + modelId;

    // The class name and object for model data or insight data are both filled only when that part
    // is present, giving four combinations below.
    var modelIfoToJson: ModelInfo = null
    if (model.getModelData() == null) {
      if (model.getInsightData() == null) {
        modelIfoToJson = new ModelInfo(modelFileFullPath, model.getProducerNodeTypeId, model.getProducerNodeId,
          model.getProducerNodeLabel, null, null, null, null)
      } else {
        modelIfoToJson = new ModelInfo(modelFileFullPath, model.getProducerNodeTypeId, model.getProducerNodeId,
          model.getProducerNodeLabel, null, null,
          model.getInsightData().getClass.getCanonicalName, model.getInsightData())
      }
    } else if (model.getInsightData() == null) {
      modelIfoToJson = new ModelInfo(modelFileFullPath, model.getProducerNodeTypeId, model.getProducerNodeId,
        model.getProducerNodeLabel, model.getModelData().getClass.getCanonicalName, model.getModelData(), null, null)
    } else {
      modelIfoToJson = new ModelInfo(modelFileFullPath, model.getProducerNodeTypeId, model.getProducerNodeId,
        model.getProducerNodeLabel, model.getModelData().getClass.getCanonicalName, model.getModelData(),
        model.getInsightData().getClass.getCanonicalName, model.getInsightData())
    }

    val algModel = model.getData().asInstanceOf[MLWritable]
    // Spark ML save refuses an existing path, so a folder left by an earlier run with this modelId
    // is deleted first.
    if (HdfsUtil.pathIsExist(modelFileFullPath)) HdfsUtil.deleteFileByDirectory(modelFileFullPath)
    algModel.save(modelFileFullPath)
    val modelInfo = JSONObject.fromObject(modelIfoToJson).toString()
    val modelInfoArr: Seq[String] = Seq(modelInfo)
    val spark = SparkSession.builder().getOrCreate()
    val sc = spark.sparkContext
    val rddmodelInfo = sc.parallelize(modelInfoArr, 1)
    // Written after the model save so the save does not find the path already taken; one partition
    // yields a single part file holding the JSON line.
    rddmodelInfo.saveAsTextFile(modelFileFullPath + "/" + "modeldata")
    var evaluate: String = ""

    val saveUrl = execution.getVariable("model_service_url")
    if (saveUrl == null || "".equals(saveUrl.toString().trim)) {
      sys.error("Model info write error:model_service_url in process parameters is null or empty!")
    } else {
      // Building the URL throws MalformedURLException for a badly formed value before anything is
      // posted.
      val url: URL = new URL(saveUrl.toString())
      savaModelInfoToDb(saveUrl.toString(), modelId, path, name, modelInfo, evaluate, description, pid, producerNodeId, analyseId, createTime)
      // The model reaches the output port only after the service call returns without an
      // exception.
      setOutPortValue("model", model)
    }
  }

  /**
   * 模型见解
   */
  override def generateModelInsight(execution: Execution, port: String): WriteModelInsightData = {
    // Wraps the insight data already held by the incoming model under this port; nothing new is
    // computed.
    val writemodelInsightData = new WriteModelInsightData(port)
    writemodelInsightData.setAlgNodeModelInsightInfo(
      getOneInPortValueBySCode("model").asInstanceOf[Model].getInsightData())
    writemodelInsightData
  }

  /**
   * @descrption 保存模型相关信息到DB
   */
  def savaModelInfoToDb(saveUrl: String, modelId: String, path: String, name: String, modelInfo: String, evalution: String, description: String, pid: String, producerNodeId: String, analyseId: String, createTime: String): String = {
    val httpProtocol: String = "http"
    try {
      val httpClient = new HttpClient
      val params = constructParams(modelId, path, name, modelInfo, evalution, description, pid, producerNodeId, analyseId, createTime)
      val mapObject = new HashMap[String,String]
      // Each parameter name is distinct, so no map entry is overwritten.
      params.map(x => mapObject.put(x.getName(), x.getValue()))
      return HttpClientUtils.httpPost(saveUrl,mapObject)
    }
    catch {
      // Connection failures are logged with the target URL and rethrown, so the node run fails
      // rather than continuing unregistered.
      case e: java.net.ConnectException => {
        logger.error("Model info write errorurl:" + saveUrl + ",网络连接错误!")
        throw e
      }
      case e: Exception => {
        logger.error(e.getMessage(), e)
        throw e
      }
    }

  }

  /**
   * @descrption 构建待发送的模型信息
   */
  def constructParams(modelId: String, path: String, name: String, modelInfo: String, evalution: String, description: String, pid: String, producerNodeId: String, analyseId: String, createTime: String): Array[NameValuePair] = {
    // "type" is always "2" and "saveMaxNum" is Integer.MAX_VALUE, sent as the text "2147483647".
    val parms = Array(new NameValuePair("modelId", modelId),
      new NameValuePair("name", name),
      new NameValuePair("path", path),
      new NameValuePair("modelInfo", modelInfo),
      new NameValuePair("evalution", evalution),
      new NameValuePair("type", "2"),
      new NameValuePair("description", description),
      new NameValuePair("pid", pid),
      new NameValuePair("producerNodeId", producerNodeId),
      new NameValuePair("analyseId", analyseId),
      new NameValuePair("createTime", createTime),
      new NameValuePair("saveMaxNum", Integer.MAX_VALUE.toString()))
    return parms
  }
}
