/*
 * Runs a user script as a pipeline node. execute collects the in and out port names and rebuilds
 * the script text from prefixed lines. It then loads the input port values into a session built
 * for the chosen language and passes output metadata and parameters to it. After the script runs,
 * its results are copied to the output ports. For "tensorflow" the session is cast and handed a
 * TensorflowParam filled from node properties and execution variables. execute stores the script's
 * insight HTML in nodeInsight, so generateNodeInsight only returns data after execute has run on
 * the same instance.
 */
package com.valdarex.tempo.mine.cloud.script.behavior

import java.io.File
import java.util

import com.valdarex.tempo.mine.cloud.script._
import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.base.utils.MineBaseUtil
import com.valdarex.tempo.mine.cloud.script.lang.tensorflow.TensorflowLangScript
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.MineDataSet
import com.valdarex.tempo.mine.operator.impl.PreprocessBehavior
import com.valdarex.tempo.mine.operator.insight.InsightData
import com.valdarex.tempo.mine.operator.utils.HdfsUtil
import org.apache.spark.sql.Dataset

import scala.collection.mutable.ArrayBuffer

class ScriptBehavior extends PreprocessBehavior {

  import scala.collection.JavaConversions._

  /**
   * Insight HTML taken from the session after a run; it stays null until a run gets that far.
   */
  private var nodeInsight: String = null
  /**
   * Set only on the tensorflow path, from the cast dialect.
   */
  private var tensorflowLangScript:TensorflowLangScript = null;

