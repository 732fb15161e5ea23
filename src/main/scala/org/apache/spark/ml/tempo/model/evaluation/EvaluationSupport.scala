package org.apache.spark.ml.tempo.model.evaluation

import org.apache.spark.ml.linalg.SQLDataTypes
import org.apache.spark.ml.tempo.model.apply.ModelPredictor
import org.apache.spark.ml.{PipelineModel, Transformer}
import org.apache.spark.sql.DataFrame

/** What the evaluation operators share. */
object EvaluationSupport {

  /** Parameters naming the columns a pipeline stage writes. */
  val OutputParams = Seq("featureOutputCol", "labelNumeric", "outputCol", "predictionCol", "probabilityCol",
    "rawPredictionCol", "predictCol", "varianceCol")

  /**
    * A data set scored by a model: the columns the model's stages write are dropped from `df` (it may
    * be the data the model scored before), then the stages up to the algorithm (a final
    * [[ModelPredictor]] left out) score it.
    * @return the scored data, its prediction column and, when the model gives one, its class
    *         probability vector column
    */
  def score(model: PipelineModel, df: DataFrame): (DataFrame, String, Option[String]) = {
    val stages = model.stages
    val written = stages.flatMap(s => OutputParams.filter(s.hasParam).flatMap { p =>
      val param = s.getParam(p)
      s.get(param).orElse(s.getDefault(param)).collect { case v: String => v }
    })
    val clean = df.drop(written.filter(df.columns.contains): _*)
    val scoring: Array[Transformer] = stages.last match {
      case _: ModelPredictor => stages.dropRight(1)
      case _ => stages
    }
    val scored = new PipelineModel(model.uid, scoring).transform(clean)
    val added = scored.schema.fields.filterNot(f => clean.columns.contains(f.name))
    val prediction = stages.last match {
      case p: ModelPredictor => p.getPredictCol
      case _ => added.map(_.name).find(_.contains("prediction")).get
    }
    val probability = added.find(f => f.name.contains("probability") && f.dataType == SQLDataTypes.VectorType).map(_.name)
    (scored, prediction, probability)
  }
}
