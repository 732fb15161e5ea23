/*
 * Keeps one Kafka producer with string keys and values for each broker-and-topic pair in a map
 * shared by the whole JVM, and every access holds the object's lock. getConnection returns the
 * stored producer or builds one, cacheConnection overwrites an entry, and releaseConnection
 * removes an entry and closes its producer.
 */
package com.valdarex.tempo.mine.cloud.io.writekafka.behavior

import org.apache.kafka.clients.producer.KafkaProducer

import scala.collection.mutable

object KafkaConnectionPool {
  // 连接池集合
  private var pool: mutable.Map[String, KafkaProducer[String, String]] = mutable.HashMap[String, KafkaProducer[String, String]]()

  def getConnection(brokers: String, topic: String): KafkaProducer[String, String] = synchronized {
    // The map key joins the two arguments with a dash, so brokers "host:9092" and topic "t" give
    // the key "host:9092-t".
    val comb = brokers + "-" + topic
    // A miss builds a new producer and stores it, so concurrent callers share one producer.
    pool.getOrElseUpdate(comb, {
      val props = new java.util.HashMap[String, Object]
      props.put("bootstrap.servers", brokers)
      props.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer")
      props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer")
      new org.apache.kafka.clients.producer.KafkaProducer[String, String](props)
    })
  }

  def cacheConnection(brokers: String, topic: String, connection: KafkaProducer[String, String]): Unit = synchronized {
    val comb = brokers + "-" + topic
    pool.put(comb, connection)
  }

  def releaseConnection(brokers: String, topic: String): Unit = synchronized {
    // Removing a key that is absent yields None, so releasing twice or releasing an unknown pair
    // does nothing.
    pool.remove(brokers + "-" + topic).foreach(_.close())
  }
}
