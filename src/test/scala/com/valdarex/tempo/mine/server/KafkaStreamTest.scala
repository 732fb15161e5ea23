package com.valdarex.tempo.mine.server

import java.io.{ByteArrayOutputStream, File, IOException, PrintStream}
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.util.Properties

import com.sun.net.httpserver.HttpServer
import com.valdarex.tempo.TestSpark
import com.valdarex.tempo.base.config.LoadProperties
import com.valdarex.tempo.mine.FlowTestSupport
import com.valdarex.tempo.mine.base.utils.ScriptCommUtil
import com.valdarex.tempo.mine.cloud.io.readkafka.utils.readkafkaUtils
import com.valdarex.tempo.mine.cloud.io.writekafka.behavior.KafkaConnectionPool
import com.valdarex.tempo.mine.operator.utils.RSAUtils
import com.valdarex.tempo.mine.server.executor.SyncExcutor
import com.valdarex.tempo.mine.server.sync.em.SyncType
import com.valdarex.tempo.mine.server.sync.manager.ServiceManager
import com.valdarex.tempo.utils.IDGenerator
import kafka.server.{KafkaConfig, KafkaServer}
import org.apache.commons.codec.binary.Base64
import org.apache.commons.io.FileUtils
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.network.ListenerName
import org.apache.kafka.common.utils.Time
import org.apache.zookeeper.server.{ServerCnxnFactory, ZooKeeperServer}
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}

import scala.collection.JavaConverters._

/**
 * The Kafka operators and the streaming service against a broker and ZooKeeper embedded on
 * 127.0.0.1: a writekafka flow writes rows, the designer's sampler (readkafkaUtils) reads them back
 * as the test data of a readkafka flow; a published readkafka flow runs as KafkaStreamServer
 * (started by the local service manager) on the messages of its topic.
 */
class KafkaStreamTest {
  import KafkaStreamTest._

  private val columns = Seq("x|x|INT|regular", "y|y|DOUBLE|regular", "name|name|STRING|regular")

  /**
   * writekafka: the rows of the input as text messages "x,y,name" on the topic; `resources` is the
   * platform's resource service (the key of an encrypting node).
   */
  private def writeRows(topic: String, rows: Seq[(Int, Double, String)], params: Map[String, String] = Map(),
                        resources: String = null): FlowTestSupport.FlowRun = {
    val spark = TestSpark.session
    import spark.implicits._
    val xml = FlowTestSupport.operatorFlowXml("com.valdarex.tempo.mine.cloud.io.writekafka.behavior.WritekafkaBehavior",
      inputs = Seq(rows.toDF("x", "y", "name")), outPorts = Seq("out"),
      params = Map("ipadress" -> "127.0.0.1", "port" -> brokerPort.toString, "topic" -> topic, "messageFormat" -> "text",
        "splitChar" -> "comma", "encodeType" -> "utf-8", "bEncrypt" -> "false", "encrypt" -> "DES") ++ params,
      lists = Map("dataSet" -> Seq("0|x|x|INT|regular|INT|0|0|true|0", "1|y|y|DOUBLE|regular|DOUBLE|0|1|true|1",
        "2|name|name|STRING|regular|STRING|0|0|true|2")))
    val run = FlowTestSupport.runFlow(if (resources == null) xml
      else xml.replace("</process>", s"""<parameter key="resource_service_url" value="$resources"/></process>"""))
    KafkaConnectionPool.getConnection(brokers, topic).flush()
    run
  }

  /** The designer's sample of a topic (readkafkaUtils from offset 0), one message a line. */
  private def sample(topic: String): Seq[String] = {
    val sampled = new ByteArrayOutputStream()
    Console.withOut(new PrintStream(sampled, true, "UTF-8")) {
      readkafkaUtils.main(Array(brokers, topic, "0", "3000", "false"))
    }
    new String(sampled.toByteArray, StandardCharsets.UTF_8).split("\n").toSeq
  }

