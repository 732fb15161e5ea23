package org.apache.spark.ml.tempo.algorithm.textmining.lda

import org.apache.spark.ml.clustering.{LocalLDAModel, LDA => SparkLDA}
import org.apache.spark.ml.feature.{CountVectorizer, CountVectorizerModel}
import org.apache.spark.ml.linalg.{SQLDataTypes, Vector}
import org.apache.spark.ml.param.{IntParam, Param, ParamMap, ParamValidators, Params}
import org.apache.spark.ml.tempo.algorithm.textmining.model.TextMinModel
import org.apache.spark.ml.tempo.algorithm.textmining.util.TextUtils
import org.apache.spark.ml.tempo.support.{DataReader, DataWriter}
import org.apache.spark.ml.util.{DefaultParamsWritable, Identifiable, MLReadable, MLReader, MLWriter}
import org.apache.spark.ml.{Estimator, Model}
import org.apache.spark.sql.functions.{col, udf}
import org.apache.spark.sql.types.{StringType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Dataset}

private[lda] trait LDAParams extends Params {
  final val wordSegCol = new Param[String](this, "wordSegCol", "the segmented text column")
  final val termsNum = new IntParam(this, "termsNum", "terms shown per topic", ParamValidators.gt(0))
  setDefault(termsNum -> 10)
}

/**
  * LDA topic model of segmented text (`wordSegCol`, `word/tag` tokens): the documents are the content
  * words of each text (nouns, verbs, adjectives, foreign words; no stop words), counted over their
  * vocabulary, and Spark's LDA (online variational Bayes) finds `topicNum` topics in `maxIter`
  * iterations.
  */
class LDA(override val uid: String) extends Estimator[LDAModel] with LDAParams with DefaultParamsWritable {

  def this() = this(Identifiable.randomUID("LDA"))

  final val maxIter = new IntParam(this, "maxIter", "iterations", ParamValidators.gt(0))
  final val topicNum = new IntParam(this, "topicNum", "number of topics", ParamValidators.gt(1))
  setDefault(maxIter -> 20, topicNum -> 10)

  def setMaxIter(value: Int): this.type = set(maxIter, value)

  def setTopicNum(value: Int): this.type = set(topicNum, value)

  def setWordSegCol(value: String): this.type = set(wordSegCol, value)

  def setTermsNum(value: Int): this.type = set(termsNum, value)

  override def fit(dataset: Dataset[_]): LDAModel = {
    val words = LDAModel.words(dataset.drop(LDAModel.TOPIC_DISTRIBUTION), $(wordSegCol))
    val cv = new CountVectorizer().setInputCol(LDAModel.WORDS).setOutputCol(LDAModel.COUNTS).fit(words)
    // mini-batches of at least 32 texts (Spark's default 5 % leaves small corpora nearly unseen)
    val rate = math.min(1.0, math.max(0.05, 32.0 / math.max(1L, words.count())))
    val lda = new SparkLDA().setK($(topicNum)).setMaxIter($(maxIter)).setSeed(1L).setOptimizer("online").setSubsamplingRate(rate)
      .setFeaturesCol(LDAModel.COUNTS).setTopicDistributionCol(LDAModel.TOPIC_DISTRIBUTION)
      .fit(cv.transform(words)).asInstanceOf[LocalLDAModel]
    copyValues(new LDAModel(uid, cv, lda).setParent(this))
  }

  override def transformSchema(schema: StructType): StructType = LDAModel.outSchema(schema)

  override def copy(extra: ParamMap): LDA = defaultCopy(extra)
}

object LDA extends org.apache.spark.ml.util.DefaultParamsReadable[LDA]

/**
  * Fitted topic model. `transform` writes each text's topic mixture ("topicDistribution", replacing a
  * column of that name) and the top `termsNum` terms of its most probable topic ("topicTerm",
  * comma-separated); `getTopics(n)` is the topic-term table: topic, term, weight, n terms a topic.
  */
class LDAModel(override val uid: String, val vectorizer: CountVectorizerModel, val lda: LocalLDAModel)
  extends Model[LDAModel] with LDAParams with TextMinModel {

  def getTopics(n: Int): DataFrame = {
    val vocab = vectorizer.vocabulary
    val spark = org.apache.spark.sql.SparkSession.active
    import spark.implicits._
    lda.describeTopics(n).as[(Int, Array[Int], Array[Double])].collect().toSeq.flatMap { case (topic, terms, weights) =>
      terms.zip(weights).map { case (t, w) => (topic, vocab(t), w) }
    }.toDF("topic", "term", "weight")
  }

  override def transform(dataset: Dataset[_]): DataFrame = {
    val vocab = vectorizer.vocabulary
    val topTerms = lda.describeTopics($(termsNum)).collect().map(_.getSeq[Int](1).map(vocab(_)).mkString(","))
    val topicTerm = udf { v: Vector => topTerms(v.argmax) }
    val words = LDAModel.words(dataset.drop(LDAModel.TOPIC_DISTRIBUTION), $(wordSegCol))
    lda.transform(vectorizer.transform(words))
      .withColumn("topicTerm", topicTerm(col(LDAModel.TOPIC_DISTRIBUTION)))
      .drop(LDAModel.WORDS, LDAModel.COUNTS)
  }

  override def transformSchema(schema: StructType): StructType = LDAModel.outSchema(schema)

  override def copy(extra: ParamMap): LDAModel = copyValues(new LDAModel(uid, vectorizer, lda), extra)

  override def write: MLWriter = new DataWriter(this, org.json4s.JNothing, path => {
    vectorizer.save(path + "/vectorizer")
    lda.save(path + "/lda")
  })
}

object LDAModel extends MLReadable[LDAModel] {
  val TOPIC_DISTRIBUTION = "topicDistribution"
  private[lda] val WORDS = "lda_words_tmp"
  private[lda] val COUNTS = "lda_counts_tmp"

  private[lda] def words(dataset: Dataset[_], wordSegCol: String): DataFrame = {
    val content = udf { s: String => TextUtils.contentWords(s).toSeq }
    dataset.withColumn(WORDS, content(col(wordSegCol).cast(StringType)))
  }

  private[lda] def outSchema(schema: StructType): StructType =
    StructType(schema.filterNot(f => f.name == TOPIC_DISTRIBUTION || f.name == "topicTerm") :+
      StructField(TOPIC_DISTRIBUTION, SQLDataTypes.VectorType) :+ StructField("topicTerm", StringType))

  override def read: MLReader[LDAModel] = new DataReader(classOf[LDAModel], (uid, _, path) =>
    new LDAModel(uid, CountVectorizerModel.load(path + "/vectorizer"), LocalLDAModel.load(path + "/lda")))
}
