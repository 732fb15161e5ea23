package org.apache.spark.ml.tempo.algorithm.textmining.textfilter

import org.apache.spark.ml.Transformer
import org.apache.spark.ml.param.{BooleanParam, IntParam, Param, ParamMap, StringArrayParam}
import org.apache.spark.ml.tempo.algorithm.textmining.util.TextUtils
import org.apache.spark.ml.util.Identifiable
import org.apache.spark.sql.functions.{col, udf}
import org.apache.spark.sql.types.{StringType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Dataset}

/**
  * Filters the tokens of segmented text (`wordSegCol`, `word/tag` tokens) into `filterCol`, keeping a
  * token when it passes every filter switched on: word length within [lengthDown, lengthUp], not a
  * stop word, its frequency in the whole column within [minFreq, maxFreq], the number of texts holding
  * it within [minDF, maxDF], its tag (or the tag's first letters) among `remainPOS`.
  */
class TextFilter(override val uid: String) extends Transformer {

  def this() = this(Identifiable.randomUID("TextFilter"))

  final val wordSegCol = new Param[String](this, "wordSegCol", "the segmented text column")
  final val filterCol = new Param[String](this, "filterCol", "the filtered text column")
  final val stopWords = new StringArrayParam(this, "stopWords", "stop words")
  final val remainPOS = new StringArrayParam(this, "remainPOS", "tags kept")
  final val filterByLength = new BooleanParam(this, "filterByLength", "filter by word length")
  final val filterByStopWord = new BooleanParam(this, "filterByStopWord", "filter stop words")
  final val filterByFreq = new BooleanParam(this, "filterByFreq", "filter by word frequency")
  final val filterByDF = new BooleanParam(this, "filterByDF", "filter by document frequency")
  final val filterByPOS = new BooleanParam(this, "filterByPOS", "filter by tag")
  final val lengthUp = new IntParam(this, "lengthUp", "longest word kept")
  final val lengthDown = new IntParam(this, "lengthDown", "shortest word kept")
  final val minFreq = new IntParam(this, "minFreq", "lowest word frequency kept")
  final val maxFreq = new IntParam(this, "maxFreq", "highest word frequency kept")
  final val minDF = new IntParam(this, "minDF", "lowest document frequency kept")
  final val maxDF = new IntParam(this, "maxDF", "highest document frequency kept")
  setDefault(filterCol -> "textFilter", stopWords -> Array(), remainPOS -> Array(), filterByLength -> false,
    filterByStopWord -> false, filterByFreq -> false, filterByDF -> false, filterByPOS -> false,
    lengthUp -> Int.MaxValue, lengthDown -> 0, minFreq -> 0, maxFreq -> Int.MaxValue, minDF -> 0, maxDF -> Int.MaxValue)

  def setWordSegCol(value: String): this.type = set(wordSegCol, value)

  def setFilterCol(value: String): this.type = set(filterCol, value)

  def setStopWords(value: Array[String]): this.type = set(stopWords, value.filter(_ != null))

  def setRemainPOS(value: Array[String]): this.type = set(remainPOS, value)

  def setFilterByLength(value: Boolean): this.type = set(filterByLength, value)

  def setFilterByStopWord(value: Boolean): this.type = set(filterByStopWord, value)

  def setFitlerByFreq(value: Boolean): this.type = set(filterByFreq, value)

  def setFitlerByDF(value: Boolean): this.type = set(filterByDF, value)

  def setFilterByPOS(value: Boolean): this.type = set(filterByPOS, value)

  def setLengthUp(value: Int): this.type = set(lengthUp, value)

  def setLengthDown(value: Int): this.type = set(lengthDown, value)

  def setMinFreq(value: Int): this.type = set(minFreq, value)

  def setMaxFreq(value: Int): this.type = set(maxFreq, value)

  def setMinDF(value: Int): this.type = set(minDF, value)

  def setMaxDF(value: Int): this.type = set(maxDF, value)

  override def transform(dataset: Dataset[_]): DataFrame = {
    transformSchema(dataset.schema)
    val texts = dataset.select(col($(wordSegCol)).cast(StringType)).rdd.map(_.getString(0))
    // words whose frequency or document frequency is out of bounds
    val byFreq = if (!$(filterByFreq)) Set[String]() else texts.flatMap(t => TextUtils.tokens(t).map(_._1))
      .countByValue().filter { case (_, n) => n < $(minFreq) || n > $(maxFreq) }.keySet.toSet
    val byDF = if (!$(filterByDF)) Set[String]() else texts.flatMap(t => TextUtils.tokens(t).map(_._1).distinct)
      .countByValue().filter { case (_, n) => n < $(minDF) || n > $(maxDF) }.keySet.toSet
    val dropped = byFreq ++ byDF
    val stop = if ($(filterByStopWord)) $(stopWords).map(_.trim).toSet else Set[String]()
    val (byLength, low, up) = ($(filterByLength), $(lengthDown), $(lengthUp))
    val tags = if ($(filterByPOS)) Some($(remainPOS).map(_.trim)) else None
    val keep = udf { text: String =>
      if (text == null) null
      else TextUtils.tokens(text).filter { case (w, tag) =>
        (!byLength || (w.length >= low && w.length <= up)) && !stop.contains(w) && !dropped.contains(w) &&
          tags.forall(_.exists(p => p.nonEmpty && tag.startsWith(p)))
      }.map { case (w, tag) => if (tag.isEmpty) w else w + "/" + tag }.mkString(" ")
    }
    dataset.withColumn($(filterCol), keep(col($(wordSegCol)).cast(StringType)))
  }

  override def transformSchema(schema: StructType): StructType = {
    require(schema.fieldNames.contains($(wordSegCol)), s"segmented text column ${$(wordSegCol)} not found")
    StructType(schema.filterNot(_.name == $(filterCol)) :+ StructField($(filterCol), StringType))
  }

  override def copy(extra: ParamMap): TextFilter = defaultCopy(extra)
}
