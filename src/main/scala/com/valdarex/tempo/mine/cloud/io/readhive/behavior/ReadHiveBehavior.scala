/*
 * Runs a Hive SQL query from the flow parameters and publishes the result as a dataset on the
 * "out" port. The query's DataFrame is passed through MineAlgUtil steps driven by the "metadata"
 * parameter, with null-column logging only when "bValidNull" is set. Columns are then lowercased,
 * and the metadata is rebuilt so attribute matching ignores case.
 */
package com.valdarex.tempo.mine.cloud.io.readhive.behavior

import com.valdarex.tempo.mine.cloud.io.input.behavior.DataInputBehavior
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{Attribute, Meta, MineDataSet}
import com.valdarex.tempo.mine.operator.statsutils.MineAlgUtil
import com.valdarex.tempo.mine.operator.utils.FlowParamsUtil
import org.apache.log4j.Logger
import org.apache.spark.sql.{DataFrame, SparkSession}

import scala.collection.convert.wrapAll._

/**
  * 读取hive表结构
  */
class ReadHiveBehavior extends DataInputBehavior {

  private val logger: Logger = Logger.getLogger("ReadHiveBehavior")

  var curDf: DataFrame = null

  val util = new MineAlgUtil

  override def execute(execution: Execution): Unit = {

    val params = execution.getFlowParams

    val sql = FlowParamsUtil.getActualValue(getString("sql"), params)
    println("hiveSql:" + sql)

    val metadata = getMeta("metadata");

    val bValidNull = getBoolean("bValidNull");

    val spark = SparkSession.builder().getOrCreate()

    val mineDataset = new MineDataSet()

    var df = spark.sql(sql)

    // Names are captured before the util transforms, so the lowercasing below uses the query's
    // original column names.
    val columns = df.columns

    df = util.renameVectorHive(df)

    df = util.convertStrToVector(df, metadata)

    if (bValidNull) {
      df = util.logNullColumns(df, execution)
    }

    //实现hive字段名大小写不敏感
    var newMetaData = new Meta
    val attributes: java.util.Map[String, Attribute] = metadata.getAttributes

    val newAttrs: java.util.Map[String, Attribute] = new java.util.HashMap[String, Attribute]()
    val columnsMap: java.util.Map[String, String] = new java.util.HashMap[String, String]()
    // Maps each lowercase name to its query spelling, e.g. "UserId" becomes key "userid". Two
    // columns differing only by case share one key, and the later one wins.
    columns.foreach(column => {
      columnsMap.put(column.toLowerCase, column)
      df = df.withColumnRenamed(column, column.toLowerCase)
    })

    // Attributes whose lowercased key matches no query column are dropped. Matches are re-keyed,
    // with name and label set to the query's spelling.
    attributes.foreach(f = f => {
      if (columnsMap.contains(f._1.toLowerCase())) {
        //如果扁平化之后的Column 名字包含原始的属性值才进行放行


        //获取原始的attr属性列
        val attr: Attribute = f._2
        //获取hive实际上的字段名
        val newColumn = columnsMap.get(f._1.toLowerCase())
        //设置hive的字段名称
        attr.setName(newColumn)
        //lable同理
        attr.setLabel(newColumn)
        //属性放行
        newAttrs.put(newColumn, attr)
      }
    })
    df.show()

    newMetaData.setAttributes(newAttrs)

    mineDataset.setData(df);
    mineDataset.setMeta(newMetaData)
    setOutPortValue("out", mineDataset);
  }




}
