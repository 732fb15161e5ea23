package org.apache.spark.ml.tempo.algorithm.textmining.model

import org.apache.spark.SparkContext
import org.apache.spark.ml.Model
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.tempo.support.{DataReader, DataWriter}
import org.apache.spark.ml.util.{DefaultParamsReader, Identifiable, MLReadable, MLReader, MLWriter}
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.{DataFrame, Dataset}
import org.json4s.JsonAST.JInt

/**
  * Text mining models merged into one: it applies each model in turn, and the columns model i adds are
  * renamed `<column>_i`, so that every model's output stays (two topic models write two topic
  * distributions).
  */
class TextModelMerge(override val uid: String) extends Model[TextModelMerge] with TextMinModel {

  def this() = this(Identifiable.randomUID("TextModelMerge"))

  private var models: Array[TextMinModel] = Array()

  def getModels: Array[TextMinModel] = models

  def insertModel(value: Array[TextMinModel]): this.type = { models = value; this }

  override def transform(dataset: Dataset[_]): DataFrame =
    models.zipWithIndex.foldLeft(dataset.toDF()) { case (df, (model, i)) =>
      val out = model.transform(df)
      out.columns.filterNot(df.columns.contains).foldLeft(out)((d, c) => d.withColumnRenamed(c, c + "_" + i))
    }

  override def transformSchema(schema: StructType): StructType =
    models.zipWithIndex.foldLeft(schema) { case (s, (model, i)) =>
      StructType(model.transformSchema(s).map(f => if (s.fieldNames.contains(f.name)) f else f.copy(name = f.name + "_" + i)))
    }

  override def copy(extra: ParamMap): TextModelMerge = copyValues(new TextModelMerge(uid).insertModel(models), extra)

  override def write: MLWriter = new DataWriter(this, JInt(models.length),
    path => models.zipWithIndex.foreach { case (m, i) => m.save(s"$path/models/$i") })
}

object TextModelMerge extends MLReadable[TextModelMerge] {
  override def read: MLReader[TextModelMerge] = new DataReader(classOf[TextModelMerge], (uid, data, path) => {
    val n = data.asInstanceOf[JInt].num.toInt
    new TextModelMerge(uid).insertModel(Array.tabulate(n)(i =>
      DefaultParamsReader.loadParamsInstance[TextMinModel](s"$path/models/$i", SparkContext.getOrCreate())))
  })
}
