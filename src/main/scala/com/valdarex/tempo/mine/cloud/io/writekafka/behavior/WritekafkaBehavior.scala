/*
 * Writes each row of the "exa" input dataset to a Kafka topic as one message, using column
 * settings read from the "dataSet" parameter list. It first fetches an optional key from the
 * resource service and checks an RSA key when encryption is on. It then probes the brokers by
 * sending to a random topic. Next it formats every row with WriteKafkaUtils.getMsg and sends it
 * through a pooled producer. Finally it passes the column-selected frame on to "out".
 */
package com.valdarex.tempo.mine.cloud.io.writekafka.behavior

import java.util.UUID

import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.base.utils.MineResourceUtils
import com.valdarex.tempo.mine.cloud.io.output.behavior.DataOutputBehavior
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.MineDataSet
import com.valdarex.tempo.mine.operator.utils.RSAUtils
import org.apache.kafka.clients.producer.{Callback, ProducerRecord, RecordMetadata}

import scala.collection.JavaConversions._

/** *
  * kafka输出插件的信息类
  */
class WritekafkaBehavior extends DataOutputBehavior {
  override def execute(execution: Execution): Unit = {
    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
    val datalist = getMapList("dataSet")

    val columnMap = new scala.collection.mutable.HashMap[String, List[String]]()
    // Each setting row is keyed by its column name at index 1, and the values at indexes 5 and 7
    // travel to getMsg unchanged.
    datalist.values().foreach(x => columnMap.put(x(1), List(x(5), x(7))))
    // Only rows whose index 8 is "true" are kept, and they are sorted by the integer at index 9.
    // For example (a,true,2), (b,false,0) and (c,true,1) give names c then a. A value other than
    // true or false, or one that is not a number, throws here.
    val cols = datalist.values().map(x => (x(1), x(8).toBoolean, x(9).toInt)).filter(_._2).toArray
    val colsArray = cols.sortWith {
      case (col1, col2) => col1._3 < col2._3
    }
    val names: Array[String] = colsArray.map(x => x._1) //得到列名
    val ipAddress = getString("ipadress") //ip地址
    val port = getString("port")
    val topic = getString("topic")
    val brokers = ipAddress + ":" + port
    val customSplitChar = getString("customsplitChar")
    val splitCharMethod = getString("splitChar")
    val splitChar = WriteKafkaUtils.getSplitChar(splitCharMethod, customSplitChar) //行分隔符

    val encodeType = getString("encodeType") //输出编码类型
    val encrypt = getString("encrypt") //密钥加密算法
    var messageFormat: String = getString("messageFormat") // 输出格式选项
    val resourceid = getString("customPasswordId") // 密钥资源id
    val bEncrypt = getBoolean("bEncrypt") //是否加密

    var passwordArr: Array[String] = null
    if (resourceid != null) {
      val resourceUrl = execution.getVariable("resource_service_url")
      val passwords = MineResourceUtils.getResourceContent(resourceUrl + "/" + resourceid)
      if (passwords != null) {
        passwordArr = passwords.toArray().map(x => if (x == null) null else x.toString)
        // Strips the byte-order mark character from the first line of the resource content, and
        // only that line is later used as the key.
        if (passwordArr.nonEmpty) passwordArr(0) = passwordArr(0).replace("\ufeff", "")
      }
    }

    val data = mDset.getData()
    // names.head throws if no column is enabled, so at least one column must be marked for output.
    val df = data.asInstanceOf[org.apache.spark.sql.Dataset[org.apache.spark.sql.Row]].select(names.head, names.tail: _*)
    val columns = df.columns

    val password = if (passwordArr != null && passwordArr.size > 0) passwordArr(0) else null
    try {
      // Encrypting a fixed sample string only checks that the key parses. The result is thrown
      // away, and a malformed key is reported as ALG-E143.
      if (bEncrypt && encrypt.equals("RSA")) {
        val rk = RSAUtils.getPublicKey(password)
        RSAUtils.publicEncrypt("akkdk", rk)
      }
    } catch {
      case _: java.security.spec.InvalidKeySpecException =>
        val e = new MineException
        e.setCode("ALG-E143")
        throw e
    }
    val uuid = UUID.randomUUID().toString
    // Keying the probe by a fresh UUID gives it its own producer, so the shared producer for the
    // real topic is left untouched.
    val testProducer = KafkaConnectionPool.getConnection(brokers, uuid)
    val testmessage = new ProducerRecord[String, String](uuid, null, "00")
    // get() blocks until the broker answers. A failed send comes out as ExecutionException and is
    // reported as ALG-E142.
    try {
      testProducer.send(testmessage, new Callback {
        override def onCompletion(metadata: RecordMetadata, e: Exception) = {
          //e参数不为空，表示连接kafka失败
          if (e != null) {
            testProducer.close()
            val e: MineException = new MineException
            e.setCode("ALG-E142")
            throw e
          }
        }
      }).get()
    } catch {
      case _: java.util.concurrent.ExecutionException =>
        val e: MineException = new MineException
        e.setCode("ALG-E142")
        throw e
    } finally {
      // The probe producer is removed and closed whether the probe succeeded or failed.
      KafkaConnectionPool.releaseConnection(brokers, uuid)
    }
    // This closure runs on the executors, so each executor JVM takes producers from its own copy
    // of the pool. Sends are not awaited, so a delivery failure here raises no error.
    df.rdd.foreach {
      recordData =>
        val producer = KafkaConnectionPool.getConnection(brokers, topic)
        val msg = WriteKafkaUtils.getMsg(recordData, messageFormat, columns, columnMap, encodeType, bEncrypt, encrypt, password, splitChar)
        val message = new ProducerRecord[String, String](topic, null, msg)
        producer.send(message)
        KafkaConnectionPool.cacheConnection(brokers, topic, producer)
    }
    // The dataset now carries only the selected columns, in the configured order.
    mDset.setData(df)
    setOutPortValue("out", mDset)
  }
}
