package org.apache.spark.ml.tempo.process.column.randomnumbergeneration

import org.apache.spark.sql.functions.{floor, rand, randn}
import org.apache.spark.sql.{DataFrame, Dataset}

/**
  * Appends column `columnName` of random numbers, reproducible by `seed`: `randomType` "int" draws
  * whole numbers uniformly from [lowerLimit, upperLimit], "double" real numbers uniformly from
  * [lowerLimit, upperLimit), "gaussian" normal numbers centred between the limits with the limits
  * three standard deviations away.
  */
class RandomNumberGeneration {

  private var randomType: String = "int"
  private var lowerLimit: Double = 0.0
  private var upperLimit: Double = 1.0
  private var columnName: String = "random"
  private var seed: Long = 0L

  def setRandomType(value: String): this.type = { randomType = value; this }

  def setLowerLimit(value: Double): this.type = { lowerLimit = value; this }

  def setUpperLimit(value: Double): this.type = { upperLimit = value; this }

  def setColumnName(value: String): this.type = { columnName = value; this }

  def setSeed(value: Long): this.type = { seed = value; this }

  def getRandomNumber(df: Dataset[_]): DataFrame = {
    val value = randomType match {
      case "double" => rand(seed) * (upperLimit - lowerLimit) + lowerLimit
      case "gaussian" => randn(seed) * ((upperLimit - lowerLimit) / 6) + (upperLimit + lowerLimit) / 2
      case _ =>
        val low = math.ceil(lowerLimit)
        (floor(rand(seed) * (math.floor(upperLimit) - low + 1)) + low).cast("int")
    }
    df.toDF().withColumn(columnName, value)
  }
}
