package com.valdarex.tempo.mine.cloud.io.writekafka.behavior

import org.apache.kafka.clients.producer.KafkaProducer

import scala.collection.mutable

/**
 * One map per JVM, keyed by "brokers-topic".
 */
object KafkaConnectionPool {
  // 连接池集合
  private var pool: mutable.Map[String, KafkaProducer[String, String]] = mutable.HashMap[String, KafkaProducer[String, String]]()

  def getConnection(brokers: String, topic: String): KafkaProducer[String, String] = {
    val comb = brokers + "-" + topic
    // A miss builds a new producer but does not store it; only cacheConnection adds entries.
    if (pool.contains(comb)) pool(comb)
    else {
      // String keys and values, with no other producer settings.
      val props = new java.util.HashMap[String, Object]
      props.put("bootstrap.servers", brokers)
      props.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer")
      props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer")
      new org.apache.kafka.clients.producer.KafkaProducer[String, String](props)
    }
  }

  def cacheConnection(brokers: String, topic: String, connection: KafkaProducer[String, String]): Unit ={
    val comb = brokers + "-" + topic
    pool.put(comb, connection)
  }
}
