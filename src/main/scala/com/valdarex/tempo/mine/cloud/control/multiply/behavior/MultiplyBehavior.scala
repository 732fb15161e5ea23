/*
 * Fans one input value out to every output port in the control node's out-scope. The first port
 * receives the input object itself, and each later port gets its own clone when the input is a
 * MineDataSet. Graph data sets and other values go to every port unchanged. Insight data is read
 * back from a chosen output port's Model.
 */
package com.valdarex.tempo.mine.cloud.control.multiply.behavior

import java.util

import com.valdarex.tempo.mine.cloud.control.multiply.MultiplyInsightData
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{MineDataSet, MineGraphDataSet, Model}
import com.valdarex.tempo.mine.operator.impl.{ControlBehavior, ControlNodeImpl}

/**
  * 多路分流的行为实现类
  */
class MultiplyBehavior extends ControlBehavior {

    /**
      * 执行方法的行为逻辑代码
      *
      * @param execution Execution对象
      */
    def execute(execution: Execution): Unit = {
        //获取单个输入数据对象
        val portV = this.getInPortValue("in")
        val currentNode = this.getNode.asInstanceOf[ControlNodeImpl]
        //获取输出桩的信息
        val outScopes: util.List[String] = currentNode.getOutScope

        // Cloning stays on when this variable is null or holds anything other than the exact
        // string "false".
        val cloneData = execution.getVariable("cloneData")

        // 设置输出
        for (i <- 0 to (outScopes.size() - 1)) {
            val port = outScopes.get(i)
            // With three out-scopes, port 0 gets the original and ports 1 and 2 each get a
            // separate clone, so only port 0 shares the input object.
            if (i > 0) {
                portV match {
                    // The graph case is matched first, so a value matching both types is passed on
                    // without cloning.
                    case value: MineGraphDataSet =>
                        this.setOutPortValue(port, value)
                    case value: MineDataSet =>
                        if (cloneData != null && cloneData.equals("false")) this.setOutPortValue(port, value)
                        else this.setOutPortValue(port, value.clone())
                    case _ => this.setOutPortValue(port, portV)
                }
            } else {
                this.setOutPortValue(port, portV)
            }
        }
    }

    override def generateModelInsight(execution: Execution, port: String): MultiplyInsightData = {
        val multiplyInsightData = new MultiplyInsightData(port)
        //获取算法节点的数据洞察
        multiplyInsightData.setAlgNodeModelInsightInfo(this.getOutPortValue(port).asInstanceOf[Model].getInsightData)
        multiplyInsightData
    }
}
