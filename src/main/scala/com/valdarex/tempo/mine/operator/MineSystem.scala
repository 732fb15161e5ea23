/*
 * Flushes buffered output at the end of a run and decides whether to end the JVM, with helpers
 * that stop or inspect the SparkSession from getOrCreate. exit reads spark.master and flushes
 * WriteMessageUtils. If the force-exit system property is "false", it re-initialises the recorder
 * and returns. Otherwise it stops Spark and calls System.exit only for a local master when force
 * is set.
 */
package com.valdarex.tempo.mine.operator

import com.valdarex.tempo.mine.operator.utils.WriteMessageUtils
import org.apache.log4j.Logger
import org.apache.spark.sql.SparkSession

/**
  * 整个程序的管理者，负责条件满足时退出
  *
  */
object MineSystem {

  private val logger = Logger.getLogger(getClass)
  val FORCE_EXIT_PRO_NAME = "com.valdarex.tempo.force.exit"

  /**
    * 退出系统
    * 1、将当前缓存的外部输出结果刷出
    * 2、判断当前是否是本地模式，且符合本地模式强制退出条件
    * 3、符合，则强制退出系统
    *
    * @param force 是否本地强制退出
    */
  def exit(force: Boolean = true): Unit = {
    // Both stay null if the session lookup fails; the local check then fails, so no forced exit
    // happens.
    var master: String = null
    var spark: SparkSession = null
    try {
      spark = SparkSession.builder().getOrCreate()
      master = spark.sparkContext.getConf.get("spark.master")
    }
    catch {
      case e: Throwable => e.printStackTrace()
    }
    logger.info("master is " + master)
    // The flush runs before any exit decision, so buffered results are written even when
    // System.exit follows.
    WriteMessageUtils.flush();

    val forceExitByPro = System.getProperty(FORCE_EXIT_PRO_NAME)
    println(FORCE_EXIT_PRO_NAME + " is：" + forceExitByPro)
    if (forceExitByPro != null && forceExitByPro.equals("false")) {
      // The JVM goes on (mine server, tests): the flows after this one need a recorder.
      WriteMessageUtils.init()
      return
    }

    // For example, master "local[4]" with force=true stops Spark and exits with code 1024, while
    // "yarn" only logs.
    if (master != null && master.startsWith("local") && force) {
      logger.info("System exit by program")
      spark.stop()
      System.exit(1024)
    } else {
      logger.info("System exit automatic")
    }
  }

  /**
    * 仅关闭SparkSession
    */
  def stopSpark(): Unit = {
    val spark = SparkSession.builder().getOrCreate()
    spark.stop()
    logger.info("Stop SparkSession.")
  }

  def isLocal(): Boolean = {
    val spark = SparkSession.builder().getOrCreate()
    // SparkConf.get with a single key throws NoSuchElementException when spark.master is unset,
    // rather than returning null.
    val master = spark.sparkContext.getConf.get("spark.master")
    if (master != null && master.startsWith("local")) {
      true
    } else {
      false
    }
  }

}
