/*
 * Runs the subprocess XML held by a control node as a nested execution: each in-scope port's
 * current value becomes a named input parameter, each out-scope name is entered as an empty output
 * slot, and whatever map the executor returns is written back onto ports by key. It also builds
 * insight data for an out port from the model stored on it.
 */
package com.valdarex.tempo.mine.cloud.control.subprocess.behavior

import java.util

import com.valdarex.tempo.mine.cloud.control.subprocess.SubprocessInsightData
import com.valdarex.tempo.mine.operator.datameta.Model
import com.valdarex.tempo.mine.operator.impl.{ControlBehavior, ControlNodeImpl}
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.server.executor.Executor

/**
  * 子流程
  */
class SubprocessBehavior extends ControlBehavior{

  def execute(execution: Execution): Unit = {

    val currentNode = getNode.asInstanceOf[ControlNodeImpl]
    val inScopes = currentNode.getInScope
    val outScopes = currentNode.getOutScope
    val subProcessXML = currentNode.getContentXML

    val inParam = new util.HashMap[String,Object]
    var outParam = new util.HashMap[String,Object]

    //参数转换,节点的端口---->子流程的参数(变量名称、值)
    if ( inScopes.size()>0){
      for( i <- 0 to (inScopes.size()-1)){
        val port: String = inScopes.get(i).asInstanceOf[String]
        inParam.put(port , getInPortValue(port))
      }
    }

    // Each out-scope name starts with a null value; an empty scope gives the range 0 to -1, which
    // runs no iterations.
    for( i <- 0 to (outScopes.size()-1)){
      val port: String = outScopes.get(i).asInstanceOf[String]
      outParam.put(port , null)
    }

    //执行子流程
    if (subProcessXML!=null) {
      val result: util.Map[String, Object] = Executor.excute(subProcessXML, inParam, outParam)
      //返回结果
      if (result != null) {
        val keys = result.keySet();
        val pp = result.keySet().toArray().headOption.orNull

        // Every returned key is set as a port value, including keys that are not among the
        // out-scope names.
        for (i <- 0 to (keys.size() - 1)) {
          val key = keys.toArray()(i).asInstanceOf[String]
          setPortValue(key, result.get(key))
        }
      }
    }
  }

  override def generateModelInsight(execution: Execution, port: String):SubprocessInsightData = {
    val algModelInsightData = new SubprocessInsightData(port)
    // The port value must be a Model: any other type throws a ClassCastException, and a null value
    // fails when getInsightData is called.
    algModelInsightData.setAlgNodeModelInsightInfo( getOutPortValue(port).asInstanceOf[Model].getInsightData)
    return algModelInsightData
  }
}
