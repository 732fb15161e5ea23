package org.apache.spark.ml.tempo.algorithm.textmining.ner

import org.apache.spark.ml.Transformer
import org.apache.spark.ml.param.{Param, ParamMap, StringArrayParam}
import org.apache.spark.ml.tempo.algorithm.textmining.util.TextUtils
import org.apache.spark.ml.util.Identifiable
import org.apache.spark.sql.functions.{col, udf}
import org.apache.spark.sql.types.{StringType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Dataset}

/**
  * Named entities of the text column `textCol`, found by the segmenter's recognisers (ansj NlpAnalysis),
  * written to `nerCol` as space-separated `entity/tag` tokens. `nerType` names the kinds kept: "person"
  * (tag nr), "place" (ns), "organization" (nt), "time" (t), or any tag itself; entities of a
  * sub-tag count for their tag (nrf, a foreign name, is a person).
  */
class NER(override val uid: String) extends Transformer {

  def this() = this(Identifiable.randomUID("NER"))

  final val textCol = new Param[String](this, "textCol", "the text column")
  final val nerCol = new Param[String](this, "nerCol", "the entity column")
  final val nerType = new StringArrayParam(this, "nerType", "the kinds of entities kept")
  setDefault(nerCol -> "NER", nerType -> Array("person", "place", "organization", "time"))

  def setTextCol(value: String): this.type = set(textCol, value)

  def setNerCol(value: String): this.type = set(nerCol, value)

  def setNerType(value: Array[String]): this.type = set(nerType, value)

  override def transform(dataset: Dataset[_]): DataFrame = {
    transformSchema(dataset.schema)
    val tags = $(nerType).map(t => NER.TAGS.getOrElse(t.trim.toLowerCase, t.trim))
    val entities = udf { text: String =>
      if (text == null) null
      else TextUtils.format(TextUtils.segment(text, "nlp").filter(t => tags.exists(tag => t.getNatureStr.startsWith(tag))))
    }
    dataset.withColumn($(nerCol), entities(col($(textCol)).cast(StringType)))
  }

  override def transformSchema(schema: StructType): StructType = {
    require(schema.fieldNames.contains($(textCol)), s"text column ${$(textCol)} not found")
    StructType(schema.filterNot(_.name == $(nerCol)) :+ StructField($(nerCol), StringType))
  }

  override def copy(extra: ParamMap): NER = defaultCopy(extra)
}

object NER {
  val TAGS = Map("person" -> "nr", "place" -> "ns", "location" -> "ns", "organization" -> "nt", "time" -> "t")
}