  /**
    * 脚本执行
    *
    * @param execution Execution
    */
  override def execute(execution: Execution): Unit = {
    val currentNode = getNode

    // 获取所需参数信息
    val inScopes = currentNode.getInScope
    val outScopes = currentNode.getOutScope
    val inPorts = new ArrayBuffer[String](inScopes.size)
    (0 until inScopes.size).foreach(i => inPorts += inScopes.get(i))
    val outPorts = new ArrayBuffer[String](outScopes.size)
    (0 until outScopes.size).foreach(i => outPorts += outScopes.get(i))

    inPorts.foreach(x => println("IN:", x))
    outPorts.foreach(x => println("OUT:", x))

    // Takes the first element of each list in the "script" map; the map's value order does not
    // matter because the lines are sorted next.
    val script = getMapList("script").values().toArray.map(x => x.asInstanceOf[util.List[String]].get(0))
    val bit = getInt("bit")

    // 脚本行带有长度为 bit 的排序前缀
    // 排序，之后，去掉排序符号
    val source = script.sorted.map(_.substring(bit)).toBuffer

    //处理输入值数据
    val inValues = new ArrayBuffer[Object](inScopes.size)
    (0 until inScopes.size).foreach { i =>
      val value = getInPortValue(inScopes.get(i))
      inValues += value
    }

    // 定义语言
    var lang = getString("type")
    // A null or blank type falls back to "r".
    if (lang == null || lang.trim.length == 0) lang = "r"

    // 加载脚本
    val dialect = ScriptSession.build(lang)
      .loadSource(source)
      .setInValues(inPorts, inValues)

    // 处理输出值
    val parameter = getMap("outParameter")
    val props = getNode().getProperties
    // An out port gets column metadata only when the node has a property OUT_META + port; the
    // first elements of that property's lists are passed under the same key.
    outPorts.foreach { port =>
      val key = DialectScript.OUT_META + port
      if (props.containsKey(key)) {
        // 说明对表结构有定义
        val meta = getMapList(key).values().toArray.map(x => x.asInstanceOf[util.List[String]].get(0))
        dialect.putParameter(key, meta.toList)
      }
    }
    // Every outParameter entry is passed to the session unchanged.
    if (parameter != null) {
      parameter.foreach { case (k, v) =>
        dialect.putParameter(k, v)
      }
    }
    if (lang.equals("tensorflow")) {
      val tensorflowParam = new TensorflowParam
      tensorflowParam.setPsnum(getInt("psnum"))
      tensorflowParam.setWorknum(getInt("worknum"))
      tensorflowParam.setBatchsize(getInt("batchsize"))
      tensorflowParam.setExecutormemory(getInt("executormemory"))
      tensorflowParam.setIternum(getInt("iternum"))
      // A missing bSteps or true uses the "steps" property; false sets Integer.MAX_VALUE.
      if(getString("bSteps")==null){
        tensorflowParam.setSteps(getInt("steps"))
      }else if(getBoolean("bSteps")){
        tensorflowParam.setSteps(getInt("steps"))
      }else{
        tensorflowParam.setSteps(Integer.MAX_VALUE)
      }
      val outputFileds = getString("outputFileds")
      if(outputFileds!=null){
        // Example: "a,b" gives the field list [a, b].
        val splitFileds = outputFileds.split(",")
        if(splitFileds!=null&&splitFileds.size>0){
          tensorflowParam.setOutputFileds(seqAsJavaList(splitFileds.toList))
        }
      }
      // 增加tensorflow算法输出字段数据类型定义
      val outputFiledTypes = getString("outputFiledTypes")
      if(outputFiledTypes!=null){
        val outputFiledTypeSplit = outputFiledTypes.split(",")
        if(outputFiledTypeSplit!=null&&outputFiledTypeSplit.size>0){
          tensorflowParam.setOutputFiledTypes(seqAsJavaList(outputFiledTypeSplit.toList))
        }
      }
      //增加预测模式下模型路径存在性判别
      val isPredict = getBoolean("isPredict")
      val modelSavePath =getString("modelSavePath")
      // In predict mode, a model path that does not exist stops the node with MineException code
      // ALG-E179 before any TensorFlow work.
      if(isPredict&&(!HdfsUtil.pathIsExist(modelSavePath))){
        val ex = new MineException
        ex.setCode("ALG-E179")
        throw ex
      }
      tensorflowParam.setModelName(getString("modelname"))
      tensorflowParam.setPredict(isPredict)
      tensorflowParam.setLoadModelPath(modelSavePath)
      tensorflowParam.setModelDesc(getString("modelDesc"))

      // Each getVariable(...).toString needs that execution variable to be present.
      tensorflowParam.setPredictPath(execution.getVariable("tensorflowpredict_save_rootpath").toString)
      tensorflowParam.setShellSubmitPath(execution.getVariable("tensorflowshellsubmit_save_rootpath").toString)
      tensorflowParam.setTensorflowCodePath(execution.getVariable("tensorflowcode_save_rootpath").toString)
      tensorflowParam.setTraindataPath(execution.getVariable("tensorflowtraindata_save_rootpath").toString)
      tensorflowParam.setTensorboardPath(execution.getVariable("tensorboard_save_rootpath").toString)
      tensorflowParam.setTensorflowCodePath(execution.getVariable("tensorflowsparkfile_save_rootpath").toString)
      tensorflowParam.setUdfcodePath(execution.getVariable("tensorflowcode_save_rootpath").toString)
      val analyseId = execution.getVariable("analyseId").toString;
      val tensorflowModelPath = execution.getVariable("tensorflowmodel_save_rootpath").toString
      // The model root is one directory per analysis. Example: "/models" and analyseId "42" give
      // "/models" + separator + "42".
      tensorflowParam.setModelRootPath(tensorflowModelPath + File.separator + analyseId)
      // Works only if ScriptSession.build("tensorflow") returned a TensorflowLangScript; otherwise
      // it throws ClassCastException.
      tensorflowLangScript = dialect.asInstanceOf[TensorflowLangScript]
      tensorflowLangScript.setTensorflowParam(tensorflowParam)
      tensorflowParam.setExecution(execution)
      // 增加tensorflowspark任务的主要配置参数传输
      tensorflowParam.setSparkLocalHomePath(execution.getVariable("tensorflow_spark_local_save_rootpath").toString)
      tensorflowParam.setSparkHdfsHomePath(execution.getVariable("tensorflow_spark_hdfs_save_rootpath").toString)
      tensorflowParam.setTfqueueName(execution.getVariable("tensorflow_queue_name").toString)
      tensorflowParam.setTfsubmitHdfsPath(execution.getVariable("tensorflow_shell_submit_hdfs_save_rootpath").toString)
      tensorflowParam.setTfHdfsPythonPath(execution.getVariable("tensorflow_python_hdfs_save_rootpath").toString)
      // String toBoolean accepts only "true" or "false", ignoring case; any other value throws
      // IllegalArgumentException.
      tensorflowParam.setTfOverrideMode(execution.getVariable("tensorflow_override_mode").toString.toBoolean)
      // quit sits in finally, so the session is released even when run or output mapping throws;
      // the exception still propagates.
      try {
        tensorflowLangScript.run()
        nodeInsight = tensorflowLangScript.getNodeInsight

        // 设置输出值
        val outMap = tensorflowLangScript.getOutValues(outPorts)
        // Each entry returned for the requested ports becomes that port's output value.
        outMap.foreach { case (code, value) => setOutPortValue(code, value) }
      } finally {
        tensorflowLangScript.quit()
      }
    }else{
      // Same run, insight and output steps as the tensorflow branch, on the uncast dialect.
      try {
        // 运行脚本
        dialect.run()

        nodeInsight = dialect.getNodeInsight()

        // 设置输出值
        val outMap = dialect.getOutValues(outPorts)
        outMap.foreach { case (code, value) => setOutPortValue(code, value) }
      } finally {
        dialect.quit()
      }
    }
  }

  /**
    * 生成算子级别洞察
    *
    * @param execution Execution
    * @return
    */
  override def generateNodeInsight(execution: Execution): InsightData = {
    var insightData: ScriptInsightData = null
    val lang = getString("type")
    // Returns null when execute left no insight or only whitespace.
    if (nodeInsight != null && nodeInsight.trim.length > 0) {
      insightData = new ScriptInsightData
      insightData.setHtml(nodeInsight)
      insightData.setLang(lang)
    }
    insightData
  }

  /**
    * 生成数据集洞察
    * 通过重写此方法可实现输出端口洞察数据的定制；tensorflow算法中进行了相应的代码实现
    */
  override def generateDatasetInsight(execution: Execution, port: String): InsightData = {
    var insightData:InsightData = null
    val lang = getString("type")
    // For tensorflow, the result table is always read from the output port "exa", whatever port is
    // asked for, and is labelled with the requested port; other languages use the parent's
    // insight.
    if ("tensorflow".equals(lang)) {
      val mineDataSet = getOutPortValue("exa").asInstanceOf[MineDataSet]
      val df = mineDataSet.getData
      insightData = new TensorFlowInsightData(port)
      insightData.asInstanceOf[TensorFlowInsightData].setResultDataset(MineBaseUtil.convertDfToJavaList(df, 20, true))
    }else{
      insightData = super.generateDatasetInsight(execution, port)
    }
    insightData
  }

}
