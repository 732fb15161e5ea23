package org.apache.spark.ml.tempo.algorithm.meta.voting

import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.tempo.algorithm.dataprocess.PreprocessModel
import org.apache.spark.ml.tempo.algorithm.meta.{Ensemble, EnsembleModel}
import org.apache.spark.ml.tempo.model.evaluation.EvaluationSupport
import org.apache.spark.ml.tempo.support.OperatorSupport.quote
import org.apache.spark.ml.util.{Identifiable, MLReadable, MLReader}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{avg, col, pow}
import org.apache.spark.sql.types.DoubleType

/**
  * Voting: the models of a sub-process (different algorithms on the same data) joined into one.
  * With voting, each member has one vote (majority class, or mean for regression); without
  * ("votep"), classification averages the members' class probabilities and regression weights
  * each member by how well it fits the training data (1 / mean squared error).
  */
object VotingOperator {

  /** @return the pipeline [[[VotingModel]], ModelPredictor], `df` scored by it and the column of the members' predictions */
  def votingOperator(df: DataFrame, models: Array[PipelineModel], isUsingVoting: Boolean): (PipelineModel, DataFrame, String) = {
    val voting = new VotingModel(Identifiable.randomUID("VotingModel"), models).setIsUsingVoting(isUsingVoting)
    if (!isUsingVoting && models.nonEmpty && Ensemble.modelTypeOf(models.head) == "regression") {
      val inverse = models.map(m => 1.0 / math.max(meanSquaredError(m, df), 1e-12))
      voting.setWeights(inverse.map(_ / inverse.sum))
    }
    val (model, scored) = Ensemble.pipeline(voting, df, Some("votingoutput"))
    (model, scored, voting.getMembersCol)
  }

  private def meanSquaredError(model: PipelineModel, df: DataFrame): Double = {
    val label = model.stages.head.asInstanceOf[PreprocessModel[_]].getLabelInputCol
    val (scored, prediction, _) = EvaluationSupport.score(model, df)
    scored.select(avg(pow(col(quote(prediction)).cast(DoubleType) - col(quote(label)).cast(DoubleType), 2)))
      .head().getDouble(0)
  }
}

class VotingModel(id: String, members: Array[PipelineModel]) extends EnsembleModel[VotingModel](id, members) {

  override def copy(extra: ParamMap): VotingModel = copyValues(new VotingModel(uid, models), extra).setParent(parent)
}

object VotingModel extends MLReadable[VotingModel] {
  override def read: MLReader[VotingModel] = Ensemble.reader(classOf[VotingModel], (uid, models) => new VotingModel(uid, models))
}
