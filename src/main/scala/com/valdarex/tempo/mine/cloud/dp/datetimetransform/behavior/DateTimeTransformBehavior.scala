/*
 * Applies user-configured date/time conversions to the Spark dataset on the "exa" port, then
 * reconciles columns and metadata depending on whether converted values go into new columns or
 * replace the originals. execute chains one DateTimeTransform per "transformFields" entry, applies
 * "addMeta" under the "isnewBtn", "newAddColumntag" and "onlyDisNewCol" flags, and writes the
 * dataset back to the same port. Title tables are recorded before and after the conversion.
 * generateNodeInsight later re-reads "transformFields" to build the view description and profile,
 * reading list positions beyond those execute uses.
 */
package com.valdarex.tempo.mine.cloud.dp.datetimetransform.behavior

import java.util

import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.cloud.dp.attritransformutil.behavior.AttritransformUtil
import com.valdarex.tempo.mine.cloud.dp.datetimetransform.DatetimetransformInsightData
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{AttributeUtil, Meta, MineDataSet}
import com.valdarex.tempo.mine.operator.impl.PreprocessBehavior
import org.apache.spark.ml.tempo.process.column.datetimetrans.DateTimeTransform
import org.apache.spark.sql.{Dataset, Row}

import scala.collection.JavaConversions._
import scala.collection.mutable.ArrayBuffer

class DateTimeTransformBehavior extends PreprocessBehavior {

  /**
   * Fails fast with MineException when the input port holds nothing; every later step assumes a
   * dataset.
   */
  def execute(execution: Execution): Unit = {
    println("Run" + this.getClass.getName)
    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]

    if (mDset == null) throw new MineException("the value of exa port is null");

    //获取界面的参数值
    // 待添加的属性字段值,type,函数 等
    val transformFields: util.Map[String, util.List[String]] = getMapList("transformFields")

    // Held in a var because each transform's output becomes the next transform's input.
    var dataDf = mDset.getData.asInstanceOf[Dataset[Row]]
    //原有数据
    addInsightTitleTable(extractTitleTable(dataDf.columns.toList, dataDf))
    // Each entry's list holds the column-method JSON at position 0 and the transform type at 1.
    // The type-specific settings are at 2, plus 3 for date2num and date2str. An unlisted type
    // throws MatchError, and a list that is too short throws IndexOutOfBoundsException.
    for ((a, b) <- transformFields) {
      val dt = new DateTimeTransform("DateTimeTransform")
      dt.setColTransMethod(AttritransformUtil.completeJsonStr(b(0)))
      val transformType = b(1)
      transformType match {
        case "date2num" => {
          dt.setDirect2Num(b(2))
          dt.setDate2NumRules(AttritransformUtil.completeJsonStr(b(3)))
        }
        case "interval2num" => dt.setInterval2LongRules(AttritransformUtil.completeJsonStr(b(2)))
        case "interval2integer" => dt.setInterval2IntRules(AttritransformUtil.completeJsonStr(b(2)))
        case "interval2double" => dt.setInterval2DoubleRules(AttritransformUtil.completeJsonStr(b(2)))
        case "interval2float" => dt.setInterval2FloatRules(AttritransformUtil.completeJsonStr(b(2)))
        case "date2str" => {
          dt.setDirect2Str(b(2))
          dt.setDate2StrRules(AttritransformUtil.completeJsonStr(b(3)))
        }
        case "interval2str" => dt.setInterval2StrRules(AttritransformUtil.completeJsonStr(b(2)))
        case "cutdate" => dt.setCutPart(b(2))
        case "formatdate"=>dt.setTransFormat(b(2))
      }
      dataDf.printSchema()
      // Reassigning chains the transforms in map iteration order, so later entries see the columns
      // produced by earlier ones.
      dataDf = dt.transform(dataDf)
      dataDf.show(5,false)
    }

    val newMeta = mDset.getMeta
    val addMeta: util.Map[String, util.List[String]] = getMapList("addMeta")
    val isnewBtn=getString("isnewBtn")
    val newAddColumntag=getString("newAddColumntag")
    val onlyDisNewCol=getString("onlyDisNewCol")

