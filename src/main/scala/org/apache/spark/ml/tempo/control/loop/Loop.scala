package org.apache.spark.ml.tempo.control.loop

import com.valdarex.tempo.mine.operator.datameta.{Model => MineModel}
import org.apache.spark.ml.param.{Param, ParamMap, StringArrayParam}
import org.apache.spark.ml.tempo.support.OperatorSupport.quote
import org.apache.spark.ml.tempo.support.{DataReader, DataWriter}
import org.apache.spark.ml.util.{Identifiable, MLReadable, MLReader, MLWritable, MLWriter}
import org.apache.spark.ml.{Estimator, Model, PipelineModel}
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.types.{StringType, StructType}
import org.apache.spark.sql.{DataFrame, Dataset}
import org.json4s.DefaultFormats
import org.json4s.JsonDSL._

/** The loop column and the value of it each model was trained for. */
trait LoopParams extends org.apache.spark.ml.param.Params {
  final val loopCol = new Param[String](this, "loopCol", "column whose values split the rows")
  final val modelKey = new StringArrayParam(this, "modelKey", "value of the loop column of each model")
  setDefault(modelKey -> Array.empty[String])

  def getLoopCol: String = $(loopCol)
  def getModelKey: Array[String] = $(modelKey)
}

/**
  * The models a sub-process trained once per value of the loop column (`models(i)` on the rows whose
  * value is `modelKey(i)`): engine models or pipelines.
  */
class Loop(override val uid: String, models: Array[Any]) extends Estimator[LoopModel] with LoopParams {

  def setloopCol(value: String): this.type = set(loopCol, value)
  def setModelKey(value: Array[String]): this.type = set(modelKey, value)

  override def fit(dataset: Dataset[_]): LoopModel = {
    transformSchema(dataset.schema, logging = true)
    val pipelines = models.map {
      case m: MineModel => m.getData.asInstanceOf[PipelineModel]
      case p: PipelineModel => p
    }
    copyValues(new LoopModel(Identifiable.randomUID("LoopModel"), pipelines).setParent(this))
  }

  override def transformSchema(schema: StructType): StructType = {
    require(schema.fieldNames.contains($(loopCol)), s"Column ${$(loopCol)} does not exist.")
    schema
  }

  override def copy(extra: ParamMap): Loop = copyValues(new Loop(uid, models), extra)
}

/**
  * Scores each row by the model of its loop-column value; rows of a value no model was trained for
  * are kept, without the models' columns.
  */
class LoopModel(override val uid: String, val models: Array[PipelineModel]) extends Model[LoopModel] with LoopParams with MLWritable {

  override def transform(dataset: Dataset[_]): DataFrame = {
    val df = dataset.toDF()
    val key = col(quote($(loopCol))).cast(StringType)
    val keys = $(modelKey)
    val scored = models.indices.map(i => models(i).transform(df.where(key === keys(i))))
    val rest = df.where(key.isNull || !key.isin(keys: _*))
    (scored :+ rest).reduce(_.unionByName(_, allowMissingColumns = true))
  }

  override def transformSchema(schema: StructType): StructType =
    models.headOption.map(_.transformSchema(schema)).getOrElse(schema)

  override def copy(extra: ParamMap): LoopModel = copyValues(new LoopModel(uid, models), extra).setParent(parent)

  override def write: MLWriter = new DataWriter(this, "count" -> models.length, path => DataWriter.savePipelines(models, path))
}

object LoopModel extends MLReadable[LoopModel] {
  override def read: MLReader[LoopModel] = new DataReader(classOf[LoopModel], (uid, data, path) => {
    implicit val formats: DefaultFormats.type = DefaultFormats
    new LoopModel(uid, DataWriter.loadPipelines(path, (data \ "count").extract[Int]))
  })
}
