package org.apache.spark.ml.tempo.algorithm.meta.bagging

import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.tempo.algorithm.meta.{Ensemble, EnsembleModel}
import org.apache.spark.ml.util.{Identifiable, MLReadable, MLReader}
import org.apache.spark.sql.DataFrame

/**
  * Bagging: the models a sub-process trained on bootstrap samples of the data, joined into one
  * model that takes the majority class (classification) or the mean (regression) of their predictions.
  */
object BaggingOperator {

  /**
    * @param df     the whole training data, scored by the joined model
    * @param num    rounds, ratio and seed of the sampling the members were trained with
    * @param models the members
    * @return the pipeline [[[BaggingModel]], ModelPredictor] and `df` scored by it
    */
  def baggingOperator(df: DataFrame, num: Int, ratio: Double, seed: Long, models: Array[PipelineModel]): (PipelineModel, DataFrame) =
    Ensemble.pipeline(new BaggingModel(Identifiable.randomUID("BaggingModel"), models).setIsUsingVoting(true), df)
}

class BaggingModel(id: String, members: Array[PipelineModel]) extends EnsembleModel[BaggingModel](id, members) {

  override def copy(extra: ParamMap): BaggingModel = copyValues(new BaggingModel(uid, models), extra).setParent(parent)
}

object BaggingModel extends MLReadable[BaggingModel] {
  override def read: MLReader[BaggingModel] = Ensemble.reader(classOf[BaggingModel], (uid, models) => new BaggingModel(uid, models))
}
