package org.apache.spark.ml.tempo.algorithm.recommendation.scorebased

import org.apache.spark.ml.feature.{IndexToString, StringIndexer}
import org.apache.spark.ml.recommendation.{ALS, ALSModel}
import org.apache.spark.ml.tempo.support.OperatorSupport.quote
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{DataFrame, Dataset}

/**
  * Score-based collaborative filtering on a wide score table: each row is one user (`idCol`),
  * each feature column one product, a value the user's score for it (empty: not scored). The
  * scores are factorised by ALS (`rank` factors, regularisation `lambda`, `maxIter` iterations).
  * The result holds the `recommendNum` best predicted products of each user (idCol, product,
  * score), or with `RecommendProductsType` false the best users of each product (product, idCol,
  * score), best first.
  */
class ScoreBasedCFOperator {

  def ScoreBasedOperator(features: Array[String], idCol: String, df: Dataset[_], recommendNum: Int, rank: Int,
                         lambda: Double, maxIter: Int, RecommendProductsType: Boolean): (ALSModel, DataFrame) = {
    val scores = df.select(col(quote(idCol)).cast("string").as("user"), explode(array(features.indices.map(i =>
      struct(lit(i).as("product"), col(quote(features(i))).cast("double").as("score"))): _*)).as("s"))
      .select(col("user"), col("s.product").as("product"), col("s.score").as("score")).where(col("score").isNotNull)
    val users = new StringIndexer().setInputCol("user").setOutputCol("userIndex").fit(scores)
    val model = new ALS().setRank(rank).setRegParam(lambda).setMaxIter(maxIter).setSeed(1L)
      .setUserCol("userIndex").setItemCol("product").setRatingCol("score").fit(users.transform(scores))
    val products = typedLit(features.toSeq)
    def userId(c: DataFrame) = new IndexToString().setInputCol("userIndex").setOutputCol(idCol)
      .setLabels(users.labelsArray(0)).transform(c)
    val result =
      if (RecommendProductsType) {
        userId(model.recommendForAllUsers(recommendNum).select(col("userIndex").cast("double").as("userIndex"),
          posexplode(col("recommendations")))).select(col(quote(idCol)),
          element_at(products, col("col.product") + 1).as("product"), col("col.rating").as("score"), col("pos"))
          .orderBy(col(quote(idCol)), col("pos")).drop("pos")
      } else {
        userId(model.recommendForAllItems(recommendNum).select(col("product"), posexplode(col("recommendations")))
          .select(col("product"), col("pos"), col("col.userIndex").cast("double").as("userIndex"), col("col.rating").as("score")))
          .select(element_at(products, col("product") + 1).as("product"), col(quote(idCol)), col("score"), col("pos"))
          .orderBy(col("product"), col("pos")).drop("pos")
      }
    (model, result)
  }
}
