/*
 * Base for user script nodes. The runtime binds inputs by port id through setInPortValue. custom()
 * reads them with typed getters and records results with setOutPortValue, which getOutValues hands
 * back. Each getter throws NullPortValueException when the port is unbound, bound to null or of
 * the wrong type, so inputs must be set before custom() reads them. Insight HTML builds up in one
 * StringBuffer through setNodeInsight, and viewDFInsight appends a table rendered from a
 * DataFrame.
 */
package com.valdarex.tempo.mine.cloud.script.lang.api.impl

import java.util

import com.valdarex.tempo.mine.cloud.script.lang.api.ICustomCodeScript
import com.valdarex.tempo.mine.cloud.script.lang.scala.ex.NullPortValueException
import com.valdarex.tempo.mine.operator.datameta.Model
import org.apache.spark.sql.DataFrame

import scala.collection.JavaConversions._

/**
  * <p>
  *   该类实现了接口ICustomCodeScript的方法。
  * </p>
  */
abstract class ScalaJavaNodeScript extends ICustomCodeScript {

  // 算子输出绑定值
  private val outValues : util.HashMap[String, Object] = new util.HashMap[String, Object]()

  // 算子输入绑定值
  private val inValues : util.HashMap[String, Object] = new util.HashMap[String, Object]()

  // 算子洞察
  private var insight : StringBuffer = new StringBuffer()

  /**
    * 用户扩展方法。
    */
  def custom()

  /**
    * <p>
    *   获取指定输入端口的绑定值。这个输入绑定值可能为Model亦或者DataFrame。
    * </p>
    * @param port 指定的端口 Id
    * @return 返回这个端口绑定的值
    */
  def getInPortValue(port : java.lang.String) : Object = {
    var value : Object = null

    if(inValues != null) {
      // The JavaConversions implicit lets getOrElse run on the Java map, and an absent port id
      // yields null.
      value = inValues.getOrElse(port, null)
    }

    // A port that is absent and a port bound to null both end here with the same exception.
    if(value == null) {
      throw new NullPortValueException("the port value is null or unexpected : `" + port + "`")
    }

    value
  }

  /**
    * <p>
    *   获取输入端口的值，这个值是一个DataFrame类型
    * </p>
    *
    * @param port 指定的输入端口
    * @return 返回输入端口的绑定值
    */
  def getInPortDataset(port: java.lang.String) : DataFrame = {
    var value = getInPortValue(port)

    // A value of the wrong type raises the same exception as a missing one. Null cannot reach here
    // because getInPortValue has already thrown.
    if(! value.isInstanceOf[DataFrame]){
      throw new NullPortValueException("the port value is null or unexpected : `"+port+"`")
    }

    value.asInstanceOf[DataFrame]
  }

  /**
    * <p>
    *   获取输入端口的值，这个值是一个Model 类型
    * </p>
    *
    * @param port 指定的输入端口
    * @return 返回输入端口的绑定值
    */
  def getInPortModel(port: java.lang.String) : Model = {
    var value = getInPortValue(port)

    if(! value.isInstanceOf[Model]){
      throw new NullPortValueException("the port value is null or unexpected : "+port)
    }

    value.asInstanceOf[Model]
  }

  /**
    * <p>
    *   给指定的输出端口设置值。这个值可能为一个DataFrame或者一个模型。
    * </p>
    * @param port 指定的输出端口id
    * @param value 给这个输出端口设置的值
    */
  def setOutPortValue(port : String, value : Object) : Unit = {
    // Setting a port a second time replaces its earlier value.
    outValues.put(port, value)
  }

  /**
    * <p>
    *   设置算子输入端口绑定的值。
    * </p>
    * @param values 输入端口id与绑定值的映射
    */
  override def setInPortValue(values : java.util.Map[java.lang.String, Object]) : Unit = {
    if(values != null){
      // Entries are merged into the existing bindings. Repeated keys are overwritten and earlier
      // keys stay, and a null map changes nothing.
      values.foreach(kv => inValues.put(kv._1, kv._2))
    }
  }