    var dataFinal=dataDf
    // New-column mode applies on a first run, when both flags are null, or when isnewBtn is "true"
    // or "checked". The converted columns are kept alongside the originals and the meta is
    // extended from addMeta.
    if (isnewBtn==null && newAddColumntag==null // 第一次
      || isnewBtn.equals("true") || (isnewBtn.equals("checked"))){ // 选中了 插入新列
      mDset.setMeta(AttritransformUtil.getAddedMeta(newMeta, addMeta))
    }else {
      val newMeta = mDset.getMeta
      for ((a, b) <- addMeta) {
        // 获取新列名
        val label = b.get(0)
        // 去掉末尾一个字符得到原列名
        val orginLabel=label.substring(0, label.length()-1)
        dataFinal=dataFinal.drop(orginLabel)
        dataFinal=dataFinal.withColumnRenamed(label,orginLabel)

        // map is used only for its side effect; only the attribute whose label equals the original
        // label is retyped.
        newMeta.getAttributes.map(x=> {
          if (x._2.getLabel.equals(orginLabel)){
            x._2.setType(b.get(2))
          }
        })
      }
    }

    dataDf=dataFinal
    // When only the converted columns should be shown, the output is narrowed to them and the meta
    // is rebuilt from addMeta alone.
    if (onlyDisNewCol!=null &&  onlyDisNewCol.equals("true")){
      // 如果选中了
      val newMeta = new Meta
      var dataPrint= dataDf
      val targetCols=new ArrayBuffer[String]()
      for ((a, b) <- addMeta) {
        // 获取新列名
        val label = b.get(0)
        // 去掉末尾一个字符得到原列名
        val orginLabel=label.substring(0, label.length()-1)
        if (isnewBtn==null && newAddColumntag==null // 第一次
          || isnewBtn.equals("true") || (isnewBtn.equals("checked"))){ // 选中了 插入新列

          targetCols += label
          println("a====>"+b)
          println("b====>"+b)
          // Using the current attribute count as the index numbers the attributes 0, 1, 2… in
          // addMeta order.
          val att = AttributeUtil.extactAttributeFromFormatString(newMeta.getAttributes.size(), b)
          newMeta.addAttributeWithIndex(att)
        } else {
          targetCols += orginLabel
          val att = AttributeUtil.extactAttributeFromFormatString(newMeta.getAttributes.size(), b)
          println("att.getName===>"+att.getName)
          // In replace mode, the attribute keeps the original column's name rather than the name
          // parsed from addMeta.
          att.setName(mDset.getMeta.getAttribute(orginLabel).getName)
          println("att.getName2===>"+att.getName)
          newMeta.addAttributeWithIndex(att)
        }

      }
      println("targetCols.toArray===>"+targetCols.toArray)
      // select needs a first column, so an empty addMeta makes head throw NoSuchElementException.
      dataPrint = dataPrint.select(targetCols.toArray.head, targetCols.toArray.tail: _*)
      dataDf=dataPrint
      mDset.setMeta(newMeta)
    }

