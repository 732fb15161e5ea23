/*
 * Filters a Spark dataset taken from input port "exa" using field names, types, operators, values
 * and a condition read from string parameters, and publishes the result on output port "exa".
 * execute must run before generateNodeInsight, because execute fills the mutable fields (row
 * counts, parsed parameter lists, before and after previews) that generateNodeInsight copies into
 * a DatafilterInsightData. The "|"-separated parameters are split and passed positionally, so the
 * i-th name, type, method and value group belong together.
 */
package com.valdarex.tempo.mine.cloud.dp.datafilter.behavior

import java.util

import com.valdarex.tempo.exception.mine.dataset.EmptyDatasetException
import com.valdarex.tempo.mine.base.utils.MineBaseUtil
import com.valdarex.tempo.mine.cloud.dp.datafilter.DatafilterInsightData
import com.valdarex.tempo.mine.operator.datameta.MineDataSet
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.impl.PreprocessBehavior
import net.sf.json.JSONArray
import org.apache.spark.ml.tempo.process.row.datafilter.DataFilterClass
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Dataset

import scala.collection.mutable.ArrayBuffer

/**
  * 数据筛选算子
  */

class DatafilterBehavior extends PreprocessBehavior {

  /**
   * Set by execute. filterNum is inDataNum minus outDataNum, so 100 rows in and 80 out gives 20.
   */
  var inDataNum: Long = 0
  var outDataNum: Long = 0
  var filterNum: Long = 0
  var condition: String = ""
  var filterFields: util.ArrayList[String] = new util.ArrayList[String]
  var processMethodList: util.ArrayList[String] = new util.ArrayList[String]
  var filterValues :util.ArrayList[String] = new util.ArrayList[String]
  /**
   * Previews of the unfiltered and filtered frames, filled by execute for the insight view.
   */
  var filterPreDataSet  : util.ArrayList[util.ArrayList[String]] =  new util.ArrayList[util.ArrayList[String]]
  var filterAfterDataSet :  util.ArrayList[ util.ArrayList[String]] = new  util.ArrayList[util.ArrayList[String]]

  def execute(execution: Execution): Unit = {

    val mDset: MineDataSet = this.getInPortValue("exa").asInstanceOf[MineDataSet]

    val inDataFrame = mDset.getData().asInstanceOf[Dataset[_]]
    // Counted before filtering so the number of removed rows can be derived later; count runs a
    // Spark job.
    inDataNum = inDataFrame.count()

    // 获取字段名
    val filedNames = this.getString("filedNames").split("\\|")
    val filedTypes = this.getString("filedTypes").split("\\|")
    val processMethods = this.getString("processMethods").split("\\|")
    val selfValues = this.getString("selfValues")

    val selfValueArray = new ArrayBuffer[Array[String]]()
    // Any parse failure falls back to splitting on "|". Each entry is then split on commas into
    // one value group, so "1,2|3" becomes the groups [1,2] and [3].
    try{
      // selfValues is either a JSON array or a "|"-separated list
      val selfValuesArray = JSONArray.fromObject(selfValues).toArray()
      selfValuesArray.foreach(x => {
        val selfVal = x.toString
        filterValues.add(selfVal)
        val eachVal = selfVal.split(',')
        selfValueArray.append(eachVal)
      }
      )
    }catch {
      case exc:Throwable =>{
        val selfValuesArray = selfValues.split("\\|")
        selfValuesArray.foreach(x => {
          val selfVal = x.toString
          filterValues.add(selfVal)
          val eachVal = selfVal.split(',')
          selfValueArray.append(eachVal)
        }
        )
      }
    }

    condition = this.getString("condition")

    // Kept so generateNodeInsight can report the methods and fields used.
    processMethods.foreach(x => processMethodList.add(x))
    filedNames.foreach(x => filterFields.add(x))

    val dataFilterClass = new DataFilterClass()
    var dataFilter: Dataset[_] = null
    if (mDset != null) {
      val df = mDset.getData().asInstanceOf[Dataset[_]]
      // The arrays are passed positionally, so their lengths and order must match across names,
      // methods, values and types.
      dataFilterClass.setColumnName(filedNames).setOpr(processMethods).setDataValue(selfValueArray.toArray[Array[String]]).setDataType(filedTypes).setCondition(condition)
      dataFilter = dataFilterClass.getDataFilter(df)
    }

    outDataNum = dataFilter.count()
    filterNum = inDataNum - outDataNum

    // Built before the empty check below, so the previews and counts are set even when that check
    // throws.
    filterPreDataSet= MineBaseUtil.convertDfToJavaList(inDataFrame.toDF,10,true)
    filterAfterDataSet = MineBaseUtil.convertDfToJavaList(dataFilter.toDF,10,true)

    val reserveDataSet: MineDataSet = new MineDataSet()
    // The input's meta is reused, and only the data is swapped for the filtered frame.
    reserveDataSet.setMeta(mDset.getMeta())
    reserveDataSet.setData(dataFilter)

    val reserveDfRdd: RDD[_] = dataFilter.rdd
    // An empty filter result fails the node instead of publishing an empty output.
    if (reserveDfRdd == null || reserveDfRdd.isEmpty())
      throw new EmptyDatasetException("the dataset is empty")

    //输出数据
    this.setOutPortValueBySCode("exa", reserveDataSet)
  }

  override def  generateNodeInsight(execution: Execution):  DatafilterInsightData = {
    val datafilterInsightData: DatafilterInsightData = new DatafilterInsightData("node_default")
    datafilterInsightData.putViewDesc("inDataNum", inDataNum.toString)
    datafilterInsightData.putViewDesc("filterNum", filterNum.toString)
    datafilterInsightData.putViewDesc("outDataNum", outDataNum.toString)
    // Removes duplicate fields while keeping first-seen order, so [age, age, name] shows as
    // "age,name". setFilterFields below still receives the full list with duplicates.
    val uniqueFilterFields: util.ArrayList[String] = new util.ArrayList[String]
    filterFields.toArray().foreach(x => {
      if (uniqueFilterFields.indexOf(x.toString) == -1) uniqueFilterFields.add(x.toString)
    })
    datafilterInsightData.putViewDesc("filterFields", uniqueFilterFields.toArray().mkString(","))
    datafilterInsightData.setCondition(condition)
    datafilterInsightData.setFilterFields(filterFields)
    datafilterInsightData.setFilterPreDataSet(filterPreDataSet)
    datafilterInsightData.setFilterAfterDataSet(filterAfterDataSet)
    datafilterInsightData.setFilterValues(filterValues)
    datafilterInsightData.setProcessMethods(processMethodList)
    datafilterInsightData
  }
}
