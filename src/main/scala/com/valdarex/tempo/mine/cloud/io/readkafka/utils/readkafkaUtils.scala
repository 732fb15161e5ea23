package com.valdarex.tempo.mine.cloud.io.readkafka.utils

import java.time.Duration
import java.util.Properties

import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.serialization.StringDeserializer

import scala.collection.JavaConverters._

/**
  * Reads sample messages of a topic for the designer (the child JVM of ReadKafkaServiceManager):
  * each message value is printed on its own line of stdout.
  * Arguments: brokers topic bias tiemOut isBreak. With isBreak "true" the reading starts where the
  * consumer group (group.id = topic, as the stream service uses) stopped; otherwise every partition
  * is read from offset bias. Reading ends when no message comes within tiemOut milliseconds.
  * Nothing is committed, so sampling does not move the group's position.
  */
object readkafkaUtils {

  def main(args: Array[String]): Unit = {
    val Array(brokers, topic, bias, tiemOut, isBreak) = args
    val props = new Properties()
    props.put("bootstrap.servers", brokers)
    props.put("group.id", topic)
    props.put("enable.auto.commit", "false")
    props.put("key.deserializer", classOf[StringDeserializer].getName)
    props.put("value.deserializer", classOf[StringDeserializer].getName)
    val consumer = new KafkaConsumer[String, String](props)
    try {
      val partitions = topic.split(",").toSeq
        .flatMap(t => consumer.partitionsFor(t).asScala.map(p => new TopicPartition(t, p.partition)))
      consumer.assign(partitions.asJava)
      if (isBreak.toBoolean) {
        // a partition the group never committed starts as the consumer's auto.offset.reset says
        val committed = consumer.committed(partitions.toSet.asJava)
        partitions.foreach(p => Option(committed.get(p)).foreach(o => consumer.seek(p, o.offset)))
      } else {
        partitions.foreach(p => consumer.seek(p, bias.toLong))
      }
      val timeout = Duration.ofMillis(tiemOut.toLong)
      var records = consumer.poll(timeout)
      while (!records.isEmpty) {
        records.asScala.foreach(record => println(record.value))
        records = consumer.poll(timeout)
      }
      System.out.flush()
    } finally {
      consumer.close()
    }
  }
}
