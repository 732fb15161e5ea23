/*
 * Starts the sync server from the command line: options are parsed into server parameters,
 * published through ServerParams, and used to load configuration, build a Spark session and then
 * start the Netty Thrift HTTP server on the given port. A caller can register a CountDownLatch
 * with onlock before calling run; run releases it once the Spark session exists, before the HTTP
 * server starts.
 */
package com.valdarex.tempo.mine.server.sync

import java.util.concurrent.CountDownLatch

import com.valdarex.tempo.mine.base.config.{Configuration, ServerParams}
import com.valdarex.tempo.mine.server.sync.netty.NettyThriftHttpd
import com.valdarex.tempo.mine.server.sync.netty.client.ReplyClient
import com.valdarex.tempo.mine.server.thrift.MineAsyncServerMain
import org.apache.log4j.Logger
import org.apache.spark.SparkConf
import org.apache.spark.valdarex.tempo.server.ui.WebUI
import org.apache.spark.sql.SparkSession

/**
  *  thrift server 的服务入口对象
  */
object TMineSyncServer {


  val logger = Logger.getLogger(MineAsyncServerMain.getClass)

  /**
   * Holds the default parameters that parsing starts from. The sparkMaster help text also reads
   * it, so it must be set before the parser is built.
   */
  @volatile var setedParams: ServerParams.Params = null

  private var lock: CountDownLatch = null

  def main(args: Array[String]): Unit = {
    setedParams = ServerParams.Params()
    val parser = new scopt.OptionParser[ServerParams.Params]("Correlations") {
      head("MineAsyncServerMain: Mine Aysnc Server")
      opt[String]("mineServerPort")
        .text("The port used when server start.")
        .action((x, c) => c.copy(mineServerPort = x))
      opt[String]("sparkMaster")
        .text(s"The spark master default: ${setedParams.sparkMaster}")
        .action((x, c) => c.copy(sparkMaster = x))
      opt[String]("mineServerMaster")
        .text("The mineServerMaster configration.")
        .action((x, c) => c.copy(mineServerMaster = x))
      opt[String]("sparkWarehouse")
        .text("The spark 'spark.sql.warehouse.dir' configration.")
        .action((x, c) => c.copy(sparkWarehouse = x))
      opt[Int]("heartbeatInterval")
        .text("The heartbeat interval configration.")
        .action((x, c) => c.copy(heartbeatInterval = x))

      opt[Boolean]("async")
        .text("async or not default:false")
        .action((x, c) => c.copy(async = x))

      opt[String]("configFile")
        .text(s"Config file name default:mine-server.properties")
        .action((x, c) => c.copy(configFile = x))

      note(
        """
        |For example, the following command start this server:
        |
        |  --sparkMaster    local[2]
        |  --mineServerMaster http://localhost:8080
        |  --heartbeatInterval 10000
        |  --configFile platform.properties
        """.stripMargin)
    }
    // Invalid or unknown arguments make parse return None, and the process then exits with status
    // 1.
    parser.parse(args, setedParams) match {
      case Some(params) =>
        run(params)
      case None => sys.exit(1)
    }
  }

  def run(params: ServerParams.Params): Unit = {
    ServerParams.consoleParams = params
    Configuration.initPPS()
    initSparkSession(params.sparkMaster, params.sparkWarehouse)
    // The latch is optional. If onlock is called after run has passed this point, the countdown is
    // skipped.
    if (lock != null) {
      lock.countDown()
    }
    new NettyThriftHttpd().start(params.mineServerPort.toInt)
  }

  def initSparkSession(master: String, wareHouse: String): Unit = {
    val sparkConf = new SparkConf()
    // The warehouse directory is set only for values other than "/user/sparkwarehouse" and "-1".
    // For example, "/data/wh" is set, while "-1" leaves Spark's default in place.
    if (!wareHouse.equals("/user/sparkwarehouse") && wareHouse != "-1") {
      logger.info("spark.sql.warehouse.dir is:" + wareHouse)
      sparkConf.set("spark.sql.warehouse.dir", wareHouse)
    }

    logger.debug("master is:" + master)
    val budiler = SparkSession.builder().config(sparkConf)
    // 仅本地模式时显式指定 master
    if(master.startsWith("local")) {
      budiler.master(master)
    }
    // If a session already exists in this JVM, getOrCreate returns that session.
    val sparkSession = budiler.getOrCreate()

    ReplyClient.setAppId(sparkSession.sparkContext.applicationId)

    // The web UI starts only for local masters such as "local[2]", not for others such as "yarn".
    if(master.startsWith("local")) {
      WebUI.startHttp(sparkSession)
    }

  }

  def onlock(l: CountDownLatch): Unit = {
    lock = l
  }
}