  /**
    * 获取输出端口绑定的值
    * @return 返回算子输出端口绑定的值
    */
  override def getOutValues() : java.util.Map[java.lang.String, Object] = this.outValues

  /**
    * 将给定的HTML内容设置为算子的洞察。
    * @param str 给定的HTML内容
    */
  def setNodeInsight(str: String) : Unit = {
    // Null is ignored, and successive calls concatenate, so several tables and messages can build
    // up in one insight.
    if(str != null) {
      this.insight.append(str)
    }
  }

  /**
   * Returns null rather than an empty string when nothing has been appended.
   */
  override def getNodeInsight(): java.lang.String = if(insight.length() > 0) insight.toString else null

  /**
    * 以表格的形式展示显示Dataset
    * @param df 要展示的Dataset
    * @param title 表格标题
    */
  def viewDFInsight(df: DataFrame,title: String = "View Dataset"): Unit = {

    // A null frame, which is also what transfer gives for any non-DataFrame, appends a message
    // instead of a table.
    if(df == null){
      setNodeInsight("<h2>" + "viewDFInsight传递的变量类型不是org.apache.spark.sql.Dataset")
      return
    }

    //获取字段的数量
    val len = df.schema.fieldNames.length

    //表格标题
    val htitle = "<h2><center>" + title + "</center></h2>"

    //取100条数据的值
    var data = df.head(100)
    var rowLen = data.length
    // Caps the cell count near 10000. For example, 300 fields over 100 fetched rows gives 30000
    // cells, so rowLen becomes 33. With 2000 fields it becomes 5, and the next check raises it
    // back to 10 when at least 10 rows were fetched.
    if(len * rowLen > 10000) rowLen = (10000 / len).toInt

    //取10行的值
    if (rowLen < 10 && data.length >= 10) rowLen = 10
    if (rowLen < 10 && data.length < 10) data.length
    // take never returns more rows than exist, so a frame with fewer rows is shown in full.
    data = data.take(rowLen)

    // Every cell goes through escapeHtml, so null values print as "null" and markup characters
    // cannot break the table.
    val body = data.map("<tr>" + _.toSeq.map(v => "<td>" + escapeHtml(v) + "</td>").mkString("") + "</tr>").mkString("")

    val head = df.schema.fieldNames.map(n => "<th>" + escapeHtml(n) + "</th>").mkString("")

    //整合表格
    val html = htitle + """<table style='margin-top: 5px; margin-bottom: 10px;'>""" + "<tr>" + head + "</tr>" + body + "</table>"

    this.setNodeInsight(html);
  }

  /**
    * 将文本转为HTML实体形式
    * @param v 要转换的值
    * @return 转换后的文本
    */
  private def escapeHtml(v: Any): String = {
    val s = if (v == null) "null" else v.toString
    val sb = new StringBuilder(s.length)
    s.foreach {
      case '<' => sb.append("&lt;")
      case '>' => sb.append("&gt;")
      case '&' => sb.append("&amp;")
      case '"' => sb.append("&quot;")
      case '\'' => sb.append("&#39;")
      case c => sb.append(c)
    }
    sb.toString
  }

  /**
    * 以表格的形式展示显示对象Object
    * @param o 要展示的对象
    */
  def viewDFInsight(o: Object): Unit = {
    // Any object that is not a DataFrame becomes null through transfer, so only the message is
    // appended.
    viewDFInsight(transfer(o),"View Object Value")
  }

  /**
    * 将Object转成DataFrame
    * @param value 要转换的对象
    * @return 对象为DataFrame时返回该对象，否则返回null
    */
  def transfer(value: Object): DataFrame = {
    // A null value fails isInstanceOf and so returns null.
    if(value.isInstanceOf[DataFrame]) {
      return value.asInstanceOf[DataFrame]
    } else{
      return null
    }
  }
}
