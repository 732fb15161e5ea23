package org.apache.spark.ml.tempo.algorithm.meta

import org.apache.spark.ml.linalg.{SQLDataTypes, Vector, Vectors}
import org.apache.spark.ml.param.{BooleanParam, DoubleArrayParam, Param, StringArrayParam}
import org.apache.spark.ml.tempo.algorithm.dataprocess.PreprocessModel
import org.apache.spark.ml.tempo.model.apply.ModelPredictor
import org.apache.spark.ml.tempo.model.evaluation.EvaluationSupport
import org.apache.spark.ml.tempo.support.OperatorSupport.{quote, uniqueCol}
import org.apache.spark.ml.tempo.support.{DataReader, DataWriter}
import org.apache.spark.ml.util.{Identifiable, MLWritable, MLWriter}
import org.apache.spark.ml.{Model, PipelineModel, Transformer}
import org.apache.spark.sql.functions.{array, col, lit, udf}
import org.apache.spark.sql.types.{DoubleType, NumericType, StringType, StructField, StructType}
import org.apache.spark.sql.{Column, DataFrame, Dataset}
import org.json4s.DefaultFormats
import org.json4s.JsonDSL._

/**
  * Several trained pipelines (the members, e.g. the models of a sub-process) scoring each row
  * together. Classification: each member gives its class (hard voting) or its class probabilities
  * (soft voting), mapped onto the ensemble's labels (the first member's, then any others'); the
  * probability column holds their mean and the prediction is its most probable class (ties: the
  * first label). Regression: the prediction is the mean of the members' predictions, weighted by
  * `weights` when given. `membersCol`, when set, gets the members' predictions as a vector.
  * Members score the data through their stages up to the algorithm, so their own outputs do not
  * appear; the last stage of the ensemble's pipeline is a [[ModelPredictor]] (see [[Ensemble.pipeline]]).
  */
abstract class EnsembleModel[M <: EnsembleModel[M]](override val uid: String, val models: Array[PipelineModel])
  extends Model[M] with MLWritable {

  final val predictionCol = new Param[String](this, "predictionCol", "prediction column")
  final val probabilityCol = new Param[String](this, "probabilityCol", "class probability column (classification)")
  final val membersCol = new Param[String](this, "membersCol", "column of the members' predictions, \"\" for none")
  final val modelType = new Param[String](this, "modelType", "classification or regression")
  final val labels = new StringArrayParam(this, "labels", "original label of each class index")
  final val isUsingVoting = new BooleanParam(this, "isUsingVoting", "hard voting (true) or mean probabilities (false)")
  final val weights = new DoubleArrayParam(this, "weights", "weight of each member's regression prediction")
  setDefault(predictionCol -> "prediction", probabilityCol -> "probability", membersCol -> "", modelType -> "regression",
    labels -> Array.empty[String], isUsingVoting -> true, weights -> Array.empty[Double])

  def setPredictionCol(value: String): this.type = set(predictionCol, value)
  def setProbabilityCol(value: String): this.type = set(probabilityCol, value)
  def setMembersCol(value: String): this.type = set(membersCol, value)
  def setModelType(value: String): this.type = set(modelType, value)
  def setLabels(value: Array[String]): this.type = set(labels, value)
  def setIsUsingVoting(value: Boolean): this.type = set(isUsingVoting, value)
  def setWeights(value: Array[Double]): this.type = set(weights, value)

  def getPredictionCol: String = $(predictionCol)
  def getProbabilityCol: String = $(probabilityCol)
  def getMembersCol: String = $(membersCol)
  def getModelType: String = $(modelType)
  def getLabels: Array[String] = $(labels)

  private def classification = $(modelType) == "classification"

  override def transform(dataset: Dataset[_]): DataFrame = {
    val outputs = Seq($(predictionCol), $(probabilityCol), $(membersCol))
    val base = dataset.toDF().drop(outputs.filter(dataset.columns.contains): _*)
    val names = $(labels)
    val k = names.length
    val hard = $(isUsingVoting)
    var cur = base
    val temp = models.indices.map(i => uniqueCol(s"ensemble_member_$i", base.columns))
    models.zipWithIndex.foreach { case (member, i) =>
      val (scored, pred, prob) = EvaluationSupport.score(member, cur)
      val kept = cur.columns.filter(scored.columns.contains).map(c => scored(quote(c)))
      val value: Column =
        if (!classification) scored(quote(pred)).cast(DoubleType)
        else {
          // the member's class and probabilities as a distribution over the ensemble's labels
          val index = Ensemble.labelsOf(member).map(l => names.indexOf(l))
          val numeric = scored.schema(pred).dataType.isInstanceOf[NumericType]
          val dist = udf { (p: String, v: Vector) =>
            val c =
              if (p == null) -1
              else if (!numeric) names.indexOf(p)
              else { val j = p.toDouble.toInt; if (j >= 0 && j < index.length) index(j) else -1 }
            val d = new Array[Double](k)
            if (!hard && v != null && v.size == index.length) index.indices.foreach(j => if (index(j) >= 0) d(index(j)) += v(j))
            else if (c >= 0) d(c) = 1.0
            Vectors.dense(d)
          }
          dist(scored(quote(pred)).cast(StringType), prob.map(p => scored(quote(p))).getOrElse(lit(null).cast(SQLDataTypes.VectorType)))
        }
      cur = scored.select(kept :+ value.as(temp(i)): _*)
    }
    val members = array(temp.map(c => col(quote(c))): _*)
    val withOutput =
      if (classification) {
        val mean = udf { ds: Seq[Vector] =>
          val sum = new Array[Double](k)
          ds.foreach(d => d.foreachActive((j, x) => sum(j) += x))
          val total = sum.sum
          Vectors.dense(if (total > 0) sum.map(_ / total) else sum)
        }
        val probability = mean(members)
        val withProb = cur.withColumn($(probabilityCol), probability)
        val argmax = udf { v: Vector => if (v.numNonzeros == 0) Double.NaN else v.argmax.toDouble }
        val out = withProb.withColumn($(predictionCol), argmax(col(quote($(probabilityCol)))))
        if ($(membersCol).isEmpty) out
        else out.withColumn($(membersCol), udf { ds: Seq[Vector] => Vectors.dense(ds.map(d => if (d.numNonzeros == 0) Double.NaN else d.argmax.toDouble).toArray) }.apply(members))
      } else {
        val w = if ($(weights).length == models.length) $(weights) else Array.fill(models.length)(1.0 / models.length)
        val mean = udf { ps: Seq[Double] => ps.zip(w).map { case (p, x) => p * x }.sum / w.sum }
        val out = cur.withColumn($(predictionCol), mean(members))
        if ($(membersCol).isEmpty) out
        else out.withColumn($(membersCol), udf { ps: Seq[Double] => Vectors.dense(ps.toArray) }.apply(members))
      }
    withOutput.drop(temp: _*)
  }

  override def transformSchema(schema: StructType): StructType = {
    val outputs = Seq($(predictionCol), $(probabilityCol), $(membersCol))
    val added = (if (classification) Seq(StructField($(probabilityCol), SQLDataTypes.VectorType)) else Nil) ++
      Seq(StructField($(predictionCol), DoubleType)) ++
      (if ($(membersCol).nonEmpty) Seq(StructField($(membersCol), SQLDataTypes.VectorType)) else Nil)
    StructType(schema.fields.filterNot(f => outputs.contains(f.name)) ++ added)
  }

  override def write: MLWriter = new DataWriter(this, "count" -> models.length, path => DataWriter.savePipelines(models, path))
}

