/*
 * Sorts the dataset on the "exa" port by the fields and directions chosen in the "choosedMeta"
 * parameter, and describes that sort for the node's insight view. execute turns the parameter into
 * parallel arrays of field names and sort types via extractedOrderInfo, then passes them to an
 * Order transformer. It writes the result back into the same MineDataSet and records title tables
 * before and after. generateNodeInsight rebuilds the same arrays and joins them into descriptions.
 */
package com.valdarex.tempo.mine.cloud.dp.order.behavior

import java.util

import com.valdarex.tempo.mine.cloud.dp.order.OrderInsightData
import com.valdarex.tempo.mine.operator.datameta.{AttributeUtil, MineDataSet}
import com.valdarex.tempo.mine.operator.impl.PreprocessBehavior
import com.valdarex.tempo.mine.operator.Execution
import org.apache.spark.ml.tempo.process.row.order.Order

import scala.collection.JavaConverters._

class OrderBehavior extends PreprocessBehavior {


  override def execute(execution: Execution): Unit = {

    val mDset = this.getInPortValue("exa").asInstanceOf[MineDataSet]

    if (mDset == null) throw new Exception("the value of exa port    is null")

    val dataDf = mDset.getData()

    val orderMetaPassed: java.util.Map[String, java.util.List[String]] = this.getMapList("choosedMeta")

    val orderdDset: util.Map[String, String] = new util.TreeMap[String, String]()

    val fieldLables = dataDf.columns
    //添加原始数据信息
    addInsightTitleTable(extractTitleTable(fieldLables.toList.asJava, dataDf))
    // Keys and values are paired by position, so element n of each array describes the same sort
    // field.
    val (orderMetaKey, orderMetaV) = extractedOrderInfo(orderMetaPassed)
    println("orderMetaKey=" + orderMetaKey.mkString("|"))
    println("orderMetaKey=" + orderMetaV.mkString("|"))
    var order = new Order()
      .setK(orderMetaKey)
      .setV(orderMetaV)
    val df = order.transform(mDset.getData())
    mDset.setData(df)
    println("fieldLables:" + fieldLables.mkString("|"))
    //添加排序后的数据信息
    addInsightTitleTable(extractTitleTable(fieldLables.toList.asJava, df))

    setOutPortValue("exa", mDset)
  }

  /**
   * Each map entry fills one slot of two arrays sized to the map. An entry with several list items
   * is an attribute descriptor: its key must parse as an Int, AttributeUtil supplies the field
   * name and slot, and item 4 is the sort type. A one-item entry uses its key as the field name,
   * item 0 as the sort type, and its iteration position as the slot.
   */
  def extractedOrderInfo(orderMeta: java.util.Map[String, java.util.List[String]]): (Array[String], Array[String]) = {
    val orderMetaKey = new Array[String](orderMeta.size())
    val orderMetaV = new Array[String](orderMeta.size())
    var i = 0
    val iterKv = orderMeta.asScala.iterator
    while (iterKv.hasNext) {
      val entry = iterKv.next()
      val k = entry._1
      val metaItem = entry._2
      var field = ""
      var orderType = ""
      var arrayIndex = i
      if (metaItem.size() > 1) {
        val attri = AttributeUtil.extractAttributeFormArray(k.toInt, metaItem);
        field = attri.getName()
        arrayIndex = attri.getIndex
        orderType = metaItem.get(4)
      } else {
        field = k
        orderType = metaItem.get(0)
      }
      orderMetaKey(arrayIndex) = field
      orderMetaV(arrayIndex) = orderType
      i += 1
    }
    (orderMetaKey, orderMetaV)
  }

  override def generateNodeInsight(execution: Execution) = {

    val orderMetaPassed: java.util.Map[String, java.util.List[String]] = this.getMapList("choosedMeta")

    val (orderMetaKey, orderMetaV) = extractedOrderInfo(orderMetaPassed)
    val insightData = new OrderInsightData("node_default")
    insightData.setTitleTables(getInsightTitleTables())
    val kv = orderMetaKey.zip(orderMetaV)
    val moduleId = "order"
    // reduce needs a non-empty array, so an empty "choosedMeta" throws here. Fields age and name
    // with ASC and DESC give "age,name" and "order.ASC,order.DESC".
    val attributes = kv.map(f => f._1).reduce((x, y) => x + "," + y)
    val orders = kv.map(f => f._2).map(moduleId + "." + _).reduce((x, y) => x + "," + y)

    insightData.putViewDesc("attributes", attributes)
    insightData.putViewDesc("orders", orders)

    //添加视图文案
    insightData.addChildLocaleKey("ASC")
    insightData.addChildLocaleKey("DESC")

    //添加图表描述
    //设置排序字段 字段-排序形式
    val profile = kv.map(f => f._1 + "-" + moduleId + "." + f._2).reduce((x, y) => x + "," + y)
    insightData.setProfile(profile)
    //设置排序升序或降序
    insightData.addProfileLocaleKeyLabel(moduleId + "." + "ASC")
    insightData.addProfileLocaleKeyLabel(moduleId + "." + "DESC")
    insightData
  }
}
