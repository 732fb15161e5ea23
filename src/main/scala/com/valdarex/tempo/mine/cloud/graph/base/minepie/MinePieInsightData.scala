package com.valdarex.tempo.mine.cloud.graph.base.minepie

import com.valdarex.tempo.mine.operator.insight.PreprocessInsightData

import scala.beans.BeanProperty

/**
  * 饼图洞察数据：各扇区的 [x, y] 值（按 y 降序）、全部 y 的合计，以及图的显示参数
  * （color、showPercent、showTotal、x、y）
  */
class MinePieInsightData(port: String) extends PreprocessInsightData(port) {

  @BeanProperty var total: AnyRef = _

  @BeanProperty var values: java.util.List[Array[Any]] = _

  @BeanProperty var params: java.util.Map[String, String] = _
}
