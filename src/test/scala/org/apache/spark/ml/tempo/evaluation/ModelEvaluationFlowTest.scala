package org.apache.spark.ml.tempo.evaluation

import com.valdarex.tempo.TestSpark
import com.valdarex.tempo.mine.FlowTestSupport.{FlowRun, inputOperator, receiverUrl, runFlow}
import com.valdarex.tempo.mine.operator.datameta.Model
import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.tempo.algorithm.meta.bagging.BaggingModel
import org.apache.spark.sql.{DataFrame, Row}
import org.dom4j.{DocumentHelper, Element}
import org.junit.Assert._
import org.junit.Test

/**
  * The model evaluation operators in flows: data made here -> two trainers -> the evaluation
  * (in ports model1, exa1, model2, exa2) -> END.
  */
class ModelEvaluationFlowTest {

  private val spark = TestSpark.session

  import spark.implicits._

  private val cloud = "com.valdarex.tempo.mine.cloud."

  case class Trainer(id: String, entry: String, params: Map[String, String], lists: Map[String, Map[String, String]] = Map())

  /**
    * Runs `df` (one input node per trainer) through the trainers and their models and data sets
    * (model_i, exa_i, in trainer order) through the evaluation `entry`; with `dropLastData` the last
    * trainer's data set is not connected.
    */
  private def evaluate(entry: String, df: DataFrame, roles: Map[String, String], trainers: Seq[Trainer],
                       params: Map[String, String], outPorts: Seq[String], dropLastData: Boolean = false): FlowRun = {
    val root = DocumentHelper.createElement("process")
    trainers.indices.foreach(i => root.add(DocumentHelper.parseText(inputOperator(s"in$i", df, roles)).getRootElement.detach()))
    def operator(id: String, entryClass: String, ps: Map[String, String], lists: Map[String, Map[String, String]]): Unit = {
      val op = root.addElement("operator").addAttribute("eid", id).addAttribute("type", "datamine")
        .addAttribute("category", "datamine").addAttribute("nodeType", id).addAttribute("alias", id)
        .addAttribute("entry", entryClass)
      ps.foreach { case (k, v) => op.addElement("parameter").addAttribute("key", k).addAttribute("value", v) }
      lists.foreach { case (k, m) =>
        val l = op.addElement("list").addAttribute("key", k)
        m.foreach { case (mk, v) => l.addElement("parameter").addAttribute("key", mk).addAttribute("value", v) }
      }
    }
    def connect(from: String, fromPort: String, to: String, toPort: String): Element =
      root.addElement("connect").addAttribute("from_op", from).addAttribute("to_op", to)
        .addAttribute("from_port", fromPort).addAttribute("from_port_label", fromPort)
        .addAttribute("to_port", toPort).addAttribute("to_port_label", toPort)
    trainers.foreach(t => operator(t.id, t.entry, t.params, t.lists))
    operator("op", entry, params, Map())
    root.addElement("operator").addAttribute("eid", "END").addAttribute("type", "END").addAttribute("nodeType", "END")
    trainers.zipWithIndex.foreach { case (t, i) =>
      connect(s"in$i", "out", t.id, "exa")
      connect(t.id, "model", "op", s"model${i + 1}")
      if (!(dropLastData && i == trainers.length - 1)) connect(t.id, "exa", "op", s"exa${i + 1}")
    }
    outPorts.foreach(p => connect("op", p, "END", "inp"))
    runFlow(root.asXML())
  }

  private def evaluation(run: FlowRun): Seq[Row] = run.dataset("out").collect().toSeq

  private def producer(run: FlowRun, code: String): String = run.out(code).asInstanceOf[Model].getProducerNodeLabel

  /** `df` scored by the model trainer `node` made (the evaluation hands the best data set on in place of one of theirs). */
  private def scored(run: FlowRun, node: String, df: DataFrame): DataFrame =
    run.port(node, "model").asInstanceOf[Model].getData.asInstanceOf[PipelineModel].transform(df)

