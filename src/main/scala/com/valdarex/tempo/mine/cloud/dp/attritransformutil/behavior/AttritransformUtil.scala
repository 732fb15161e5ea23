/*
 * Helpers for attribute transforms: stripping surrounding quotes from JSON text, and appending
 * attributes built from format lists to a Meta.
 */
package com.valdarex.tempo.mine.cloud.dp.attritransformutil.behavior

import com.valdarex.tempo.mine.operator.datameta.{AttributeUtil, Meta}

import scala.collection.JavaConversions._

object AttritransformUtil {
  /**
    * 去掉json串首尾的双引号,处理json字符串存在边界存在双引号出现解析异常
    */
  def completeJsonStr(value: String): String = {
    var startIndex = 0
    var endIndex = value.length

    // Each side is trimmed independently, so "\"{}\"" becomes "{}" and "{}\"" becomes "{}".
    if (value.startsWith("\"")) startIndex = 1
    if (value.endsWith("\"")) endIndex = value.length - 1

    val result = value.substring(startIndex, endIndex)
    result
  }

  //获取新增的属性元数据
  def getAddedMeta(newMeta: Meta, addMeta: java.util.Map[String, java.util.List[String]]): Meta = {
    // Map keys are ignored; each entry appends one attribute indexed at the current attribute
    // count, mutating newMeta in place.
    for ((_, formats) <- addMeta) {
      val att = AttributeUtil.extactAttributeFromFormatString(newMeta.getAttributes.size(), formats)
      newMeta.addAttributeWithIndex(att)
    }
    newMeta
  }
}
