package com.valdarex.tempo.mine.server.thrift.sparkutils

import org.apache.spark.SparkContext

object SparkUtils {

  /**
   * cancel all submitted jobs by spark context
   */
  def cancelAllJobs(): Unit = {
    println("Job canceling!")
    // getOrCreate reuses the active context, so all its jobs are cancelled.
    SparkContext.getOrCreate().cancelAllJobs()
  }
}
