/*
 * Narrows an input dataset to the configured columns in position order and passes it to the "out"
 * port. When the run's syncTag is "stream" and no test flag is set, it also writes each row to
 * Kafka. Column settings come as string lists: index 1 is the name, 8 the selected flag and 9 the
 * position. Producers are cached per broker-topic pair in a synchronized map shared by all tasks
 * in a JVM.
 */
package com.valdarex.tempo.mine.cloud.io.syncoutput.behavior

import com.valdarex.tempo.mine.cloud.io.output.behavior.DataOutputBehavior
import com.valdarex.tempo.mine.operator.datameta.MineDataSet
import com.valdarex.tempo.mine.operator.Execution
import org.apache.kafka.clients.producer.{KafkaProducer, ProducerRecord}
import org.apache.log4j.Logger
import java.util.{Vector => JVector}

import scala.collection.mutable
class SyncoutputBehavior extends DataOutputBehavior {

  private val LOG = Logger.getLogger("SyncoutputBehavior")
  override def execute(execution: Execution): Unit = {
    val mDset = this.getInPortValue("exa").asInstanceOf[MineDataSet]
    val isTest:String = getString("istest")
    var syncTag = execution.getVariable("syncTag")
    val datalist:java.util.Map[String,java.util.List[String]] = getMapList("dataSet")

    import scala.collection.JavaConversions._
    // (column name, selected flag, position) for every selected column
    val cols = datalist.values().map { x =>
      var l = x.asInstanceOf[java.util.List[String]]
      (l(1),l(8).toBoolean, l(9).toInt)
    }.filter(_._2).toArray
    // Sorts ascending by position, so positions 3 and 1 give the column at 1 first.
    val colsArray = cols.sortWith{
      case (x1, x2) => x1._3 < x2._3
    }
    val names = colsArray.map{case (x1, x2, x3) => x1}
    val data = mDset.getData().asInstanceOf[org.apache.spark.sql.Dataset[org.apache.spark.sql.Row]]
    // At least one column must be selected, since names.head throws on an empty array.
    val out = data.select(names.head, names.tail:_*)
    mDset.setData(out)
    this.setOutPortValue("out", mDset)

    val useKafka = getBoolean("kafkaArgsChecked")
    val kafkaArgs = getString("kafkaArgs")
    LOG.info("Parameter useKafka: " + useKafka + ", kafkaArgs: " + kafkaArgs + ", syncTag: " + syncTag + ", isTest: " + isTest)
    // 测试和离线数据无需同步
    if (isTest == null && syncTag == "stream") {
      if (data != null && useKafka && kafkaArgs != null) {
        // kafkaArgs must hold exactly one space: "h:9092 iris" gives brokers "h:9092" and topic
        // "iris"; any other shape throws a MatchError.
        val Array(brokers, topics) = kafkaArgs.split(" ")
        //写入到Kafka
        val set = data.select(names.head, names.tail:_*)
        // Runs on the executors, so each partition fetches its producer there rather than
        // receiving one from the driver.
        set.foreachPartition{ (partition: Iterator[org.apache.spark.sql.Row]) =>
          val producer = ConnectionPool.getConnection(brokers,topics)
          partition.foreach{record => {
            val str = record.toSeq.mkString("\t")
            // A null key leaves the choice of Kafka partition to the producer.
            val message = new ProducerRecord[String, String](topics, null, str)
            producer.send(message)
          }}

          ConnectionPool.release(brokers,topics, producer)
      }
      }
    }
  }
}

object ConnectionPool{
  /**
   * Keys are brokers + "-" + topics.
   */
  private var pool:mutable.Map[String, KafkaProducer[String, String]] = mutable.HashMap()

  /**
   * Synchronized so that partitions running at the same time in one JVM don't create two producers
   * for the same key.
   */
  def getConnection(brokers:String, topics:String):KafkaProducer[String, String]= synchronized {
    var producer:KafkaProducer[String, String] = null
    if(pool.contains(brokers + "-" + topics)){
      producer = pool.apply(brokers + "-" + topics)
    }else{
      var props = new java.util.HashMap[String, Object]()
      props.put("bootstrap.servers", brokers)
      props.put("value.serializer",
        "org.apache.kafka.common.serialization.StringSerializer")
      props.put("key.serializer",
        "org.apache.kafka.common.serialization.StringSerializer")
      producer = new KafkaProducer[String, String](props)
      pool.put(brokers + "-" + topics, producer)
    }
    producer
  }
  def release(brokers:String, topics:String, producer:KafkaProducer[String, String]):Unit= synchronized {
    // Puts the same producer back under its key; it stays open and shared.
    pool.put(brokers + "-" + topics, producer)
  }

  /**
   * Sends "aaaa" to a fixed topic once a second until the process is stopped.
   */
  def main(args: Array[String]): Unit = {
    val brokers = "kafka.example:9092"
    val topics = "iris2"
    val producer = ConnectionPool.getConnection(brokers, topics)
    while(true) {
      val message = new ProducerRecord[String, String](topics, null, "aaaa")
      producer.send(message)
      Thread.sleep(1000)
    }
  }
}
