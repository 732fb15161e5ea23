package org.apache.spark.ml.tempo

import java.nio.file.Files

import com.valdarex.tempo.TestSpark
import com.valdarex.tempo.mine.operator.datameta.{Attribute, Meta}
import com.valdarex.tempo.mine.operator.vectorutils.VectorSupport
import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.classification.{LogisticRegression, RandomForestClassifier}
import org.apache.spark.ml.clustering.KMeans
import org.apache.spark.ml.feature.{MinMaxScalerModel, StandardScalerModel}
import org.apache.spark.ml.linalg.Vectors
import org.apache.spark.ml.regression.LinearRegression
import org.apache.spark.ml.tempo.algorithm.dataprocess.classification.ClassificationPreprocessModel
import org.apache.spark.ml.tempo.algorithm.dataprocess.clustering.ClusterPreprocessModel
import org.apache.spark.ml.tempo.algorithm.dataprocess.regression.RegressionPreprocessModel
import org.apache.spark.ml.tempo.model.apply.ModelPredictor
import org.apache.spark.ml.tempo.support.OperatorSupport
import org.junit.Assert._
import org.junit.Test

class OperatorSupportTest {
  private val spark = TestSpark.session
  import spark.implicits._

  // label "yes" exactly when x > 5; colour says nothing, noise says nothing
  private val data = (1 to 20).map(i => (i.toDouble, if (i % 2 == 0) "red" else "blue", (i * 7 % 5).toDouble,
    if (i > 10) "yes" else "no")).toDF("x", "colour", "noise", "label")

  @Test
  def classificationPipelineScoresSavesLoadsAndAppliesWithOriginalLabels(): Unit = {
    val (model, scored) = OperatorSupport.classification(Array("x", "colour"), "label", data, "None", 0, 1) { c =>
      new LogisticRegression().setFeaturesCol(c.features).setLabelCol(c.label).setPredictionCol(c.prediction)
        .setProbabilityCol(c.probability).setRawPredictionCol(c.rawPrediction)
    }
    val pre = model.stages(0).asInstanceOf[ClassificationPreprocessModel]
    assertTrue(pre.uid.contains("ClassificationPreprocess"))
    assertEquals(Map(0.0 -> "no", 1.0 -> "yes"), pre.labelMap.toMap)
    assertArrayEquals(Array[AnyRef]("x", "colour_blue", "colour_red"), pre.slotNames.toArray[AnyRef])
    val pred = model.stages.last.asInstanceOf[ModelPredictor].getPredictCol
    // training output: numeric class index, comparable with the numeric label
    val hits = scored.where(scored(pred) === scored(pre.getLabelNumeric)).count()
    assertEquals(20L, hits)

    val path = Files.createTempDirectory("pipeline").resolve("m").toString
    model.save(path)
    val loaded = PipelineModel.load(path)
    def scores(m: PipelineModel) = m.transform(data).select(pred, "probability").collect().map(_.toSeq).toSeq
    assertEquals(scores(model), scores(loaded))

    // applied to new data whose columns have other names and no label: original labels come back
    val fresh = Seq((2.0, "red"), (19.0, "blue")).toDF("a", "b")
    loaded.stages(0).asInstanceOf[ClassificationPreprocessModel].setApplyInputCols(Array("a", "b")).setIsAssess(false)
    loaded.stages.last.asInstanceOf[ModelPredictor].setisApplymodel(true).setOriginalCols(fresh.columns)
    val applied = loaded.transform(fresh)
    assertEquals(Seq("a", "b", pred, "probability"), applied.columns.toSeq)
    assertEquals(Seq("no", "yes"), applied.collect().map(_.getString(2)).toSeq)
    assertTrue(applied.collect().forall(_.getDouble(3) > 0.5))
  }

  @Test
  def scalerStageOnlyWhenAsked(): Unit = {
    def regression(std: String) = OperatorSupport.regression(Array("x", "noise"), "x", data, std, 0, 1) { c =>
      new LinearRegression().setFeaturesCol(c.features).setLabelCol(c.label).setPredictionCol(c.prediction)
    }._1.stages
    val plain = regression("None")
    assertEquals(3, plain.length)
    assertTrue(plain(0).isInstanceOf[RegressionPreprocessModel])
    val std = regression("StandardScaler")
    assertEquals(4, std.length)
    assertTrue(std(1).isInstanceOf[StandardScalerModel])

    val (km, scored) = OperatorSupport.clustering(Array("x"), data, "Normalizer", 0, 10) { c =>
      new KMeans().setK(2).setSeed(1L).setFeaturesCol(c.features).setPredictionCol(c.prediction)
    }
    assertTrue(km.stages(0).isInstanceOf[ClusterPreprocessModel])
    val mm = km.stages(1).asInstanceOf[MinMaxScalerModel]
    val scaled = scored.select(mm.getOutputCol).collect().map(_.getAs[org.apache.spark.ml.linalg.Vector](0)(0))
    assertEquals(0.0, scaled.min, 1e-9)
    assertEquals(10.0, scaled.max, 1e-9)
  }

  @Test
  def vectorSupportSplitsAVectorIntoColumnsByPosition(): Unit = {
    // the names' map order (a, b, c) is not their order in the vector (c, b, a)
    val inVector = new Meta
    Seq("c", "b", "a").zipWithIndex.foreach { case (n, i) =>
      inVector.addAttribute(new Attribute(n, n, Attribute.TYPE_DOUBLE, Attribute.ROLE_REGULAR, i))
    }
    val meta = new Meta
    meta.addAttribute(new Attribute("id", "id", Attribute.TYPE_DOUBLE, Attribute.ROLE_REGULAR, 0))
    meta.addAttribute(new Attribute("v", "v", Attribute.TYPE_TEMPO_VECTOR, Attribute.ROLE_REGULAR, 1, inVector))
    val df = Seq((1.0, Vectors.dense(3.0, 2.0, 1.0))).toDF("id", "v")
    val split = new VectorSupport(meta).getDf(df)
    assertEquals(Seq(3.0, 2.0, 1.0), split.select("c", "b", "a").head().toSeq)
  }

  @Test
  def varImportanceFavoursTheInformativeFeature(): Unit = {
    val lr = OperatorSupport.classification(Array("x", "colour", "noise"), "label", data, "StandardScaler", 0, 1) { c =>
      new LogisticRegression().setFeaturesCol(c.features).setLabelCol(c.label).setPredictionCol(c.prediction)
        .setProbabilityCol(c.probability).setRawPredictionCol(c.rawPrediction)
    }._1
    val rf = OperatorSupport.classification(Array("x", "colour", "noise"), "label", data, "None", 0, 1) { c =>
      new RandomForestClassifier().setSeed(3L).setNumTrees(5).setFeaturesCol(c.features).setLabelCol(c.label)
        .setPredictionCol(c.prediction).setProbabilityCol(c.probability).setRawPredictionCol(c.rawPrediction)
    }._1
    for (m <- Seq(lr, rf)) {
      val vi = OperatorSupport.varImportance(m, data)
      assertEquals(Seq("x", "colour", "noise"), vi.keys.toSeq)
      assertEquals(1.0, vi.values.sum, 1e-9)
      assertTrue(vi.toString, vi("x") > vi("colour") && vi("x") > vi("noise"))
    }
  }
}
