package com.valdarex.tempo

import org.apache.spark.sql.SparkSession

/** The one local[2] SparkSession that all Spark tests share. */
object TestSpark {
  lazy val session: SparkSession = SparkSession.builder()
    .master("local[2]")
    .appName("tempo-tests")
    .config("spark.driver.host", "127.0.0.1")
    .config("spark.ui.enabled", "false")
    .config("spark.sql.shuffle.partitions", "2")
    .getOrCreate()
}
