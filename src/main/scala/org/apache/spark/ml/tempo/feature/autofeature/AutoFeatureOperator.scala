package org.apache.spark.ml.tempo.feature.autofeature

import org.apache.spark.ml.classification.{GBTClassificationModel, GBTClassifier}
import org.apache.spark.ml.feature.{StringIndexer, VectorAssembler}
import org.apache.spark.ml.linalg.{SQLDataTypes, Vector, Vectors}
import org.apache.spark.ml.param.{BooleanParam, Param, ParamMap, Params, StringArrayParam}
import org.apache.spark.ml.regression.{GBTRegressionModel, GBTRegressor}
import org.apache.spark.ml.tempo.support.OperatorSupport.quote
import org.apache.spark.ml.tempo.support.{DataReader, DataWriter}
import org.apache.spark.ml.util.{Identifiable, MLReadable, MLReader, MLWritable, MLWriter}
import org.apache.spark.ml.{Model, Pipeline, PipelineModel, PipelineStage, Transformer}
import org.apache.spark.sql.functions.{col, count, lit, stddev, struct, udf}
import org.apache.spark.sql.types.{DoubleType, NumericType, StringType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Dataset, Row}
import org.json4s.DefaultFormats
import org.json4s.JsonDSL._

/**
  * Automatic feature construction: a feature vector column `vecCol` made from the feature columns.
  * `tag` 1 builds it from gradient-boosted trees ([[GBDTFeatureModel]]), any other value by
  * filtering and encoding the features ([[MeritAutoFeatureModel]]). Returns the data with the vector
  * column and the one-stage pipeline of the model. The trees take `maxIter` (number of trees),
  * `stepSize`, `gbdtMaxDepth`, `maxBin` and `seed`; tree boosting has no convergence tolerance, so
  * `convergenceTol` is not used.
  */
object AutoFeatureOperator {

  def autoFeatureOperator(df: DataFrame, features: Array[String], label: String, minStd: Double, maxNomPre: Double,
                          minNomPre: Double, minNom: Int, binNum: Int, seed: Long, vecCol: String, maxIter: Int,
                          convergenceTol: Double, stepSize: Double, gbdtMaxDepth: Int, maxBin: Int,
                          tag: Int): (DataFrame, PipelineModel) = {
    val model: Transformer with AutoFeatureParams =
      if (tag == 1) GBDTFeatureModel.fit(df, features, label, vecCol, seed, maxIter, stepSize, gbdtMaxDepth, maxBin)
      else MeritAutoFeatureModel.fit(df, features, vecCol, minStd, maxNomPre, minNomPre, minNom, binNum)
    val pipeline = new PipelineModel(Identifiable.randomUID("AutoFeature"), Array[Transformer](model))
    (pipeline.transform(df), pipeline)
  }
}

trait AutoFeatureParams extends Params {
  final val inputCols = new StringArrayParam(this, "inputCols", "feature columns of training")
  final val applyInputCols = new StringArrayParam(this, "applyInputCols", "feature columns of new data, by position")
  final val isApply = new BooleanParam(this, "isApply", "whether the model is applied to new data")
  final val outputCol = new Param[String](this, "outputCol", "feature vector column")
  setDefault(applyInputCols -> Array.empty[String], isApply -> false)

  def setApplyInputCols(value: Array[String]): this.type = set(applyInputCols, value)
  def setIsApply(value: Boolean): this.type = set(isApply, value)
  def setInputCols(value: Array[String]): this.type = set(inputCols, value)
  def setOutputCol(value: String): this.type = set(outputCol, value)

  /** The data with the training feature names: applied to new data, its columns are read by position. */
  protected def aligned(dataset: Dataset[_]): DataFrame = {
    val df = dataset.toDF()
    if (!$(isApply) || $(applyInputCols).isEmpty) df
    else $(applyInputCols).zip($(inputCols)).foldLeft(df) { case (d, (from, to)) =>
      if (from == to) d else d.withColumn(to, col(quote(from)))
    }
  }

  def transformSchema(schema: StructType): StructType =
    StructType(schema.fields :+ StructField($(outputCol), SQLDataTypes.VectorType))
}

/**
  * Filtered and encoded features: numeric features whose standard deviation is below `minStd` are
  * left out; the others give their value and, with `binNum` > 1, a one-hot of their `binNum`
  * equal-frequency bins. A text feature keeps the levels with at least `minNom` rows and at least
  * the share `minNomPre` of the rows, the rest falling into one "other" slot; it is left out when
  * its most frequent level holds more than the share `maxNomPre` or no level is kept.
  * Slots: values of the numeric features, their bin one-hots, then the text one-hots.
  */
