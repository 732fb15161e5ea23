package com.valdarex.tempo.mine.server.stream

import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.spark.streaming.StreamingContext
import org.apache.spark.streaming.dstream.DStream
import org.apache.spark.streaming.kafka010.{CanCommitOffsets, ConsumerStrategies, HasOffsetRanges, KafkaUtils, LocationStrategies}

import scala.collection.JavaConverters._

/**
  * Direct Kafka streams of (key, value) strings for KafkaStreamServer, on the Kafka 0.10+ consumer.
  * The parameters are those of the 0.8 API ("metadata.broker.list" names the brokers).
  */
object KafkaStreamUtils {

  /**
    * Resumes where the consumer group (group.id) stopped: the offsets of each batch are committed
    * to Kafka.
    */
  def createZkDirectKafkaStream(ssc: StreamingContext, kafkaParams: Map[String, String], topics: Set[String]): DStream[(String, String)] = {
    val stream = KafkaUtils.createDirectStream[String, String](ssc, LocationStrategies.PreferConsistent,
      ConsumerStrategies.Subscribe[String, String](topics, consumerParams(kafkaParams)))
    stream.foreachRDD(rdd => stream.asInstanceOf[CanCommitOffsets].commitAsync(rdd.asInstanceOf[HasOffsetRanges].offsetRanges))
    stream.map(record => (record.key, record.value))
  }

  /**
    * Starts every partition of the topics at the given offset.
    */
  def createOffsetDirectKafkaStream(ssc: StreamingContext, kafkaParams: Map[String, String], topics: Set[String], offset: Long): DStream[(String, String)] = {
    val params = consumerParams(kafkaParams)
    val consumer = new KafkaConsumer[String, String](params.asJava)
    val fromOffsets = try {
      topics.flatMap(topic => consumer.partitionsFor(topic).asScala.map(p => new TopicPartition(topic, p.partition) -> offset)).toMap
    } finally {
      consumer.close()
    }
    KafkaUtils.createDirectStream[String, String](ssc, LocationStrategies.PreferConsistent,
      ConsumerStrategies.Assign[String, String](fromOffsets.keys, params, fromOffsets)).map(record => (record.key, record.value))
  }

  private def consumerParams(kafkaParams: Map[String, String]): Map[String, Object] =
    (kafkaParams - "metadata.broker.list") ++ Map[String, Object](
      "bootstrap.servers" -> kafkaParams.getOrElse("bootstrap.servers", kafkaParams("metadata.broker.list")),
      "key.deserializer" -> classOf[StringDeserializer],
      "value.deserializer" -> classOf[StringDeserializer],
      "enable.auto.commit" -> java.lang.Boolean.FALSE)
}
