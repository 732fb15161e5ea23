package org.apache.spark.ml.tempo.algorithm.textmining.infoextraction

import com.meritit.tempo.nlp.engine.InformationExtractor
import org.apache.spark.sql.functions.{col, regexp_extract, udf}
import org.apache.spark.sql.types.{DoubleType, IntegerType, LongType, StringType}
import org.apache.spark.sql.{Column, DataFrame, Dataset}

import scala.collection.JavaConverters._
import scala.collection.immutable.ListMap

/**
  * Rule-based information extraction from the text column `textCols`: the extraction engine reads the
  * slot dictionary, the rule templates and the words to ignore, and each field its templates capture
  * becomes a column of the type the template gives (STRING, TEXT, DOUBLE, INT or LONG; a number field
  * takes the first number of the matched word, e.g. 1200 of 1200元). `getFeatType` gives the new
  * columns and their types.
  */
class InformationExtract(val uid: String, slotDict: Array[String], pattern: Array[String], ignoreDict: Array[String])
  extends Serializable {

  private var textCols: String = _

  private lazy val engine = new InformationExtractor()

  private lazy val featType: ListMap[String, String] = {
    val fields = engine.initialEngine(slotDict.toSeq.asJava, pattern.toSeq.asJava, ignoreDict.toSeq.asJava)
    require(fields != null, "the rule templates are malformed or capture no field")
    ListMap(fields.asScala.toSeq: _*)
  }

  def setTextCols(value: String): this.type = { textCols = value; this }

  def getTextCols: String = textCols

  def getFeatType: Map[String, String] = featType

  def transform(dataset: Dataset[_]): DataFrame = {
    val number = (c: Column) => regexp_extract(c, "-?\\d+(\\.\\d+)?", 0)
    val convert: Seq[(String, Column => Column)] = featType.toSeq.map { case (field, tpe) =>
      field -> (tpe match {
        case "STRING" | "TEXT" => (c: Column) => c
        case "DOUBLE" => (c: Column) => number(c).cast(DoubleType)
        case "INT" => (c: Column) => number(c).cast(IntegerType)
        case "LONG" => (c: Column) => number(c).cast(LongType)
      })
    }
    val ie = engine
    val extract = udf { text: String => ie.extract(text).asScala.toMap }
    val tmp = "information_extract_tmp"
    val withFields = dataset.withColumn(tmp, extract(col(textCols).cast(StringType)))
    convert.foldLeft(withFields) { case (df, (field, f)) => df.withColumn(field, f(col(tmp).getItem(field))) }.drop(tmp)
  }
}
