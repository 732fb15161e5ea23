/*
 * Loads a saved Spark pipeline model and its metadata from a root path given as a process
 * parameter, and publishes it on the node's "model" output port. execute first looks in ModelCache
 * under a key built from the node id and the path. On a miss it resolves the path, checks that it
 * exists, and reads the JSON metadata under "modeldata". It then rebuilds the insight data bean
 * and any ModelData, loads the PipelineModel and caches the result; on a hit it reuses the cached
 * model and insight data. The insightDataObj field is shared state: execute sets it and
 * generateModelInsight later reads it.
 */
package com.valdarex.tempo.mine.cloud.io.readmodel.behavior

import java.io.File

import com.valdarex.tempo.com.valdarex.tempo.mine.cloud.textmining.lda.TextMiningLdaInsightData
import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.base.utils.OsUtils
import com.valdarex.tempo.mine.cloud.io.readmodel.ReadModelInsightData
import com.valdarex.tempo.mine.operator._
import net.sf.json.JSONObject
import org.apache.log4j.Logger
import org.apache.spark.ml.PipelineModel
import org.apache.spark.sql.SparkSession

import com.valdarex.tempo.mine.operator.datameta.{Model, ModelData}
import com.valdarex.tempo.mine.operator.impl.AutoBehavior
import com.valdarex.tempo.mine.operator.insight.InsightData
import com.valdarex.tempo.mine.operator.utils.HdfsUtil

class ReadModelBehavior extends AutoBehavior {

  val logger = Logger.getLogger(this.getClass)

  /**
   * Assigned by execute from the metadata or the cache; it is not assigned when the metadata names
   * no insight data class.
   */
  var insightDataObj:InsightData = null

