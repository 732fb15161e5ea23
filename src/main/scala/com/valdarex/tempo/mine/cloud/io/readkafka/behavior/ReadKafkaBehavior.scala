/*
 * Builds a Spark DataFrame from Kafka messages for a mining workflow node and sets it on the "out"
 * port together with the node's "metadata" meta. In streaming-server mode it parses a string RDD
 * cached under the node id. Otherwise it parses test messages stored in the node's settings. Both
 * paths either split text by a delimiter or take JSON object values, drop records whose value
 * count differs from the selected column count, and convert each value with its column's
 * attribute. getColumnStruct supplies the column order that the parsers zip values against and
 * that the schema uses.
 */
package com.valdarex.tempo.mine.cloud.io.readkafka.behavior

import java.util

import com.valdarex.tempo.mine.base.config.KafkaRDDCache
import com.valdarex.tempo.mine.cloud.io.input.behavior.DataInputBehavior
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta._
import net.sf.json.{JSONNull, JSONObject}
import org.apache.commons.lang3.StringUtils
import org.apache.log4j.Logger
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types._
import org.apache.spark.sql.{Row, SparkSession}

import scala.collection.JavaConversions._

/**
  * 消息队列读取数据Behavior实现
  */
class ReadKafkaBehavior extends DataInputBehavior{

  override def execute(execution: Execution): Unit = {

    val (fields,cols) = this.getColumnStruct

    val messageFormat:String = this.getString("messageFormat")
    val spark = SparkSession.builder().getOrCreate()
    val sc = spark.sparkContext
    // Without test data a non-streaming read gives no rows, only the columns.
    var rdd:RDD[Row] = sc.emptyRDD[Row]
    // The string check comes first, so getBoolean is called only when the flag is present; a
    // missing flag leads to the test-data branch.
    if(this.getString("bStreamServer") != null && this.getBoolean("bStreamServer")) {
      val nodeId = this.getNode.getId
      // Requires KafkaRDDCache to already hold a string RDD for this node id before execute runs.
      val rdds = KafkaRDDCache.getRddData(nodeId).get.asInstanceOf[RDD[String]]
      if(messageFormat.equals("text")) {
        val t = this.getString("splitChar")
        val customsplitChar = this.getString("customsplitChar")
        val splitCh = Utils.getSplitChar(t, customsplitChar)
        rdd = this.kafkaPublishTextDataset(rdds, cols, sc, splitCh)
      }
      else rdd = this.kafkaPublishJsonDataset(rdds, cols, sc)
    } else {
      var kafkaTestData:util.List[String] = null
      if(this.getString("kafkaTestData")!=null){
        if(messageFormat.equals("text")){
          kafkaTestData = this.getList[String]("kafkaTestData")
          // In test mode a "tab" setting is resolved as "comma" before the split character is
          // looked up.
          val t = if(this.getString("splitChar").equals("tab")) "comma" else this.getString("splitChar")
          val customsplitChar = this.getString("customsplitChar")
          val splitCh = Utils.getSplitChar(t, customsplitChar)
          // Prints each test line's tab-split field count to stdout; rdd is not affected.
          kafkaTestData.foreach(x=>println(StringUtils.split(x,"\t").length))
          rdd = this.kafkaTextDataset(kafkaTestData, cols, sc, splitCh)
        }
        else{
          // 去掉每条测试数据首尾的一个字符
          kafkaTestData = this.getList[String]("kafkaTestData").map(x=>x.substring(1,x.length-1))
          rdd = this.kafkaJsonDataset(kafkaTestData, cols, sc)
        }
      }
    }


    // Rows must follow the order and types of fields; every field is nullable.
    val df = spark.createDataFrame(rdd,StructType(fields))
    // show and count each run a Spark job, and only when the root logger is at INFO.
    if(Logger.getRootLogger.isInfoEnabled){
      df.show(10)
      println("df.count:" + df.count())
    }

    // 3.输出端口赋值
    val mineDataset = new MineDataSet
    mineDataset.setMeta(this.getMeta("metadata"))
    mineDataset.setData(df)
    this.setOutPortValue("out", mineDataset)

  }

  /**
    * 获取列信息结构
    */
  def getColumnStruct():(Seq[StructField],Array[Attribute]) = {
    // 1.列结构
    val meta: Meta = this.getMeta("metadata")
    // 2.选择列
    val colNames:util.List[String] = this.getList[String]("colNames")
    // cols follows the order of colNames, not the metadata order.
    var cols = Array.empty[Attribute];
    (0 until colNames.size()).foreach(i =>
      cols = cols :+ meta.getAttribute(colNames.get(i))
    )

    var fields = Seq[StructField]()
    (0 until cols.length).foreach { i =>
      // Each field takes the attribute's name and the type from Utils.findType, and is nullable.
      fields = fields :+ StructField(cols(i).getName, Utils.findType(cols(i).getType),true)}
    (fields,cols)
  }

  /**
    * 将读取的kafka文本数据（单行）转换为RDD[Row]
    */
  def kafkaTextDataset(kafkaData: util.List[String], cols:Array[Attribute], sc: SparkContext, splitchar:String): RDD[Row] = {
    //处理数据
    val alldata = kafkaData.map(x=>StringUtils.split(x,splitchar)).filter(_.length==cols.length).map(x =>
      Row.fromSeq(x.zip(cols).map(t => Utils.transferData(t)))
    )

    // Parsing runs on the driver over the list, and the result is placed in a single partition.
    sc.parallelize(alldata, 1)
  }
  /**
    * 将读取的kafka文本数据（单行）转换为RDD[Row]
    */
  def kafkaPublishTextDataset(kafkaData: RDD[String], cols:Array[Attribute], sc: SparkContext, splitchar:String): RDD[Row] = {
    //处理数据
    val alldata = kafkaData.map(x=>StringUtils.split(x,splitchar)).filter(_.length==cols.length).map(x =>
      Row.fromSeq(x.zip(cols).map(t => Utils.transferData(t)))
    )
    // Nothing runs yet; the parsing happens when an action runs on the DataFrame.
    alldata
  }

  /**
    * 将读取的kafka的Json数据（单行）转换为RDD[Row]
    */
  def kafkaJsonDataset(kafkaData: util.List[String], cols:Array[Attribute], sc: SparkContext): RDD[Row] = {
    //处理数据
    val alldata = kafkaData.map(row =>
      JSONObject.fromObject(row).values().toList.map { case _: JSONNull => null; case v => String.valueOf(v) }
    ).filter(_.size == cols.length).map(x =>
      Row.fromSeq(x.zip(cols).map(t => Utils.transferData(t)))
    )
    // Keys are ignored, and values are matched to columns by position: {"a":1,"b":null} with two
    // columns gives "1" and null before conversion.
    sc.parallelize(alldata, 1)
  }

  /**
    * 将读取的kafka的Json数据（单行）转换为RDD[Row]
    */
  def kafkaPublishJsonDataset(kafkaData: RDD[String], cols:Array[Attribute], sc: SparkContext): RDD[Row] = {
    //处理数据
    val alldata = kafkaData.map(row =>
      JSONObject.fromObject(row).values().toList.map { case _: JSONNull => null; case v => String.valueOf(v) }
    ).filter(_.size == cols.length).map(x =>
      Row.fromSeq(x.zip(cols).map(t => Utils.transferData(t)))
    )
    // Same position-based matching as the list version, but applied lazily across the RDD's
    // partitions.
    alldata
  }
}
