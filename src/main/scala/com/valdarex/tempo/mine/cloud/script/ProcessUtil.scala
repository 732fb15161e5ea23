/*
 * Starts external commands in a chosen directory with JAVA_HOME set, and passes ORACLE_HOME and
 * LD_LIBRARY_PATH through for Python runs; waitFor then reads the merged output and returns the
 * exit code with that text.
 */
package com.valdarex.tempo.mine.cloud.script

import java.io.{BufferedReader, File, InputStreamReader}

import com.valdarex.tempo.mine.base.config.MinePathConstantsUtils
import org.apache.commons.lang3.StringUtils
import org.apache.log4j.Logger

/**
  * Process工具类
  *
  */
object ProcessUtil {

  private val logger: Logger = Logger.getLogger(this.getClass)

  /**
    * 创建进程
    */
  def newProcess(cmd: java.util.List[String], directory: File, isPython: Boolean = false): Process = {
    val pb = new ProcessBuilder(cmd)
    pb.directory(directory)

    // 设置java_home
    pb.environment().put("JAVA_HOME", MinePathConstantsUtils.getJava_home)

    // 增加python环境变量
    if (isPython) {
      // These are copied from this JVM's environment, and blank values are skipped with a warning.
      val pythonOracleHome = System.getenv("ORACLE_HOME")
      if (StringUtils.isNotBlank(pythonOracleHome)) {
        pb.environment().put("ORACLE_HOME", pythonOracleHome)
      } else {
        logger.warn("ORACLE_HOME is null")
      }
      val ldLibraryPath = System.getenv("LD_LIBRARY_PATH")
      if (StringUtils.isNotBlank(ldLibraryPath)) {
        pb.environment().put("LD_LIBRARY_PATH", ldLibraryPath)
      } else {
        logger.warn("LD_LIBRARY_PATH is null")
      }
    }

    // With stderr merged, waitFor reads one stream and no second pipe is left to fill and stall
    // the child.
    pb.redirectErrorStream(true)
    val process = pb.start()
    process
  }

  /**
    * 查看执行结果
    *
    * @param process process
    */
  def waitFor(process: Process): (Int, String) = {
    val property = System.getProperty("line.separator")
    val os = System.getProperty("os.name").toLowerCase
    // Output is decoded as GBK on Windows and as UTF-8 on every other system.
    val codeFormat = if (os.startsWith("window")) "gbk" else "utf-8"
    val reader = new BufferedReader(new InputStreamReader(process.getInputStream, codeFormat))
    val buffer = new StringBuffer()
    var s = reader.readLine()
    while (s != null) {
      buffer.append(s + property)
      s = reader.readLine()
    }
    // This is reached only after the output stream ends, so the exit code is read last.
    process.waitFor()
    val exit = process.exitValue()
    println(exit)
    println(buffer.toString)
    process.destroy()
    (exit, buffer.toString)
  }

}
