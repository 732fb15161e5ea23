package org.apache.spark.ml.tempo.process.cleaning.balance

import org.apache.spark.sql.functions.{coalesce, col, lit, rand}
import org.apache.spark.sql.{Column, DataFrame, Dataset, Row}

/**
  * Class balancing: each condition (field, value, target) resamples the rows whose `field` equals
  * `value` to the target count; rows that meet no condition are kept as they are. Fewer rows than
  * the target are repeated whole and topped up with a random part of them (oversampling), more rows
  * are cut to a random part (undersampling), reproducible by `seed`.
  */
object Balance {

  /** Targets are row counts. */
  def balanceBySize(df: Dataset[Row], conditions: Array[(String, String, Int)], seed: Int): DataFrame =
    balance(df, conditions.map { case (field, value, n) => (field, value, (count: Long) => n.toLong) }, seed)

  /** Targets are multiples of the current count, rounded: 2.0 doubles the rows, 0.5 halves them. */
  def balanceByRatio(df: Dataset[Row], conditions: Array[(String, String, Double)], seed: Int): DataFrame =
    balance(df, conditions.map { case (field, value, r) => (field, value, (count: Long) => math.round(count * r)) }, seed)

  private def balance(df: Dataset[Row], conditions: Array[(String, String, Long => Long)], seed: Int): DataFrame = {
    def matches(field: String, value: String): Column = coalesce(col(field).cast("string") === value, lit(false))

    val others = df.filter(!conditions.map { case (f, v, _) => matches(f, v) }.reduce(_ || _))
    conditions.foldLeft(others) { case (result, (field, value, target)) =>
      val rows = df.filter(matches(field, value))
      val count = rows.count()
      val n = if (count == 0) 0L else target(count)
      val whole = if (count == 0) 0L else n / count
      val copies = Seq.fill(whole.toInt)(rows) :+ rows.orderBy(rand(seed)).limit((n - whole * count).toInt)
      copies.foldLeft(result)(_ union _)
    }
  }
}
