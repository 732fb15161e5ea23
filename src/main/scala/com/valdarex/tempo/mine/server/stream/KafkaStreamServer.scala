/*
 * Runs a Spark streaming job that loads a flow definition XML from HDFS or a local file, sets up
 * Spark and the ReplyClient status reporter, then reads Kafka messages in sliding windows and runs
 * the flow again on each non-empty window. main reads the XML and calls parseReadKafkaParam, which
 * takes the Kafka and window settings from the readkafka operator and pushes project metadata into
 * ReplyClient. Before each window's run, the RDD is stored in KafkaRDDCache under the operator's
 * eid. runFlow then rewrites a freshly parsed copy of the XML and hands it to Executor, and a
 * runtime record is sent through ReplyClient.
 */
package com.valdarex.tempo.mine.server.stream

import java.io.File
import java.util.Properties

import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.base.config.KafkaRDDCache
import com.valdarex.tempo.mine.base.utils.{NetWorkUtils, ScriptCommUtil}
import com.valdarex.tempo.mine.server.executor.{Executor, HdfsUtil, SyncExcutor}
import com.valdarex.tempo.mine.server.sync.em.SyncType
import com.valdarex.tempo.mine.server.sync.event.ShutDownHook
import com.valdarex.tempo.mine.server.sync.model.SyncRuntime
import com.valdarex.tempo.mine.server.sync.netty.client.ReplyClient
import org.apache.log4j.Logger
import org.apache.spark.SparkConf
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.SparkSession
import org.apache.spark.streaming.{Seconds, StreamingContext, Time}
import org.dom4j.{DocumentHelper, Element}

import scala.collection.JavaConversions._

object KafkaStreamServer {
  private val LOG: Logger = Logger.getLogger(getClass)

  private var electedPort: Int = -1

  /**
   * Stays "localhost" in local mode; on YARN it is replaced by the detected host address before
   * being passed to ReplyClient.setIp.
   */
  private var sparkLocalIp = "localhost"

  private var isStop = false