  // three blobs: 10 rows round (0, 0), 8 round (10, 0), 6 round (0, 10)
  private val offsets = Seq((-1.0, -1.0), (1.0, -1.0), (-1.0, 1.0), (1.0, 1.0), (0.0, 0.5), (0.5, 0.0), (-0.5, 0.0),
    (0.0, -0.5), (0.2, 0.3), (-0.3, -0.2))
  private val blobs = Seq((0.0, 0.0, 10), (10.0, 0.0, 8), (0.0, 10.0, 6)).flatMap { case (cx, cy, n) =>
    offsets.take(n).map { case (dx, dy) => (cx + dx, cy + dy) }
  }.toDF("x", "y")

  private def kmeans(id: String, k: Int) = Trainer(id, cloud + "clustering.kmeans.behavior.KMeansBehavivor",
    Map("numClusters" -> k.toString, "maxIterations" -> "20", "seed" -> "1", "initializationMethod" -> "k-means||"))

  @Test
  def clusteringEvaluationPrefersTheBlobs(): Unit = {
    val entry = cloud + "evaluation.clustering.behavior.ClusteringEvalBehavior"
    val roles = Map("x" -> "prediction", "y" -> "prediction")
    val run = evaluate(entry, blobs, roles, Seq(kmeans("k2", 2), kmeans("k3", 3)), Map(), Seq("model", "exa", "out"))
      .assertFinished()
    assertEquals("k3", producer(run, "model"))
    val rows = evaluation(run).map(r => r.getString(2) -> r).toMap
    // by hand: sums of squares of the rows about the blob means (k3) and the grand mean
    val points = blobs.as[(Double, Double)].collect()
    def ss(ps: Seq[(Double, Double)]) = {
      val (mx, my) = (ps.map(_._1).sum / ps.size, ps.map(_._2).sum / ps.size)
      ps.map { case (x, y) => (x - mx) * (x - mx) + (y - my) * (y - my) }.sum
    }
    val blobParts = Seq(points.take(10), points.slice(10, 18), points.drop(18))
    val k3 = rows("k3")
    assertEquals(blobParts.map(ss(_)).sum, k3.getDouble(4), 1e-9) // sse
    assertEquals(ss(points), k3.getDouble(6), 1e-9) // sst
    assertEquals(k3.getDouble(6) - k3.getDouble(4), k3.getDouble(5), 1e-9) // ssb
    assertTrue(k3.getDouble(7) > rows("k2").getDouble(7)) // silhouette
    assertTrue(k3.getDouble(8) < rows("k2").getDouble(8)) // Davies-Bouldin
    assertTrue(k3.getDouble(9) > 1) // Dunn: blobs further apart than wide

    // the error path: a model without its data set
    val missing = evaluate(entry, blobs, roles, Seq(kmeans("k2", 2), kmeans("k3", 3)), Map(), Seq("model", "exa", "out"),
      dropLastData = true)
    assertEquals("FAILED", missing.status)
  }

  @Test
  def timeSeriesEvaluationMeasuresTheFittedErrors(): Unit = {
    val entry = cloud + "evaluation.timeseries.behavior.TimeseriesEvaluationBehavior"
    val line = (0 until 12).map(t => 10.0 + 2 * t + (if (t % 2 == 0) 0.5 else -0.5)).toDF("y")
    val axis = Map("forecastLag" -> "2", "seqType" -> "3", "seqDate" -> "2020-01", "seqStep" -> "1")
    val run = evaluate(entry, line, Map("y" -> "prediction"), Seq(
      Trainer("grey", cloud + "timeseries.gray.behavior.MeritGrayBehavior", Map("forecastLag" -> "2")),
      Trainer("holt", cloud + "timeseries.ewma.behavior.MeritEwmaBehavior", axis + ("ewType" -> "double", "isAuto" -> "false"),
        Map("paramS" -> Map("alpha" -> "0.5", "beta" -> "0.5", "gamma" -> "0.5")))),
      Map(), Seq("model", "exa", "out")).assertFinished()
    // by hand, from the data set of the best model (handed on): its errors where both values are there
    val best = producer(run, "model")
    val errors = run.dataset().select("y", "y_prediction").na.drop().as[(Double, Double)].collect().map { case (y, p) => p - y }
    val rows = evaluation(run).map(r => r.getString(2) -> r).toMap
    assertEquals(errors.map(e => e * e).sum / errors.length, rows(best).getAs[Double]("mse"), 1e-9)
    assertEquals(errors.map(math.abs).sum / errors.length, rows(best).getAs[Double]("mae"), 1e-9)
    assertEquals(errors.map(math.abs).max, rows(best).getAs[Double]("maxAerror"), 1e-9)
    assertTrue(rows.values.forall(_.getAs[Double]("mse") >= rows(best).getAs[Double]("mse")))
  }

