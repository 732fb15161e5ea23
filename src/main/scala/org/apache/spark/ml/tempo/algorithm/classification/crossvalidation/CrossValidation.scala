package org.apache.spark.ml.tempo.algorithm.classification.crossvalidation

import org.apache.spark.ml.tempo.support.OperatorSupport.{quote, uniqueCol}
import org.apache.spark.mllib.util.MLUtils
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, rand, row_number}
import org.apache.spark.sql.{DataFrame, Dataset, Row}

/**
  * k-fold splits for cross-validation: fold i validates on its share of the rows and trains on the
  * others. The splits repeat for the same data and seed.
  */
class CrossValidation(numFolds: Int, seed: Long) {

  require(numFolds >= 2, s"cross-validation needs at least 2 folds, not $numFolds")

  /**
    * Stratified folds: within each value of `label` the rows are shuffled and dealt to the folds in
    * turn, so every fold holds about 1/k of each class.
    * @return (training rows, validation rows) of each fold
    */
  def getSpiltData(df: DataFrame, label: String): Array[(Dataset[Row], Dataset[Row])] = {
    val order = uniqueCol("cv_order", df.columns)
    val fold = uniqueCol("cv_fold", df.columns :+ order)
    val dealt = df.withColumn(order, rand(seed))
      .withColumn(fold, (row_number().over(Window.partitionBy(col(quote(label))).orderBy(col(order))) - 1) % numFolds)
      .drop(order).cache()
    Array.tabulate(numFolds)(i => (dealt.where(col(fold) =!= i).drop(fold), dealt.where(col(fold) === i).drop(fold)))
  }

  /** Folds of rows drawn at random (MLlib's k-fold sampling). */
  def getRegressionSplitData(df: DataFrame): Array[(DataFrame, DataFrame)] = {
    val spark = df.sparkSession
    MLUtils.kFold(df.rdd, numFolds, seed).map { case (train, valid) =>
      (spark.createDataFrame(train, df.schema), spark.createDataFrame(valid, df.schema))
    }
  }
}