  @Test
  def rowsWrittenByWritekafkaAreReadBackByReadkafka(): Unit = {
    val rows = Seq((1, 2.5, "a"), (2, 3.5, "b"), (3, 4.5, "c"))
    writeRows("plain-rows", rows).assertFinished()
    // the rows are written from two partitions at once, in any order
    val messages = sample("plain-rows")
    assertEquals(Seq("1,2.5,a", "2,3.5,b", "3,4.5,c"), messages.sorted)

    val read = FlowTestSupport.runOperator("com.valdarex.tempo.mine.cloud.io.readkafka.behavior.ReadKafkaBehavior",
      outPorts = Seq("out"), params = Map("messageFormat" -> "text", "splitChar" -> "comma", "colNames" -> "x|y|name",
        "kafkaTestData" -> messages.mkString("|")), lists = Map("metadata" -> columns)).assertFinished().dataset("out")
    assertEquals(Seq("x", "y", "name"), read.columns.toSeq)
    assertEquals(messages, read.collect().map(_.mkString(",")).toSeq)
    // the same rows as JSON test messages (each in quotes), with numbers and a null as JSON values
    val json = Seq("""{"x":1,"y":2.5,"name":"a"}""", """{"x":2,"y":3.5,"name":null}""").map("\"" + _ + "\"")
    val readJson = FlowTestSupport.runOperator("com.valdarex.tempo.mine.cloud.io.readkafka.behavior.ReadKafkaBehavior",
      outPorts = Seq("out"), params = Map("messageFormat" -> "json", "colNames" -> "x|y|name", "kafkaTestData" -> json.mkString("|")),
      lists = Map("metadata" -> columns)).assertFinished().dataset("out")
    assertEquals(Seq(Seq(1, 2.5, "a"), Seq(2, 3.5, null)), readJson.collect().map(_.toSeq).toSeq)

    // Encrypted with the RSA public key kept as a platform resource, the messages read back with
    // the private key; a key that is no RSA public key fails the node before anything is sent.
    val generator = KeyPairGenerator.getInstance("RSA")
    generator.initialize(1024)
    val pair = generator.generateKeyPair()
    val platform = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    platform.createContext("/resource", ex => {
      val key = if (ex.getRequestURI.getPath.endsWith("/public")) Base64.encodeBase64String(pair.getPublic.getEncoded) else "no key"
      val body = ("[\"" + key + "\"]").getBytes(StandardCharsets.UTF_8)
      ex.sendResponseHeaders(200, body.length)
      ex.getResponseBody.write(body)
      ex.close()
    })
    platform.start()
    try {
      val resources = "http://127.0.0.1:" + platform.getAddress.getPort + "/resource"
      writeRows("rsa-rows", rows, Map("bEncrypt" -> "true", "encrypt" -> "RSA", "customPasswordId" -> "public"), resources)
        .assertFinished()
      val privateKey = RSAUtils.getPrivateKey(Base64.encodeBase64String(pair.getPrivate.getEncoded))
      val secret = sample("rsa-rows")
      assertFalse(secret.exists(_.contains(",")))
      assertEquals(messages.sorted, secret.map(RSAUtils.privateDecrypt(_, privateKey)).sorted)
      val bad = writeRows("bad-key", rows, Map("bEncrypt" -> "true", "encrypt" -> "RSA", "customPasswordId" -> "other"), resources)
      assertEquals("FAILED", bad.status)
      assertTrue(bad.logText, bad.logText.contains("ALG-E143"))
    } finally {
      platform.stop(0)
    }
  }

  @Test
  def readkafkaWithoutTestMessagesGivesItsColumnsAndNoRows(): Unit = {
    val read = FlowTestSupport.runOperator("com.valdarex.tempo.mine.cloud.io.readkafka.behavior.ReadKafkaBehavior",
      outPorts = Seq("out"), params = Map("messageFormat" -> "text", "splitChar" -> "comma", "colNames" -> "x|y|name"),
      lists = Map("metadata" -> columns)).assertFinished().dataset("out")
    assertEquals(Seq("x", "y", "name"), read.columns.toSeq)
    assertEquals(0L, read.count())
  }