class MeritAutoFeatureModel(override val uid: String, val numeric: Array[String], val splits: Array[Array[Double]],
                            val nominal: Array[(String, Array[String])])
  extends Model[MeritAutoFeatureModel] with AutoFeatureParams with MLWritable {

  def getautoFeatureVec: String = $(outputCol)

  override def transform(dataset: Dataset[_]): DataFrame = {
    val df = aligned(dataset)
    val (bins, levels) = (splits, nominal.map(_._2.zipWithIndex.toMap))
    val width = numeric.length + bins.map(s => math.max(0, s.length - 1)).sum + levels.map(_.size + 1).sum
    val encode = udf { r: Row =>
      val slots = scala.collection.mutable.ArrayBuffer[(Int, Double)]()
      numeric.indices.foreach(i => if (!r.isNullAt(i)) slots += i -> r.getDouble(i))
      var pos = numeric.length
      bins.zipWithIndex.foreach { case (s, i) =>
        if (s.length > 1 && !r.isNullAt(i)) {
          val j = java.util.Arrays.binarySearch(s, r.getDouble(i))
          slots += (pos + math.max(0, math.min(s.length - 2, if (j >= 0) j else -j - 2))) -> 1.0
        }
        pos += math.max(0, s.length - 1)
      }
      levels.zipWithIndex.foreach { case (l, i) =>
        val v = r.get(numeric.length + i)
        slots += (pos + (if (v == null) l.size else l.getOrElse(v.toString, l.size))) -> 1.0
        pos += l.size + 1
      }
      Vectors.sparse(width, slots.sortBy(_._1).toArray).compressed
    }
    val in = numeric.map(c => col(quote(c)).cast(DoubleType)) ++ nominal.map(n => col(quote(n._1)).cast(StringType))
    df.withColumn($(outputCol), encode(struct(in: _*)))
  }

  override def copy(extra: ParamMap): MeritAutoFeatureModel =
    copyValues(new MeritAutoFeatureModel(uid, numeric, splits, nominal), extra).setParent(parent)

  override def write: MLWriter = new DataWriter(this, ("numeric" -> numeric.toSeq) ~ ("splits" -> splits.map(_.toSeq).toSeq) ~
    ("nominal" -> nominal.toSeq.map { case (c, ls) => ("col" -> c) ~ ("levels" -> ls.toSeq) }))
}

object MeritAutoFeatureModel extends MLReadable[MeritAutoFeatureModel] {

  def fit(df: DataFrame, features: Array[String], vecCol: String, minStd: Double, maxNomPre: Double, minNomPre: Double,
          minNom: Int, binNum: Int): MeritAutoFeatureModel = {
    val rows = df.count().toDouble
    val (nums, texts) = features.partition(f => df.schema(f).dataType.isInstanceOf[NumericType])
    val stds = if (nums.isEmpty) Array.empty[Double]
      else df.agg(stddev(col(quote(nums.head))), nums.tail.map(c => stddev(col(quote(c)))): _*).head().toSeq
        .map(v => if (v == null) 0.0 else v.asInstanceOf[Double]).toArray
    val numeric = nums.zip(stds).filter(_._2 >= minStd).map(_._1)
    val splits = numeric.map { c =>
      if (binNum <= 1) Array.empty[Double]
      else {
        val q = df.select(col(quote(c)).cast(DoubleType).as("x")).stat
          .approxQuantile("x", (0 to binNum).map(_ / binNum.toDouble).toArray, 0.0).distinct.sorted
        if (q.length > 1) q else Array.empty[Double]
      }
    }
    val nominal = texts.flatMap { c =>
      val counts = df.groupBy(col(quote(c)).cast(StringType).as("v")).agg(count(lit(1)).as("n")).where(col("v").isNotNull)
        .collect().map(r => r.getString(0) -> r.getLong(1)).sortBy(x => (-x._2, x._1))
      val kept = counts.filter { case (_, n) => n >= minNom && n / rows >= minNomPre }.map(_._1)
      if (counts.isEmpty || counts.head._2 / rows > maxNomPre || kept.isEmpty) None else Some(c -> kept)
    }
    val model = new MeritAutoFeatureModel(Identifiable.randomUID("MeritAutoFeature"), numeric, splits, nominal)
    model.setInputCols(numeric ++ nominal.map(_._1)).setOutputCol(vecCol)
  }

  override def read: MLReader[MeritAutoFeatureModel] = new DataReader(classOf[MeritAutoFeatureModel], { (uid, data, _) =>
    implicit val formats: DefaultFormats.type = DefaultFormats
    new MeritAutoFeatureModel(uid, (data \ "numeric").extract[Seq[String]].toArray,
      (data \ "splits").extract[Seq[Seq[Double]]].map(_.toArray).toArray,
      (data \ "nominal").children.map(n => (n \ "col").extract[String] -> (n \ "levels").extract[Seq[String]].toArray).toArray)
  })
}