  @Test
  def regressionEvaluationComputesRSquared(): Unit = {
    val entry = cloud + "evaluation.regression.behavior.RegressionEvalBehavior"
    // y = 2x + 1 exactly: the linear model fits it, a shallow forest does not
    val data = (1 to 12).map(i => (i.toDouble, 2.0 * i + 1)).toDF("x", "y")
    val run = evaluate(entry, data, Map("x" -> "prediction", "y" -> "label"), Seq(
      Trainer("lr", cloud + "regression.linearregression.behavior.LinearRegressionBehavior", Map("standardization" -> "None",
        "normalMinValue" -> "0", "normalMaxValue" -> "1", "regParam" -> "0", "maxIter" -> "100", "tolerance" -> "1e-9",
        "solver" -> "L-BFGS", "penaltyType" -> "0", "isShowVarImportance" -> "false")),
      Trainer("rf", cloud + "regression.randomforest.behavior.RandomForestBehavior", Map("maxBins" -> "32", "numTrees" -> "2",
        "maxDepth" -> "1", "featureSubsetStrategy" -> "all", "impurity" -> "variance", "seed" -> "1",
        "isShowVarImportance" -> "false"))), Map(), Seq("model", "exa", "out")).assertFinished()
    assertEquals("lr", producer(run, "model"))
    val rows = evaluation(run).map(r => r.getString(2) -> r).toMap
    assertEquals(1.0, rows("lr").getAs[Double]("rSquare"), 1e-6)
    assertEquals(0.0, rows("lr").getAs[Double]("mse"), 1e-6)
    // by hand from the forest's predictions
    val fitted = scored(run, "rf", data).select("y", "prediction").as[(Double, Double)].collect()
    val mean = fitted.map(_._1).sum / fitted.length
    val r2 = 1 - fitted.map { case (y, p) => (y - p) * (y - p) }.sum / fitted.map { case (y, _) => (y - mean) * (y - mean) }.sum
    assertEquals(r2, rows("rf").getAs[Double]("rSquare"), 1e-9)
    assertEquals(1 - (1 - r2) * 11 / 10, rows("rf").getAs[Double]("adjust_RSquare"), 1e-9)
    assertEquals(fitted.map { case (y, p) => math.abs(y - p) }.max, rows("rf").getAs[Double]("maxMae"), 1e-9)
  }

  @Test
  def classificationEvaluationCountsTheConfusions(): Unit = {
    val entry = cloud + "evaluation.classification.behavior.MulticlassclassificationBehavior"
    // "in" exactly for 6 <= x <= 12: two splits find it, one split cannot
    val data = (1 to 18).map(i => (i.toDouble, if (i >= 6 && i <= 12) "in" else "out")).toDF("x", "label")
    def tree(id: String, depth: Int) = Trainer(id, cloud + "classification.id3.behavior.Id3Behavior",
      Map("maxBins" -> "32", "maxDepth" -> depth.toString, "minInstancesPerNode" -> "1", "useSeed" -> "true", "seed" -> "1",
        "isShowVarImportance" -> "false"))
    val run = evaluate(entry, data, Map("x" -> "prediction", "label" -> "label"), Seq(tree("deep", 3), tree("stump", 1)),
      Map("isRocPc" -> "true", "isGains" -> "true", "isKS" -> "true", "isLift" -> "true", "isGini" -> "true",
        "isOutputLabel" -> "true"), Seq("model", "lab", "out")).assertFinished()
    assertEquals("deep", producer(run, "model"))
    // rows per model: precision, recall, F1; columns label_in, label_out, total
    val rows = evaluation(run).groupBy(_.getString(2))
    assertEquals(Seq(1.0, 1.0), rows("deep").head.toSeq.slice(5, 7))
    assertEquals("1.0000", rows("deep").head.getString(7))
    // by hand from the stump's predictions: accuracy and the recall of "in"
    val stump = scored(run, "stump", data).select("label_numeric", "prediction").as[(Double, Double)].collect()
    val inIndex = 0.0 // labels sorted: in, out
    val accuracy = stump.count { case (l, p) => l == p }.toDouble / stump.length
    assertEquals(f"$accuracy%.4f", rows("stump").head.getString(7))
    val recallIn = stump.count { case (l, p) => l == inIndex && p == inIndex }.toDouble / stump.count(_._1 == inIndex)
    assertEquals(recallIn, rows("stump")(1).getDouble(5), 1e-9)
  }

