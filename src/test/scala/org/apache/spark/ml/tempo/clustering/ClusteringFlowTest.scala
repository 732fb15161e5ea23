package org.apache.spark.ml.tempo.clustering

import java.nio.file.Files

import com.valdarex.tempo.TestSpark
import com.valdarex.tempo.com.valdarex.tempo.mine.cloud.clustering.vcluster.VisualClusteringInsightData
import com.valdarex.tempo.mine.FlowTestSupport.{FlowRun, runOperator}
import com.valdarex.tempo.mine.cloud.clustering.autoclustering.AutoClusteringInsightData
import com.valdarex.tempo.mine.cloud.clustering.insight.ClusteringInsightData
import com.valdarex.tempo.mine.cloud.clustering.utils.model.ClusterModelData
import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.clustering.KMeansModel
import org.apache.spark.ml.tempo.algorithm.dataprocess.clustering.ClusterPreprocessModel
import org.apache.spark.ml.tempo.model.apply.ModelPredictor
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.lit
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._
import scala.reflect.ClassTag

/** The clustering operators run in flows: data made here -> operator -> END (ports exa, model). */
class ClusteringFlowTest {

  private val spark = TestSpark.session

  import spark.implicits._

  private val pkg = "com.valdarex.tempo.mine.cloud.clustering."

  // three blobs: 10 rows round (0, 0) "a", 8 round (10, 0) "b", 6 round (0, 10) "c"
  private val offsets = Seq((-1.0, -1.0), (1.0, -1.0), (-1.0, 1.0), (1.0, 1.0), (0.0, 0.5), (0.5, 0.0), (-0.5, 0.0),
    (0.0, -0.5), (0.2, 0.3), (-0.3, -0.2))
  private val blobs = Seq(("a", 0.0, 0.0, 10), ("b", 10.0, 0.0, 8), ("c", 0.0, 10.0, 6)).flatMap { case (l, cx, cy, n) =>
    offsets.take(n).map { case (dx, dy) => (l, cx + dx, cy + dy) }
  }.toDF("blob", "x", "y")
  private val roles = Map("x" -> "prediction", "y" -> "prediction")

  private def cluster(op: String, params: (String, String)*): FlowRun = clusterData(blobs, op, params: _*)

  private def clusterData(df: DataFrame, op: String, params: (String, String)*): FlowRun =
    runOperator(pkg + op, params.toMap, inputs = Seq(df), roles = df.columns.filter(_ != "blob").map(_ -> "prediction").toMap,
      outPorts = Seq("exa", "model")).assertFinished()

  private def insight[T: ClassTag](run: FlowRun): T = run.insights.map(_._2).collectFirst { case i: T => i }.get

  /** Each blob of `df` is one cluster, of its size. */
  private def assertBlobsFound(run: FlowRun, df: DataFrame = blobs): Unit = {
    val pairs = run.dataset().select("blob", "prediction").distinct().collect().map(r => (r.getString(0), r.get(1).toString))
    assertEquals(pairs.mkString(","), Seq("a", "b", "c"), pairs.map(_._1).sorted.toSeq)
    assertEquals(3, pairs.map(_._2).distinct.length)
    val sizes = run.model().getModelData.asInstanceOf[ClusterModelData].getClass2Num.asScala.values.map(_.toInt).toSeq.sorted
    assertEquals(df.groupBy("blob").count().collect().map(_.getLong(1).toInt).sorted.toSeq, sizes)
  }

  @Test
  def kmeansFindsTheBlobsAndDescribesThem(): Unit = {
    val run = cluster("kmeans.behavior.KMeansBehavivor", "numClusters" -> "3", "maxIterations" -> "20",
      "convergenceTol" -> "0.0001", "initializationMethod" -> "k-means||", "seed" -> "1",
      "standard_scaler" -> "StandardScaler", "isShowVarImportance" -> "true")
    assertBlobsFound(run)
    val model = run.model().getData.asInstanceOf[PipelineModel]
    assertTrue(model.stages(0).isInstanceOf[ClusterPreprocessModel])
    assertTrue(model.stages(model.stages.length - 2).isInstanceOf[KMeansModel])
    assertTrue(model.stages.last.isInstanceOf[ModelPredictor])

    val info = insight[ClusteringInsightData](run)
    val byCluster = info.getClassNum.asScala.map(m => m.get("num").toString.toInt -> m.get("cluster")).toMap
    // the centre of blob b (8 rows) is the mean of its rows, in the units of the data
    val centerB = info.getCenterTable.asScala.find(_.get("cluster") == byCluster(8)).get
    assertEquals(10.0 + offsets.take(8).map(_._1).sum / 8, centerB.get("x").toString.toDouble, 1e-9)
    assertEquals(offsets.take(8).map(_._2).sum / 8, centerB.get("y").toString.toDouble, 1e-9)
    assertEquals("scatter", info.getClusterPicType)
    assertEquals(24, info.getClusterPicDataList.size)
    assertEquals(Set("x", "y"), info.getVar2Importance.keySet.asScala.toSet)

    assertReloads(run)
  }