  @Test
  def publishedStreamFlowRunsOnTheMessagesOfItsTopic(): Unit = {
    writeRows("stream-rows", Seq((1, 2.5, "a"), (2, 3.5, "b"))).assertFinished()
    val publish = Files.createTempDirectory("publish").toFile
    val savedPublish = LoadProperties.getPro(SyncExcutor.PUBLISH_DIR)
    LoadProperties.setPro(SyncExcutor.PUBLISH_DIR, publish.getAbsolutePath)
    val platform = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    platform.createContext("/serviceReciver/heartbeat", ex => {
      val ok = "\"true\"".getBytes(StandardCharsets.UTF_8)
      ex.sendResponseHeaders(200, ok.length)
      ex.getResponseBody.write(ok)
      ex.close()
    })
    platform.start()
    val id = IDGenerator.getUUID
    val manager = ServiceManager.getManager(SyncType.SYNC_ON_LOCAL.name)
    val out = new File(publish, "out")
    try {
      val base = new File(publish, id)
      Seq("logs", "etc", "models", "warehouse").foreach(d => new File(base, d).mkdirs())
      val url = "http://127.0.0.1:" + platform.getAddress.getPort
      ScriptCommUtil.save(
        s"""<process name="stream" exeId="$id" pId="$id" analyseId="a" appName="stream" userName="tempo" syncName="stream">
           |<operator eid="rk" type="dm_data" category="io" nodeType="readkafka" alias="kafka"
           | entry="com.valdarex.tempo.mine.cloud.io.readkafka.behavior.ReadKafkaBehavior">
           |<parameter key="kafkaipadress" value="$brokers"/><parameter key="topic" value="stream-rows"/>
           |<parameter key="isBreak" value="false"/><parameter key="setbias" value="0"/>
           |<parameter key="windowDuration" value="2"/><parameter key="slideDuration" value="2"/>
           |<parameter key="bEncrypt" value="false"/><parameter key="encrypt" value="DES"/><parameter key="passwordContent" value=""/>
           |<parameter key="messageFormat" value="text"/><parameter key="splitChar" value="comma"/>
           |<parameter key="colNames" value="x|y|name"/>
           |<list key="metadata">${columns.indices.map(i => s"""<parameter key="$i" value="${columns(i)}"/>""").mkString}</list>
           |</operator>
           |<operator eid="w" type="dm_data" category="io" nodeType="writehdfs" alias="w"
           | entry="com.valdarex.tempo.mine.cloud.io.writehdfs.behavior.WriteHdfsBehavior">
           |<parameter key="fileMode" value="Txt"/><parameter key="filePath" value="${out.getAbsolutePath}"/>
           |<parameter key="savemodel" value="default"/></operator>
           |<operator eid="END" type="END" category="END" nodeType="END" alias="END"/>
           |<connect from_op="rk" to_op="w" from_port="out" to_port="exa"/>
           |<connect from_op="w" to_op="END" from_port="out" to_port="inp"/>
           |<parameter key="log_service_url" value="$url/recordServer/log"/>
           |<parameter key="status_service_url" value="$url/recordServer/status"/>
           |<parameter key="insight_service_url" value="$url/insightServer/writeInsightInfo"/>
           |</process>""".stripMargin, new File(base, "flow.xml"))
      val key = manager.saveAuth(id, IDGenerator.getUUID, "[]")
      manager.start(id, "stream", "127.0.0.1", "0", key, Map[String, AnyRef]("cpu" -> "2", "mem" -> "1").asJava)

      // each window's messages go through the flow, whose output then holds them
      awaitOutput(out, Seq("1,2.5,a", "2,3.5,b"), id, base)
      KafkaConnectionPool.getConnection(brokers, "stream-rows").send(new ProducerRecord[String, String]("stream-rows", "3,4.5,c"))
      awaitOutput(out, Seq("3,4.5,c"), id, base)

      manager.stop(id, "127.0.0.1", "0")
      val deadline = System.currentTimeMillis() + 30000
      while (ServiceManager.isLive(id, null, null)) {
        assertTrue("the service stops", System.currentTimeMillis() < deadline)
        Thread.sleep(200)
      }
    } finally {
      ServiceManager.stopClient(id)
      platform.stop(0)
      if (savedPublish == null) LoadProperties.getProp.remove(SyncExcutor.PUBLISH_DIR)
      else LoadProperties.setPro(SyncExcutor.PUBLISH_DIR, savedPublish)
      FileUtils.deleteQuietly(publish)
    }
  }

  /** Waits until the written output (after its header line) holds these rows. */
  private def awaitOutput(out: File, rows: Seq[String], id: String, base: File): Unit = {
    val deadline = System.currentTimeMillis() + 120000
    var lines: Seq[String] = Nil
    while (lines.headOption != Some("x,y,name") || lines.tail.sorted != rows) {
      assertTrue(s"output $rows (was $lines, logs: $base/logs)",
        ServiceManager.isLive(id, null, null) && System.currentTimeMillis() < deadline)
      Thread.sleep(500)
      lines = try {
        if (!new File(out, "_SUCCESS").exists()) Nil
        else out.listFiles().filter(_.getName.startsWith("part-")).sortBy(_.getName)
          .flatMap(f => Files.readAllLines(f.toPath).asScala).toList
      } catch {
        case _: IOException | _: NullPointerException => Nil // rewritten by the next window
      }
    }
  }
}

object KafkaStreamTest {
  private var zkFactory: ServerCnxnFactory = _
  private var zk: ZooKeeperServer = _
  private var broker: KafkaServer = _
  private var dir: File = _
  private var brokerPort: Int = _

  def brokers: String = "127.0.0.1:" + brokerPort

  @BeforeClass
  def startBroker(): Unit = {
    dir = Files.createTempDirectory("kafka").toFile
    val zkDir = new File(dir, "zk")
    zk = new ZooKeeperServer(zkDir, zkDir, 2000)
    zkFactory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 50)
    zkFactory.startup(zk)
    val props = new Properties()
    props.put("zookeeper.connect", "127.0.0.1:" + zkFactory.getLocalPort)
    props.put("broker.id", "0")
    props.put("listeners", "PLAINTEXT://127.0.0.1:0")
    props.put("log.dirs", new File(dir, "logs").getAbsolutePath)
    props.put("offsets.topic.replication.factor", "1")
    props.put("offsets.topic.num.partitions", "1")
    props.put("group.initial.rebalance.delay.ms", "0")
    broker = new KafkaServer(KafkaConfig.fromProps(props), Time.SYSTEM, None, false)
    broker.startup()
    brokerPort = broker.boundPort(ListenerName.normalised("PLAINTEXT"))
  }

  @AfterClass
  def stopBroker(): Unit = {
    broker.shutdown()
    broker.awaitShutdown()
    zkFactory.shutdown()
    zk.shutdown()
    FileUtils.deleteQuietly(dir)
  }
}
