/*
 * Parses command-line options into a Params value and starts the server in a fixed order. First it
 * publishes the params to ServerParams and loads the properties configuration. Next it sets up the
 * message recorder and the force-exit property, then builds the SparkSession and its web UI. An
 * optional latch is released, and finally MineAsyncServer starts on the port read from
 * configuration. A caller waiting on the latch registered through onlock is released once Spark is
 * up, before the server starts.
 */
package com.valdarex.tempo.mine.server.thrift

import java.util.concurrent.CountDownLatch

import com.valdarex.tempo.mine.base.config.{Configuration, ServerParams}
import com.valdarex.tempo.mine.base.config.ServerParams.Params
import com.valdarex.tempo.mine.operator.MineSystem
import com.valdarex.tempo.mine.operator.utils.WriteMessageUtils
import org.apache.log4j.Logger
import org.apache.spark.SparkConf
import org.apache.spark.valdarex.tempo.server.ui.WebUI
import org.apache.spark.sql.SparkSession
import scopt.OptionParser

object MineAsyncServerMain {


  val logger=Logger.getLogger(getClass)
  //volatile 保证了其在多线程中的可见性
  @volatile var  setedParams :Params=null


  private var lock:CountDownLatch=null //启动完成后释放的门闩

  /**
    * 主函数  参数获取
    */
  def main(args: Array[String]) {

    // These defaults seed the parser, and their sparkMaster is read into the help text while the
    // parser is built, so they must be set first.
    setedParams= ServerParams.Params()

    // If an option is unknown or malformed, parse returns None and the process exits with status
    // 1. Otherwise run receives the copy built by the actions.
    val parser = new OptionParser[Params]("Correlations") {
      head("MineAsyncServerMain: Mine Aysnc Server")
      opt[String]("mineServerPort")
        .text(s"The port used when server start.")
        .action((x, c) => c.copy(mineServerPort = x))
      opt[String]("sparkMaster")
        .text(s"The spark master default: ${setedParams.sparkMaster}")
        .action((x, c) => c.copy(sparkMaster = x))
      opt[String]("mineServerMaster")
        .text(s"The mineServerMaster configration.")
        .action((x, c) => c.copy(mineServerMaster = x))
      opt[String]("sparkWarehouse")
        .text(s"The spark 'spark.sql.warehouse.dir' configration.")
        .action((x, c) => c.copy(sparkWarehouse = x))
      opt[Int]("heartbeatInterval")
        .text(s"The heartbeat interval configration.")
        .action((x, c) => c.copy(heartbeatInterval = x))
      opt[Boolean]("async")
        .text(s"async or not default:false")
        .action((x, c) => c.copy(async = x))
      opt[String]("configFile")
        .text(s"Config file name default:mine-server.properties")
        .action((x, c) => c.copy(configFile = x))
      note(
        """
        |For example, the following command start this server:
        |
        | java  com.valdarex.tempo.mine.server.thrift.MineAsyncServerMain  \
        |  --mineServerPort 10066         \
        |  --sparkMaster    local[2]
        |  --mineServerMaster http://localhost:8080
        |  --heartbeatInterval 10000
        |  --async false
        |  --configFile platform.properties
        """.stripMargin)

    }
    //运行
    parser.parse(args, setedParams)
      .map(params => run(params))
      .getOrElse(sys.exit(1))

  }

  def run(params: Params): Unit = {
    //1 初始化启动参数
    ServerParams.consoleParams=params

    //2 初始化配置文件
    Configuration.initPPS()

    // Flows run in this JVM: their log, status and insight messages go through the recorder, and
    // the end of a flow must not exit the server (MineSystem.exit) unless asked for.
    WriteMessageUtils.init()
    // Only fills in a default, so a value given with -D at launch is kept.
    if (System.getProperty(MineSystem.FORCE_EXIT_PRO_NAME) == null) {
      System.setProperty(MineSystem.FORCE_EXIT_PRO_NAME, "false")
    }

    //3 Start sparkSession
    initSparkSession(params.sparkMaster, params.sparkWarehouse)

    // Null unless onlock was called before run.
    if(lock!=null)
    {
      lock.countDown()
    }

    //4 启动server
    MineAsyncServer.start(Configuration.getServicePort(),params.sparkMaster,params.mineServerMaster,
                          params.heartbeatInterval,params.async)
  }

  /** init SparkSession 实际上是创建了SparkContext
    */
  def initSparkSession(master:String,wareHouse:String):Unit={
    val sparkConf=new SparkConf()
    // Exactly "/user/sparkwarehouse" leaves spark.sql.warehouse.dir unset, so Spark's default
    // applies. Any other value is passed through.
    if(wareHouse.equals("/user/sparkwarehouse")){

    }else {
        logger.info(s"spark.sql.warehouse.dir is:${wareHouse}")
        sparkConf.set("spark.sql.warehouse.dir",wareHouse)
    }

    logger.debug(s"master is:${master}")

    // getOrCreate reuses a session already active in this JVM rather than building a new one.
    val sparkSession=SparkSession
      .builder()
      .config(sparkConf)
      .master(master)
      .getOrCreate()

    WebUI.startHttp(sparkSession)
  }

  /**
    * 设置启动完成后释放的门闩
    */
  def onlock(l:CountDownLatch):Unit={
      // A latch set after run has passed its check is never counted down.
      lock=l
  }
}