  def execute(execution: Execution): Unit = {
    logger.info("run:" + this.getClass.getCanonicalName)
    var modelSaveRootPath: String = getString("modelSaveRootPath")
    // A missing or blank root path stops the run with an error before any cache lookup.
    if (modelSaveRootPath == null || modelSaveRootPath.trim() == "") {
      sys.error("Model info read error:model_save_rootpath in process parameters is null or empty!")
    }
    if (modelSaveRootPath != null && modelSaveRootPath.trim() != "") {
      var modelObj: Model = null
      // The key joins node id and the unexpanded path with no separator, e.g. node "n7" and path
      // "hdfs:/m/a" give "n7hdfs:/m/a".
      val id = this.getNode.getId+modelSaveRootPath
      val modelType = ModelCache.get(id)
      var model = null
      if(modelType == null){
        val spark = SparkSession.builder().getOrCreate()
        val sc = spark.sparkContext
        // A leading <MODEL_LOCAL_PATH> placeholder is replaced by the JVM system property of that
        // name; replace swaps every occurrence in the path.
        if (modelSaveRootPath.startsWith("<MODEL_LOCAL_PATH>")) {
          val localPath = System.getProperty("MODEL_LOCAL_PATH")
          modelSaveRootPath = modelSaveRootPath.replace("<MODEL_LOCAL_PATH>", localPath)
        }
        if (OsUtils.isWindows) {
          var windowsModelSaveRootPath = modelSaveRootPath
          if (modelSaveRootPath.startsWith("file:///")) windowsModelSaveRootPath = modelSaveRootPath.replace("file:///", "")
          else if (modelSaveRootPath.startsWith("file:/")) windowsModelSaveRootPath = modelSaveRootPath.replace("file:/", "")
          val file = new File(windowsModelSaveRootPath)
          if (!file.exists()) {
            val ex = new MineException;
            ex.setCode("ALG-E162");
            ex.putCustomMessage("rootpath", windowsModelSaveRootPath);
            throw ex
          }
        } else {
          if (!HdfsUtil.pathIsExist(modelSaveRootPath)) {
            val ex = new MineException;
            ex.setCode("ALG-E162");
            ex.putCustomMessage("rootpath", modelSaveRootPath);
            throw ex;
          }
        }
        // The metadata is one JSON document stored as text; its lines are collected to the driver
        // and joined with no separator before parsing.
        val modelInfoRDD = sc.textFile(modelSaveRootPath + "/modeldata")
        if (modelInfoRDD != null) {
          val modelInfoJsonStr: String = modelInfoRDD.collect().mkString
          val jsonObjectVal = JSONObject.fromObject(modelInfoJsonStr)
          val modelClass: String = jsonObjectVal.getString("modelClass")
          val insightDataClass: String = jsonObjectVal.getString("insightDataClass")
          val insightInfo = jsonObjectVal.getString("insightInfo")
          if (insightDataClass != null && insightDataClass.trim.length != 0 ) {
            val insightDataJson = JSONObject.fromObject(insightInfo)
            // Feature text insight data is rejected with ALG-E187 instead of being rebuilt.
            if("com.valdarex.tempo.com.valdarex.tempo.mine.cloud.textmining.featuregenerator.FeatureTextInsightData" == insightDataClass){
              val ex = new MineException;
              ex.setCode("ALG-E187");
              throw ex;
            }
            // Reflection builds the insight bean from the insightInfo JSON, using the class name
            // stored in the metadata.
            insightDataObj = JSONObject.toBean(insightDataJson, Class.forName(insightDataClass)).asInstanceOf[InsightData]
          }
          val producerNodeTypeId: String = jsonObjectVal.getString("producerNodeTypeId")
          val model = PipelineModel.load(modelSaveRootPath)
          // The Model takes the uid of the last pipeline stage as its identifier.
          modelObj = new Model(model.stages(model.stages.length - 1).uid,model)

          // Producer id and label are optional in the metadata and default to empty strings.
          var producerNodeId: String = ""
          if(jsonObjectVal.has("producerNodeId")){
            producerNodeId = jsonObjectVal.getString("producerNodeId")
          }
          var producerNodeLabel: String = ""
          if(jsonObjectVal.has("producerNodeLabel")){
            producerNodeLabel = jsonObjectVal.getString("producerNodeLabel")
          }
          modelObj.setProducerNodeTypeId(producerNodeTypeId)
          modelObj.setProducerNodeId(producerNodeId)
          modelObj.setInsightData(insightDataObj)
          modelObj.setProducerNodeLabel(producerNodeLabel)

          // The named class is created with its no-argument constructor; only a ModelData instance
          // is filled from otherInfo and attached, and any other type is ignored.
          if(modelClass != null && modelClass.trim.length !=0){
            val classsName = Class.forName(modelClass)
            val classObj = classsName.newInstance()
            classObj match {
              case clusterModelData: ModelData => {
                val otherInfo = jsonObjectVal.getString("otherInfo")
                clusterModelData.fromJson(otherInfo)
                modelObj.setModelData(clusterModelData)
              }
              case _ =>
            }
          }

          // Only the miss path stores an entry; it keeps the same insight object the Model
          // references.
          ModelCache.put(id,new ModelType(modelObj, insightDataObj))

        }
      }else{
        modelObj = modelType.obj
        insightDataObj = modelType.insightData
      }
      // For models produced by a "tmlda" node, the selectModelName parameter is written onto the
      // insight data cast to the LDA type; on a cache hit this changes the cached object.
      if(modelObj.getProducerNodeTypeId.equals("tmlda")) insightDataObj.asInstanceOf[TextMiningLdaInsightData].setModelName(getString("selectModelName"))
      setOutPortValue("model", modelObj)
    }
  }

  /**
   * Wraps the insight data left by the latest execute in a ReadModelInsightData for the given
   * port.
   */
  override def generateModelInsight(execution: Execution, port: String): ReadModelInsightData = {
    val readModelInsightData = new ReadModelInsightData(port)
    readModelInsightData.setAlgNodeModelInsightInfo(insightDataObj)
    readModelInsightData
  }
}