  def main(args: Array[String]): Unit = {
    try {
      // Exactly two arguments are expected; any other count throws a MatchError, which is
      // printed and rethrown at the outer catch.
      val Array(xmlPath, key) = args
      var flowXml: String = null
      var isLocal = true
      if (xmlPath.startsWith("hdfs://")) { //run on yarn
        flowXml = HdfsUtil.getAllContent(xmlPath, "utf-8")
        isLocal = false
      } else {
        //run on local
        val xmlFile: File = new File(xmlPath)
        val base: String = xmlFile.getParent
        flowXml = ScriptCommUtil.read(xmlFile.getAbsolutePath)
        SyncExcutor.savePid(base)
      }
      SyncExcutor.loadXml(flowXml)
      SyncExcutor.loadKey(key)
      ReplyClient.setKey(key)
      var conf: SparkConf = null
      if (isLocal) {
        //本地调试
        val in = this.getClass.getResourceAsStream("/mine-sync-server.properties")
        // Local mode needs the properties resource on the classpath; without it startup fails with
        // MineException code ALG-E173.
        if (in == null) {
          val e = new MineException
          e.setCode("ALG-E173")
          throw e
        }
        val prop = new Properties();
        // The finally closes the stream even when load throws.
        try {
          prop.load(in)
        } finally {
          in.close()
        }
        val sparkMaster: String = prop.getProperty("spark.master")
        val sparkWarehouse: String = prop.getProperty("spark.warehouse")
        val sparkArgs: String = prop.getProperty("spark.kafka.args")

        ReplyClient.setType(SyncType.SYNC_ON_LOCAL)

        // Master and warehouse come from the properties file here; the YARN branch leaves the
        // master to whatever launched the job.
        conf = new SparkConf().setAppName("KafkaPredictFlow").setMaster(sparkMaster).set("spark.sql.warehouse.dir", sparkWarehouse)
      } else {
        ReplyClient.setType(SyncType.SYNC_ON_YARN)
        sparkLocalIp = NetWorkUtils.findLocalInetAddress().getHostAddress
        conf = new SparkConf().setAppName("KafkaPredictFlow")
      }
      ReplyClient.setIp(sparkLocalIp)
      //设置为流模式
      ReplyClient.setStream(true)

      val xml = flowXml
      val spark: SparkSession = SparkSessionSingleton.getInstance(conf)
      //设置sparkapplication id
      ReplyClient.setAppId(spark.sparkContext.applicationId)
      //解析xml,启动kafka数据流接收
      val (brokers, topic, bias, isBreak, passwordContent, encrypt, bEncrypt, nodeId, windowDuration, slideDuration)
      = parseReadKafkaParam(xml)
      println(s"borkers:${brokers}\ttopics:${topic}\tbias:${bias}\tisBreak:${isBreak}\tpasswordContent******\tencrypt:${encrypt}\tnodeId:${nodeId}\twindowDuration:${windowDuration}\tslideDuration:${slideDuration}")
      // Create direct kafka stream with brokers and topics
      val kafkaParams = Map[String, String]("metadata.broker.list" -> brokers, "spark.streaming.receiver.maxRate" -> "10", "group.id" -> topic)
      // The topic value is split on commas, e.g. "a,b" gives Set(a, b), while group.id keeps the
      // whole unsplit string.
      val topicsSet = topic.split(",").toSet
      // Create the context with 2 seconds batch size
      val ssc = new StreamingContext(spark.sparkContext, Seconds(2))

      // isBreak selects the ZooKeeper-based stream; otherwise the offset-based stream is built
      // with bias, which parseReadKafkaParam leaves at 0 when isBreak is true.
      val messages = if (isBreak) KafkaStreamUtils.createZkDirectKafkaStream(ssc, kafkaParams, topicsSet)
      else KafkaStreamUtils.createOffsetDirectKafkaStream(ssc, kafkaParams, topicsSet, bias)

      // Take the message values and run the flow on each non-empty window
      val lines = messages.map(_._2)
      // Both durations are in seconds and, as Spark requires, must be multiples of the 2-second
      // batch interval, e.g. window 10 and slide 4.
      lines.window(Seconds(windowDuration), Seconds(slideDuration)).foreachRDD((rdd: RDD[String], time: Time) => {
        var runtime: SyncRuntime = null
        try {
          // Empty windows leave runtime null, so nothing is recorded for them.
          if (!rdd.isEmpty()) {
            runtime = new SyncRuntime()
            runtime.setCode("")
            val start = System.currentTimeMillis()
            runtime.setStart(start)
            // The window's data is registered under the readkafka eid before the flow runs.
            KafkaRDDCache.addRddData(nodeId, rdd)
            runFlow(xml, passwordContent, encrypt, bEncrypt)
            val end = System.currentTimeMillis()
            runtime.setEnd(end)
            runtime.setResult(1)
          }
        } catch {
          // Any Throwable is caught here so one failing window does not end the stream; the record
          // is marked with result 0.
          case e: Throwable => {
            e.printStackTrace()
            if (runtime != null) {
              val end = System.currentTimeMillis()
              runtime.setEnd(end)
              runtime.setResult(0)
            }
          }
        } finally {
          if (runtime != null) {
            ReplyClient.record(runtime)
          }
        }
      })

      //设置shutdown的hook,sparkstreaming优雅关闭.
      ReplyClient.addShutDownHook(new ShutDownHook {
        override def onShutdown(): Unit = {
          // stop(true, true) also stops the SparkContext and waits for data already received to be
          // processed.
          ssc.stop(true, true)
        }
      })

      //启动监控
      ReplyClient.start()
      // ReplyClient is started first; awaitTermination then blocks main until the context stops.
      ssc.start()
      ssc.awaitTermination()

    } catch {
      // Every failure, startup ones included, is printed and then rethrown, so main fails.
      case e: Throwable => {
        e.printStackTrace()
        throw e
      }
    }


  }