  @Test
  def regressionEvaluationMeasuresABaggingModelWhole(): Unit = {
    val data = (1 to 15).map(i => (i.toDouble, 2.0 * i + 1 + (if (i % 3 == 0) 0.3 else -0.15))).toDF("x", "y")
    def op(id: String, nodeType: String, category: String, entry: String, ps: Map[String, String], inner: String = "") =
      s"""<operator eid="$id" type="datamine" category="$category" nodeType="$nodeType" alias="$id" entry="$cloud$entry">""" +
        ps.map { case (k, v) => s"""<parameter key="$k" value="$v"/>""" }.mkString + inner + "</operator>"
    def connect(from: String, fromPort: String, to: String, toPort: String) =
      s"""<connect from_op="$from" from_port="$fromPort" to_op="$to" to_port="$toPort"/>"""
    // bagging (3 rounds) of a linear regression, its model and data set -> the evaluation
    val sub = """<process pId="sub" exeId="sub-exe" appName="sub" analyseId="sub">""" +
      Seq("log", "status", "insight").map(c => s"""<parameter key="${c}_service_url" value="$receiverUrl/$c"/>""").mkString +
      """<operator eid="START" type="START"/>""" + op("lr", "lr", "datamine", "regression.linearregression.behavior.LinearRegressionBehavior",
        Map("standardization" -> "None", "normalMinValue" -> "0", "normalMaxValue" -> "1", "regParam" -> "0", "maxIter" -> "100",
          "tolerance" -> "1e-9", "solver" -> "normal", "penaltyType" -> "0", "isShowVarImportance" -> "false")) +
      """<operator eid="END" type="END"/>""" + connect("START", "exa", "lr", "exa") + connect("lr", "model", "END", "model") +
      connect("lr", "exa", "END", "exa") + "</process>"
    val run = runFlow("<process>" + inputOperator("in0", data, Map("x" -> "prediction", "y" -> "label")) +
      op("bag", "regressionBagging", "branch", "regression.regressionBagging.behavior.RegressionBaggingBehavior",
        Map("iter" -> "3", "sampleRatio" -> "100", "seed" -> "7"), sub) +
      op("op", "op", "datamine", "evaluation.regression.behavior.RegressionEvalBehavior", Map()) +
      """<operator eid="END" type="END" nodeType="END"/>""" + connect("in0", "out", "bag", "exa") + connect("bag", "model", "op", "model1") +
      connect("bag", "exa", "op", "exa1") + connect("op", "out", "END", "inp") + "</process>").assertFinished()
    val bagging = run.port("bag", "model").asInstanceOf[Model].getData.asInstanceOf[PipelineModel]
    assertTrue(bagging.stages(0).isInstanceOf[BaggingModel])
    // the mean squared error of the members' mean
    val fitted = bagging.transform(data).select("y", "prediction").as[(Double, Double)].collect()
    assertEquals(fitted.map { case (y, p) => (y - p) * (y - p) }.sum / fitted.length, evaluation(run).head.getAs[Double]("mse"), 1e-9)
  }
}