  /** Saved and loaded (as WriteModel and ReadModel do), the model scores the data the same. */
  private def assertReloads(run: FlowRun): Unit = {
    val model = run.model().getData.asInstanceOf[PipelineModel]
    val path = Files.createTempDirectory("clusterer").resolve("m").toString
    model.save(path)
    def scores(m: PipelineModel) = m.transform(blobs).select("prediction").collect().toSeq
    assertEquals(scores(model), scores(PipelineModel.load(path)))
  }

  @Test
  def mixtureSpectralHierarchyAndMapFindTheBlobs(): Unit = {
    val em = cluster("em.behavior.EmBehavior", "numClusters" -> "3", "maxIterations" -> "50", "convergenceTol" -> "0.001",
      "seed" -> "1", "standardization" -> "None", "normalMinValue" -> "0", "normalMaxValue" -> "1")
    assertBlobsFound(em)
    assertTrue(em.dataset().columns.contains("probability"))
    assertBlobsFound(cluster("pic.behavior.PicBehavior", "numClusters" -> "3", "maxIterations" -> "30"))
    assertBlobsFound(cluster("hierarchy.behavior.HierarchyBehavior", "numClusters" -> "3",
      "standard_scaler" -> "Normalizer", "normalMinValue" -> "0", "normalMaxValue" -> "1"))
    val som = cluster("kohonen.behavior.KohonenNetBehavior", "numClusters" -> "3", "maxIterations" -> "10", "seed" -> "1",
      "updateNeighborhood" -> "true", "standardization" -> "None", "normalMinValue" -> "0", "normalMaxValue" -> "1")
    assertBlobsFound(som)
    Seq(em, som).foreach(assertReloads)
  }

  @Test
  def twoStepAndVisualClusteringChooseTheNumberOfClusters(): Unit = {
    // BIC needs more rows to see three clusters: each row five times
    val fiveTimes = blobs.crossJoin((1 to 5).toDF("copy")).drop("copy")
    assertBlobsFound(clusterData(fiveTimes, "twostep.TwoStepBehavior", "isAuto" -> "true", "distanceMode" -> "LogLikelihood"),
      fiveTimes)
    // a feature with no spread over the data (constant) leaves the log-likelihood distances finite
    val flat = fiveTimes.withColumn("k", lit(1.0))
    assertBlobsFound(clusterData(flat, "twostep.TwoStepBehavior", "isAuto" -> "true", "distanceMode" -> "LogLikelihood"), flat)
    val euclidean = cluster("twostep.TwoStepBehavior", "isAuto" -> "false", "numClusters" -> "3", "distanceMode" -> "Euclidean")
    assertBlobsFound(euclidean)
    val visual = cluster("vcluster.behavior.VclusterBehavior", "isAutoClustring" -> "true", "sigma" -> "0.2",
      "sigmaIterLength" -> "0.2")
    assertBlobsFound(visual)
    val info = insight[VisualClusteringInsightData](visual)
    assertEquals(3, info.getCenters.get("node").size)
    Seq(euclidean, visual).foreach(assertReloads)
  }

  @Test
  def autoClusteringKeepsTheSettingWithTheBestSilhouette(): Unit = {
    // k-means with 2, 3 and 4 clusters, fuzzy c-means with its defaults (3 clusters)
    val run = runOperator(pkg + "autoclustering.behavior.AutoClusteringBehavior", Map("algIdList" -> "1|2",
      "algNameList" -> "kmeans|fuzzycmeans", "paramMethodList" -> "list|default", "isGetImportance" -> "false"),
      maps = Map("autoParamSet" -> Map("0" -> "[\"numClusters\"]|[\"2,3,4\"]")), inputs = Seq(blobs), roles = roles,
      outPorts = Seq("exa", "model")).assertFinished()
    assertBlobsFound(run)
    val info = insight[AutoClusteringInsightData](run)
    assertEquals("kmeans", info.getBestModelName)
    assertEquals("3", info.getParams.get("numClusters"))
    assertEquals("AutoClustering_1", run.model().getProducerNodeId)
  }
}