  //解析readkafka的配置信息
  def parseReadKafkaParam(xml: String) = {
    // Only the first readkafka operator is used; a missing operator or parameter makes get(0)
    // throw, and a non-boolean isBreak or bEncrypt value fails toBoolean.
    val doc = DocumentHelper.parseText(xml)
    val root = doc.getRootElement
    var read = root.selectNodes("./operator[@nodeType='readkafka']").get(0).asInstanceOf[Element]
    val nodeId = read.attribute("eid").getStringValue

    val kafkaipadress = read.selectNodes("./parameter[@key='kafkaipadress']").
      get(0).asInstanceOf[Element].attributeValue("value")
    val topic = read.selectNodes("./parameter[@key='topic']").
      get(0).asInstanceOf[Element].attributeValue("value")

    val isBreak = read.selectNodes("./parameter[@key='isBreak']").
      get(0).asInstanceOf[Element].attributeValue("value").toBoolean
    var bias: Long = 0
    if (!isBreak) {
      // setbias is read only when isBreak is false, so it may be absent otherwise.
      bias = read.selectNodes("./parameter[@key='setbias']").
        get(0).asInstanceOf[Element].attributeValue("value").toLong
    }
    //2.获取基本信息
    val projectName = root.attributeValue("projectName")
    val analyseName = root.attributeValue("analyseName")
    var syncName = root.attributeValue("syncName")
    val userName = root.attributeValue("userName")
    val exeId = root.attributeValue("exeId")
    //没有syncName时使用ReplyClient的id
    if (syncName == null) {
      // Without a syncName attribute on the root, ReplyClient's own id stands in.
      syncName = ReplyClient.getId
    }
    ReplyClient.setProjectName(projectName)
    ReplyClient.setAnalyseName(analyseName)
    ReplyClient.setSyncName(syncName)
    ReplyClient.setUserName(userName)
    ReplyClient.setExeId(exeId)

    //3.1 获取状态服务的地址
    var parameters = root.selectNodes("./parameter[@key='log_service_url']")
    var p = parameters.get(0).asInstanceOf[Element]
    var url = p.attributeValue("value")
    //修改成状态的url
    url = url.replace("recordServer/log", "serviceReciver/heartbeat")
    ReplyClient.setUrl(url)

    val passwordContent = read.selectNodes("./parameter[@key='passwordContent']").
      get(0).asInstanceOf[Element].attributeValue("value")
    val encrypt = read.selectNodes("./parameter[@key='encrypt']").
      get(0).asInstanceOf[Element].attributeValue("value")
    val bEncrypt = read.selectNodes("./parameter[@key='bEncrypt']").
      get(0).asInstanceOf[Element].attributeValue("value").toBoolean
    val windowDuration = read.selectNodes("./parameter[@key='windowDuration']").
      get(0).asInstanceOf[Element].attributeValue("value").toInt
    val slideDuration = read.selectNodes("./parameter[@key='slideDuration']").
      get(0).asInstanceOf[Element].attributeValue("value").toInt
    (kafkaipadress, topic, bias, isBreak, passwordContent, encrypt, bEncrypt, nodeId, windowDuration, slideDuration)
  }

  /**
   * The XML is parsed again on every call, so the edits below never build up across windows.
   */
  def runFlow(xml: String, passwordContent: String, encrypt: String, bEncrypt: Boolean, test: Boolean = false): Unit = {
    //解析xml
    val doc = DocumentHelper.parseText(xml)
    val root = doc.getRootElement
    // Marks the run as a stream run for whatever reads the root attributes.
    root.addAttribute("syncTag", "stream")
    //3.获取状态服务的地址,设置为skip,不发送记录
    var parameters = root.selectNodes("./parameter[@key='log_service_url']")
    // Each service URL and the model root path are set to "skip" so this run sends no records.
    skipAttribute(parameters)
    parameters = root.selectNodes("./parameter[@key='status_service_url']")
    skipAttribute(parameters)
    //4.获取模型保存根路径
    parameters = root.selectNodes("./parameter[@key='model_save_rootpath']")
    skipAttribute(parameters)

    //5.获取模型服务的地址
    parameters = root.selectNodes("./parameter[@key='model_service_url']")
    skipAttribute(parameters)
    //5.1获取洞察服务的地址
    parameters = root.selectNodes("./parameter[@key='insight_service_url']")
    skipAttribute(parameters)

    //6.解析readkafka节点,添加bStreamServer参数
    var readkafkas = root.selectNodes("./operator[@nodeType='readkafka']")
    var read = readkafkas.get(0).asInstanceOf[Element]
    var parameter = DocumentHelper.createElement("parameter")
    parameter.addAttribute("key", "bStreamServer")
    parameter.addAttribute("value", "true")
    // The added bStreamServer parameter flags the readkafka operator as fed by this server rather
    // than reading Kafka itself.
    read.add(parameter)
    Executor.rProcessExecute(root)

  }

  /**
   * Each list item must be an Element carrying a value attribute, since attribute("value") is
   * dereferenced directly.
   */
  def skipAttribute(parameters: java.util.List[_]): Unit = {
    parameters.foreach(x => {
      val attr = x.asInstanceOf[Element].attribute("value")
      attr.setValue("skip")
    })
  }
}

/** Lazily instantiated singleton instance of SparkSession */
object SparkSessionSingleton {

  private var instance: SparkSession = _

  /**
   * The first SparkConf passed in builds the session; confs passed in later calls are ignored.
   */
  def getInstance(sparkConf: SparkConf): SparkSession = {
    if (instance == null) {
      instance = SparkSession
        .builder
        .config(sparkConf)
        .getOrCreate()
    }
    instance
  }
}