object Ensemble {

  /** Original labels of a member's class indices (none for regression). */
  def labelsOf(member: PipelineModel): Array[String] = member.stages.last match {
    case p: ModelPredictor if p.getLabels.nonEmpty => p.getLabels
    case _ => member.stages.head match {
      case pre: PreprocessModel[_] => pre.labels
      case _ => Array.empty[String]
    }
  }

  def modelTypeOf(member: PipelineModel): String = member.stages.last match {
    case p: ModelPredictor => p.getModelType
    case _ => if (labelsOf(member).nonEmpty) "classification" else "regression"
  }

  /**
    * The pipeline [ensemble, predictor] over the members (all of one kind, as the first), its
    * output columns named apart from the columns of `df`, and `df` scored by it.
    */
  def pipeline[M <: EnsembleModel[M]](ensemble: M, df: DataFrame, membersCol: Option[String] = None): (PipelineModel, DataFrame) = {
    require(ensemble.models.nonEmpty, "an ensemble needs at least one model")
    val modelType = modelTypeOf(ensemble.models.head)
    val taken = scala.collection.mutable.ArrayBuffer[String](df.columns: _*)
    def fresh(name: String): String = { val n = uniqueCol(name, taken); taken += n; n }
    ensemble.setModelType(modelType).setPredictionCol(fresh("prediction")).setProbabilityCol(fresh("probability"))
    membersCol.foreach(c => ensemble.setMembersCol(fresh(c)))
    if (modelType == "classification") ensemble.setLabels(ensemble.models.flatMap(labelsOf).distinct)
    val predictor = new ModelPredictor().setOriginalCols(df.columns).setPredictCol(ensemble.getPredictionCol)
      .setModelType(modelType).setisApplymodel(false).setIsOutPutProb(true).setLabels(ensemble.getLabels)
    if (modelType == "classification") predictor.setProbabilityCol(ensemble.getProbabilityCol)
    val model = new PipelineModel(Identifiable.randomUID("pipeline"), Array[Transformer](ensemble, predictor))
    (model, model.transform(df))
  }

  /** Reader of an ensemble written by [[EnsembleModel.write]]. */
  def reader[M <: EnsembleModel[M]](cls: Class[M], build: (String, Array[PipelineModel]) => M): DataReader[M] =
    new DataReader(cls, (uid, data, path) => {
      implicit val formats: DefaultFormats.type = DefaultFormats
      build(uid, DataWriter.loadPipelines(path, (data \ "count").extract[Int]))
    })
}
