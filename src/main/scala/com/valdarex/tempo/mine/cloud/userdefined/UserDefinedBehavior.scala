/*
 * Base for operators that run a Python or R script. Subclasses supply sourcePath and override
 * execute, as the Python and R subclasses do by calling loadSource and then
 * runInterpretedLanguage. That method pairs the node's in-scope aliases with their values, passes
 * them with the outParameter map and the node properties into a ScriptSession, and runs it. It
 * then writes each returned output to its out port. Node, model and graph insights default to
 * null.
 */
package com.valdarex.tempo.mine.cloud.userdefined

import com.valdarex.tempo.mine.cloud.script.ScriptSession
import com.valdarex.tempo.mine.cloud.script.ScriptUtil
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.impl.AutoBehavior
import com.valdarex.tempo.mine.operator.insight.InsightData

import scala.collection.JavaConverters._
import scala.collection.mutable

/**
  * 用户自定义算子处理
  *
  */
class UserDefinedBehavior extends AutoBehavior {

  /**
   * Set from the script session after a run; it stays null if the run throws first.
   */
  protected var nodeInsight: String = _

  override def execute(execution: Execution): Unit = {
    // Any subclass that does not override execute fails here at run time.
    throw new RuntimeException("please actualize `UserDefinedBehavior` class and override `execute` method")
  }

  /**
    * 算子insight，默认返回空insight
    *
    * @param execution 算子执行单元
    * @return 算子insight信息，默认为空
    */
  override def generateNodeInsight(execution: Execution): InsightData = {
    null
  }

  /**
    * 模型insight，默认返回空insight
    *
    * @param execution 算子执行单元
    * @param port      端口code
    * @return 模型insight信息，默认为空
    */
  override def generateModelInsight(execution: Execution, port: String): InsightData = {
    null
  }

  /**
    * 图表insight，默认返回空insight
    *
    * @param execution 算子执行单元
    * @param port      端口code
    * @return 图表insight信息，默认为空
    */
  override def generateGraphInsight(execution: Execution, port: String): InsightData = {
    null
  }

  /**
    * 数据集insight，默认使用父类实现
    *
    * @param execution 算子执行单元
    * @param port      端口code
    * @return 数据集insight信息
    */
  override def generateDatasetInsight(execution: Execution, port: String): InsightData = {
    super.generateDatasetInsight(execution, port)
  }

  /**
    * 返回当前节点的入边别名
    * @return
    */
  def getInPort(): mutable.ArrayBuffer[String] = {
    val currentNode = getNode()
    val inScopes: java.util.List[String] = currentNode.getInScope
    // Copies the in-scope aliases in order, so position i matches position i of getInputData; an
    // empty scope gives an empty buffer.
    val inPorts = new mutable.ArrayBuffer[String](inScopes.size())
    for (i <- 0 until inScopes.size()) {
      inPorts += inScopes.get(i)
    }
    inPorts
  }

  /**
    * 返回当前节点的出边别名
    * @return
    */
  def getOutPort(): mutable.ArrayBuffer[String] = {
    val currentNode = getNode()
    val outScopes: java.util.List[String] = currentNode.getOutScope
    val outPorts = new mutable.ArrayBuffer[String](outScopes.size())
    for (i <- 0 until outScopes.size()) {
      outPorts += outScopes.get(i)
    }
    outPorts
  }

  /**
    * 获取当前节点的所有入边输入
    * @return
    */
  def getInputData(): mutable.ArrayBuffer[java.lang.Object] = {
    val inputs = new mutable.ArrayBuffer[java.lang.Object]()
    val inPort = getInPort()
    for (i <- 0 until inPort.length) {
      // One value per alias, looked up by name: for example, aliases [a, b] give [value(a),
      // value(b)].
      val value = getInPortValue(inPort(i))
      inputs += value
    }
    inputs
  }

  /**
    * 执行翻译型语言脚本（包括python,r ）
    * @param lang  语种
    * @param source 脚本
    */
  def runInterpretedLanguage(lang: String, source: java.util.List[String]): Unit = {
    val inPorts = getInPort
    val outPorts = getOutPort
    val inputs = getInputData
    // The session receives the script and the in-port aliases paired by position with their
    // values.
    val dialect = ScriptSession.build(lang)
      .loadSource(source)
      .setInValues(inPorts.asJava, inputs.asJava)

    val parameter = getMap("outParameter")
    if (parameter != null) {
      parameter.asScala.foreach(x => {
        dialect.putParameter(x._1, x._2)
      })
    }

    // Properties are put after the outParameter entries; how a repeated key resolves depends on
    // putParameter.
    val node = getNode()
    val props = node.getProperties()
    if (props != null) {
      props.asScala.foreach(x => {
        dialect.putParameter(x._1, x._2)
      })
    }

    // quit runs in finally, so the session is closed even when run or output mapping throws, and
    // the exception still propagates.
    try {
    dialect.run()
    this.nodeInsight = dialect.getNodeInsight()
    val outMap = dialect.getOutValues(outPorts.asJava)
    outMap.asScala.foreach(x => {
      setOutPortValue(x._1, x._2)
    })
    } finally {
      dialect.quit()
    }
  }

  /**
    * 用户自定义脚本资源文件位置，需子类继承实现
    *
    * @return path
    */
  def sourcePath: String = {
    throw new UserDefinedException("Script source path not found, please check: null")
  }

  def loadSource(): java.util.List[String] = {
    val path = sourcePath
    // Resolved through the class loader, so the path names a classpath resource; if it is missing,
    // null leads to the exception below.
    val resource = this.getClass.getClassLoader.getResourceAsStream(path)
    if (resource == null) {
      throw new UserDefinedException(s"Script source path not found, please check: $path")
    }

    ScriptUtil.read(resource)
  }
}