    // The same MineDataSet is passed on with its data (and possibly its meta) replaced.
    mDset.setData(dataDf)
    setOutPortValue("exa", mDset)
    addInsightTitleTable(extractTitleTable(dataDf.columns.toList, dataDf))
    execution.status("RUNNING")
  }

  /**
    * 一个节点运行完成的时候调用该接口生成改节点的结果信息
    */
  override def generateNodeInsight(execution: Execution): DatetimetransformInsightData = {
    // The title tables come from those recorded during execute, so this runs after execute.
    val insightData = new DatetimetransformInsightData("node_default")
    insightData.setTitleTables(getInsightTitleTables)
    addViewDescKeyAndCondition(insightData)
    insightData
  }

  /**
   * Builds the view description from "transformFields". The column label comes from position 5 for
   * date2num and date2str and from 4 for the other types; the final type comes from the next
   * position. For example, interval2integer with b(4)="age" and b(5)="Int" gives proList "age",
   * finalType "datetimetransform.integer" and profile "age:datetimetransform.interval2integer;  ".
   */
  def addViewDescKeyAndCondition(insightData: DatetimetransformInsightData): Unit = {

    val transformFields: util.Map[String, util.List[String]] = getMapList("transformFields")

    var proListArray: Array[String] = Array()
    var transformTypeArray: Array[String] = Array()
    var finalTypeArray: Array[String] = Array()
    var profile: String = ""

    for ((a, b) <- transformFields) {
      val transformType = b(1)
      transformTypeArray = transformTypeArray :+ ("datetimetransform." + transformType)
      var tempCondition: String = ""

      transformType match {
        case "date2num" => {
          proListArray = proListArray :+ b(5)
          finalTypeArray = finalTypeArray :+ addFinalTypeLocalKey(insightData, b(6))
        }
        case "interval2num" => {
          proListArray = proListArray :+ b(4)
          finalTypeArray = finalTypeArray :+ addFinalTypeLocalKey(insightData, b(5))
        }
        case "interval2integer" => {
          proListArray = proListArray :+ b(4)
          finalTypeArray = finalTypeArray :+ addFinalTypeLocalKey(insightData, b(5))
        }
        case "interval2double" => {
          proListArray = proListArray :+ b(4)
          finalTypeArray = finalTypeArray :+ addFinalTypeLocalKey(insightData, b(5))
        }
        case "interval2float" => {
          proListArray = proListArray :+ b(4)
          finalTypeArray = finalTypeArray :+ addFinalTypeLocalKey(insightData, b(5))
        }

        case "date2str" => {
          proListArray = proListArray :+ b(5)
          finalTypeArray = finalTypeArray :+ addFinalTypeLocalKey(insightData, b(6))
        }
        case "interval2str" => {
          proListArray = proListArray :+ b(4)
          finalTypeArray = finalTypeArray :+ addFinalTypeLocalKey(insightData, b(5))
        }
        case "cutdate" => {
          proListArray = proListArray :+ b(4)
          finalTypeArray = finalTypeArray :+ addFinalTypeLocalKey(insightData, b(5))
          // cutdate appends a locale key combining "datetimetransform.interceptDate" with the cut
          // part, which is also registered as a profile label.
          tempCondition = "," + "datetimetransform.interceptDate" + b(2)
          insightData.addProfileLocaleKeyLabel("datetimetransform.interceptDate" + b(2))
        }
        case "formatdate" =>
          proListArray = proListArray :+ b(4)
          finalTypeArray = finalTypeArray :+ addFinalTypeLocalKey(insightData, b(5))
          tempCondition = "," + b(2)
      }
      insightData.addChildLocaleKey(transformType)
      insightData.addProfileLocaleKeyLabel("datetimetransform." + transformType)
      // Prefixes the condition with the column name just appended, which is the last element of
      // proListArray.
      tempCondition =
        s"""${proListArray(proListArray.length - 1)}:datetimetransform.$transformType${tempCondition}"""
      profile += s"""${tempCondition};  """
    }
    // Each description is wrapped in full-width quotation marks.
    insightData.putViewDesc("proList", "“" + proListArray.mkString(",") + "”")
    insightData.putViewDesc("transformType", "“" + transformTypeArray.mkString(",") + "”")
    insightData.putViewDesc("finalType", "“" + finalTypeArray.mkString(",") + "”")
    insightData.setProfile(profile)
  }

  //生成类型的国际化key: datetimetransform.${类型}, 并添加局部国际化key
  def addFinalTypeLocalKey(insightData: DatetimetransformInsightData, value: String): String = {
    // Matching is case-insensitive, and "int" is normalised so "INT" and "Integer" both give
    // "integer". The bare type is registered as a child key, and the prefixed key is returned.
    var t = value.toLowerCase()
    if (t == "int") t = "integer"
    val finalType = s"""datetimetransform.${t}"""
    insightData.addChildLocaleKey(t)
    finalType
  }

}
