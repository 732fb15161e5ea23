/*
 * Starts a Spark session for a process node, records the application id and start time on the
 * Execution, and later merges those values into the process-level insight map. execute must run
 * before generateNodeInsight, because startTime and processName are mutable fields that only
 * execute fills. generateNodeInsightSummay casts the node insight to ProcessInsightData and copies
 * its start time and name into the "desc" entry of the execution's process insight data. Any
 * Throwable in execute is caught, marked FAILED and logged instead of being rethrown.
 */
package org.com.valdarex.tempo.mine.process.behavior

import java.util
import java.text.SimpleDateFormat

import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.process.insight.ProcessInsightData
import org.apache.spark.sql.SparkSession
import com.valdarex.tempo.mine.operator.impl.AutoBehavior
import com.valdarex.tempo.mine.operator.insight.InsightData

class ProcessBehavior extends AutoBehavior{
  /**
   * Stays empty if execute fails before its last step; generateNodeInsight copies it unchanged.
   */
  var startTime: String = ""
  var processName: String = ""

  def execute(execution: Execution): Unit = {
    try {
      processName = getString("appName");
      val masterType = getString("masterType")
      var spark: SparkSession = null
      // Hive support is only enabled when running on YARN
      if("yarn-cluster".equals(masterType) || "yarn-client".equals(masterType))
        spark = SparkSession.builder().appName(processName).enableHiveSupport().getOrCreate()
      else
        spark = SparkSession.builder().appName(processName).getOrCreate()
      val applicationId = spark.sparkContext.applicationId
      execution.addVariable("appId", applicationId)
      val outParam = execution.getOutPortValue
      // The start status and RUN-L008 log are emitted only when the out-port value is null or
      // empty, for example with a process name and the new application id.
      if (outParam == null || outParam.size == 0 ) {
        val showLogs = new util.HashMap[String, String]
        showLogs.put("processName", execution.getProcessName)
        showLogs.put("applicationId", applicationId)
        execution.status("STARTING")
        execution.log(getNode.getId, "", "RUN-L008", "RUNNING", showLogs)
      }
      val startDate = new java.util.Date()
      val dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
      execution.setStartTime(startDate)
      startTime = dateFormat.format(startDate)
    } catch {
      case ex: Throwable => ex.printStackTrace()
        execution.flushDelay()
        execution.status("FAILED")
        execution.log("(ProcessBehavior):" + ex.getMessage)
        execution.log(getNode.getId, "", "RUN-L009", "FAILED", null)
    }
  }

  override def generateNodeInsight(execution: Execution): ProcessInsightData = {
    val insightData = new ProcessInsightData("node_default")
    insightData.setFlowInfo(getString("flowInfo"))
    insightData.setStartTime(startTime)
    insightData.setProcessName(processName)
    insightData
  }

  /**
   * A null nodeInsight leaves the process data untouched.
   */
  override def generateNodeInsightSummay(execution: Execution, nodeInsight: InsightData) = {
    if (nodeInsight != null) {
      val readData = nodeInsight.asInstanceOf[ProcessInsightData]
      val desc = new util.HashMap[String, Object]
      desc.put("startTime", readData.getStartTime)
      desc.put("processName", readData.getProcessName)
      this.generateDescProcessInsightData(desc, execution.getProcessInsightData())
    }
  }

  def generateDescProcessInsightData(data: util.Map[String, Object], processData: util.Map[String, Object]): Unit = {
    var desc: util.Map[String, Object] = null
    // The "desc" map is created once and reused, so later calls merge into it, and putAll
    // overwrites existing keys such as startTime.
    if (processData.get("desc") == null) {
      desc = new util.HashMap[String, Object]
      processData.put("desc", desc)
    } else desc = processData.get("desc").asInstanceOf[util.Map[String, Object]]
    desc.putAll(data)
  }

  override def isExistNode() = false

}