/**
  * Features from gradient-boosted trees: the one-hot of the leaf each tree puts the row in
  * (one slot per leaf of each tree, exactly one 1 per tree). The trees are a GBT classifier on a
  * label with two values, else a GBT regressor on the numeric label; text features enter as level
  * indices. `pipeline` = the feature indexers, the assembler and the tree model.
  */
class GBDTFeatureModel(override val uid: String, val pipeline: PipelineModel)
  extends Model[GBDTFeatureModel] with AutoFeatureParams with MLWritable {

  def getGbtGeneratedFeaturesCol: String = $(outputCol)

  private def leafCounts: Array[Int] = pipeline.stages.last match {
    case m: GBTClassificationModel => m.trees.map(t => (t.numNodes + 1) / 2)
    case m: GBTRegressionModel => m.trees.map(t => (t.numNodes + 1) / 2)
  }

  override def transform(dataset: Dataset[_]): DataFrame = {
    val df = aligned(dataset)
    val counts = leafCounts
    val offsets = counts.scanLeft(0)(_ + _)
    val oneHot = udf { leaves: Vector =>
      Vectors.sparse(offsets.last, leaves.toArray.indices.map(t => (offsets(t) + leaves(t).toInt) -> 1.0).toArray)
    }
    val scored = pipeline.transform(df)
    val leafCol = GBDTFeatureModel.tmp + "leaves"
    scored.withColumn($(outputCol), oneHot(col(leafCol)))
      .drop(scored.columns.filter(_.startsWith(GBDTFeatureModel.tmp)): _*)
  }

  override def copy(extra: ParamMap): GBDTFeatureModel =
    copyValues(new GBDTFeatureModel(uid, pipeline), extra).setParent(parent)

  override def write: MLWriter = new DataWriter(this, org.json4s.JObject(), path => pipeline.save(path + "/pipeline"))
}

object GBDTFeatureModel extends MLReadable[GBDTFeatureModel] {

  private[autofeature] val tmp = "__gbdtfeature_"

  def fit(df: DataFrame, features: Array[String], label: String, vecCol: String, seed: Long, maxIter: Int,
          stepSize: Double, maxDepth: Int, maxBin: Int): GBDTFeatureModel = {
    val texts = features.filterNot(f => df.schema(f).dataType.isInstanceOf[NumericType])
    val indexers = texts.map(c => new StringIndexer().setInputCol(c).setOutputCol(tmp + c).setHandleInvalid("keep"))
    val assembler = new VectorAssembler().setOutputCol(tmp + "features").setHandleInvalid("keep")
      .setInputCols(features.map(f => if (texts.contains(f)) tmp + f else f))
    val prepare = new Pipeline().setStages(indexers ++ Array[PipelineStage](assembler)).fit(df)
    val labels = df.select(col(quote(label)).cast(StringType)).where(col(quote(label)).isNotNull).distinct().count()
    val levels = texts.map(c => df.select(col(quote(c))).distinct().count()).foldLeft(2L)(math.max)
    val bins = math.max(maxBin, levels.toInt + 1)
    val train = prepare.transform(df).where(col(quote(label)).isNotNull)
    val indexed =
      if (labels == 2 || !df.schema(label).dataType.isInstanceOf[NumericType])
        new StringIndexer().setInputCol(label).setOutputCol(tmp + "label").fit(train).transform(train)
      else train.withColumn(tmp + "label", col(quote(label)).cast(DoubleType))
    val trees: Transformer =
      if (labels == 2) {
        new GBTClassifier().setFeaturesCol(tmp + "features").setLabelCol(tmp + "label").setMaxIter(maxIter)
          .setStepSize(stepSize).setMaxDepth(maxDepth).setMaxBins(bins).setSeed(seed)
          .setLeafCol(tmp + "leaves").setPredictionCol(tmp + "prediction").setProbabilityCol(tmp + "probability")
          .setRawPredictionCol(tmp + "raw").fit(indexed)
      } else {
        new GBTRegressor().setFeaturesCol(tmp + "features").setLabelCol(tmp + "label").setMaxIter(maxIter)
          .setStepSize(stepSize).setMaxDepth(maxDepth).setMaxBins(bins).setSeed(seed)
          .setLeafCol(tmp + "leaves").setPredictionCol(tmp + "prediction").fit(indexed)
      }
    val model = new GBDTFeatureModel(Identifiable.randomUID("GBDTFeature"),
      new PipelineModel(Identifiable.randomUID("GBDTFeaturePipeline"), prepare.stages :+ trees))
    model.setInputCols(features).setOutputCol(vecCol)
  }

  override def read: MLReader[GBDTFeatureModel] =
    new DataReader(classOf[GBDTFeatureModel], (uid, _, path) => new GBDTFeatureModel(uid, PipelineModel.load(path + "/pipeline")))
}
