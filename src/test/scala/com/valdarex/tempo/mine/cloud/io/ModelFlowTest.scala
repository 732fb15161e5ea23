package com.valdarex.tempo.mine.cloud.io

import java.net.{InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import com.valdarex.tempo.TestSpark
import com.valdarex.tempo.mine.FlowTestSupport.{FlowRun, inputOperator, runFlow}
import com.valdarex.tempo.mine.cloud.io.IoFlows.mineError
import com.valdarex.tempo.mine.operator.datameta.{MineDataSet, Model}
import com.valdarex.tempo.utils.MD5
import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.linalg.Vector
import org.apache.spark.sql.DataFrame
import org.dom4j.{DocumentHelper, Element}
import org.junit.Assert._
import org.junit.Test

import scala.collection.mutable.ArrayBuffer

/**
 * Models saved by one flow (operator -> write model) are read by another (read model -> apply model, with new
 * data on the "unl" port): a model of each kind is applied as ApplyModel's stage contract says.
 */
class ModelFlowTest {

  private val spark = TestSpark.session

  import spark.implicits._

  private val root = Files.createTempDirectory("model-flow").toFile.getPath

  /** The platform's model service (/mineExecute/saveModel): the forms WriteModel posts. */
  private val saved = ArrayBuffer[Map[String, String]]()
  private val modelService: String = {
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/mineExecute/saveModel", (ex: HttpExchange) => {
      val body = new String(ex.getRequestBody.readAllBytes(), StandardCharsets.UTF_8)
      saved.synchronized(saved += body.split("&").map(_.split("=", 2)).map(kv =>
        URLDecoder.decode(kv(0), "UTF-8") -> URLDecoder.decode(kv(1), "UTF-8")).toMap)
      val ok = "true".getBytes(StandardCharsets.UTF_8)
      ex.sendResponseHeaders(200, ok.length)
      ex.getResponseBody.write(ok)
      ex.close()
    })
    server.start()
    s"http://127.0.0.1:${server.getAddress.getPort}/mineExecute/saveModel"
  }

  private val cloud = "com.valdarex.tempo.mine.cloud."

  /** A model kind: its operator, training data (with column roles), and the new data it is applied to. */
  private case class Kind(id: String, nodeType: String, entry: String, params: Map[String, String], train: DataFrame,
                          roles: Map[String, String], apply: DataFrame, maps: Map[String, Map[String, String]] = Map())

  // label "yes" exactly when x > 12
  private val binary = (1 to 20).map(i => (i.toDouble, (i * 7 % 5).toDouble, if (i > 12) "yes" else "no")).toDF("x", "z", "label")
  private val features = Map("x" -> "prediction", "z" -> "prediction")

  private val blobs = Seq((0.0, 0.0), (10.0, 0.0), (0.0, 10.0)).flatMap { case (cx, cy) =>
    Seq((-1.0, -1.0), (1.0, -1.0), (-1.0, 1.0), (1.0, 1.0), (0.0, 0.5)).map { case (dx, dy) => (cx + dx, cy + dy) }
  }.toDF("x", "y")

  private val noise = new scala.util.Random(5)
  private val series = Iterator.iterate(Array(0.0, 0.0)) { v =>
    Array(0.5 * v(0) + 0.2 * v(1) + 1 + noise.nextGaussian(), -0.3 * v(0) + 0.4 * v(1) + 0.5 * noise.nextGaussian())
  }.drop(10).take(80).map(v => (v(0), v(1))).toSeq.toDF("a", "b")

  private val kinds = Seq(
    Kind("rf", "randomforest", cloud + "classification.randomforest.behavior.RandomForestBehavior",
      Map("numTrees" -> "5", "maxDepth" -> "3", "featureSubsetStrategy" -> "all", "impurity" -> "gini", "seed" -> "1",
        "isShowVarImportance" -> "false"),
      binary, features + ("label" -> "label"), Seq((3.0, 1.0), (18.0, 2.0)).toDF("x", "z")),
    Kind("lr", "linearregression", cloud + "regression.linearregression.behavior.LinearRegressionBehavior",
      Map("standardization" -> "None", "normalMinValue" -> "0", "normalMaxValue" -> "1", "regParam" -> "0", "maxIter" -> "100",
        "tolerance" -> "1e-9", "solver" -> "L-BFGS", "penaltyType" -> "0", "isShowVarImportance" -> "false"),
      (1 to 12).map(i => (i.toDouble, (i * 7 % 5).toDouble, 2.0 * i + 1)).toDF("x", "z", "y"), features + ("y" -> "label"),
      Seq((20.0, 1.0), (-5.0, 3.0)).toDF("x", "z")),
    Kind("km", "kmeans", cloud + "clustering.kmeans.behavior.KMeansBehavivor",
      Map("numClusters" -> "3", "maxIterations" -> "20", "convergenceTol" -> "0.0001", "initializationMethod" -> "k-means||",
        "seed" -> "1", "standard_scaler" -> "StandardScaler", "isShowVarImportance" -> "false"),
      blobs, Map("x" -> "prediction", "y" -> "prediction"), Seq((0.2, 0.1), (9.8, 0.3), (-0.1, 0.2)).toDF("x", "y")),
    Kind("pca", "pca", cloud + "dp.pca.behavior.PcaBehavior", Map("isPercentage" -> "true", "percentage" -> "0.94", "k" -> "1"),
      Seq((4.0, 1.0), (-4.0, 1.0), (4.0, -1.0), (-4.0, -1.0)).toDF("a", "b"), Map(), Seq((2.0, 0.0), (-3.0, 0.0)).toDF("a", "b"),
      Map("cols" -> Map("0" -> "a", "1" -> "b"))),
    Kind("svd", "svd", cloud + "dp.svd.behavior.SVDBehavior", Map("k" -> "1", "svdMethod" -> "svd"),
      Seq((3.0, 0.0), (0.0, 4.0)).toDF("a", "b"), Map(), Seq((0.0, 2.0), (5.0, 0.0)).toDF("a", "b"),
      Map("cols" -> Map("0" -> "a", "1" -> "b"))),
    // the C50 tree's own preprocessing (uid C50ClassificationPreprocess): the colour decides the label
    Kind("c50", "c50tree", cloud + "classification.c50tree.behavior.C50DecisionTreeBehavior",
      Map("pruningDegree" -> "0.25", "minInstancesPerNode" -> "2", "isShowVarImportance" -> "false", "isOutPutProb" -> "false"),
      (0 until 12).map(i => ((i / 3).toDouble, Seq("red", "green", "blue")(i % 3), Seq("a", "b", "c")(i % 3))).toDF("x", "colour", "label"),
      Map("x" -> "prediction", "colour" -> "prediction", "label" -> "label"), Seq((0.0, "blue"), (3.0, "red")).toDF("x", "colour")),
    Kind("var", "vectorautoreg", cloud + "timeseries.vectorautoreg.behavior.VectorAutoRegBehavior",
      Map("endoVars" -> "a|b", "predictStep" -> "2", "maxLag" -> "2", "seqType" -> "5", "seqDate" -> "2021-03-01", "seqStep" -> "1"),
      series, Map(), series.limit(30))
  )

  private def operator(flow: Element, id: String, nodeType: String, entry: String, params: Map[String, String],
                       maps: Map[String, Map[String, String]] = Map()): Unit = {
    val op = flow.addElement("operator").addAttribute("eid", id).addAttribute("type", "datamine")
      .addAttribute("category", "io").addAttribute("nodeType", nodeType).addAttribute("alias", id).addAttribute("entry", entry)
    params.foreach { case (k, v) => op.addElement("parameter").addAttribute("key", k).addAttribute("value", v) }
    maps.foreach { case (k, m) =>
      val list = op.addElement("list").addAttribute("key", k)
      m.foreach { case (i, v) => list.addElement("parameter").addAttribute("key", i).addAttribute("value", v) }
    }
  }

  private def connect(flow: Element, from: String, fromPort: String, to: String, toPort: String): Unit =
    flow.addElement("connect").addAttribute("from_op", from).addAttribute("to_op", to).addAttribute("from_port", fromPort)
      .addAttribute("from_port_label", fromPort).addAttribute("to_port", toPort).addAttribute("to_port_label", toPort)

  private def flow(): Element = {
    val flow = DocumentHelper.createElement("process")
    flow.addElement("operator").addAttribute("eid", "END").addAttribute("type", "END").addAttribute("category", "END")
      .addAttribute("nodeType", "END").addAttribute("alias", "END")
    flow
  }

  private def input(flow: Element, id: String, df: DataFrame, roles: Map[String, String]): Unit =
    flow.add(DocumentHelper.parseText(inputOperator(id, df, roles)).getRootElement.detach())

  private def modelPath(kind: String): String = root + "/" + MD5.get("model " + kind) + "/" + kind

  /** One flow: each kind's operator -> write model (named "model <id>", id <id>). */
  private def saveModels(ks: Seq[Kind]): FlowRun = {
    val f = flow().addAttribute("flowIsView", "false")
    ks.foreach { k =>
      input(f, "in_" + k.id, k.train, k.roles)
      operator(f, "m_" + k.id, k.nodeType, k.entry, k.params, k.maps)
      operator(f, "w_" + k.id, "writemodel", "com.valdarex.tempo.mine.cloud.io.writemodel.behavior.WriteModelBehavior",
        Map("modelId" -> k.id, "name" -> ("model " + k.id), "description" -> ("a " + k.nodeType), "metadataObjsStr" -> "[]"))
      connect(f, "in_" + k.id, "out", "m_" + k.id, "exa")
      connect(f, "m_" + k.id, "model", "w_" + k.id, "model")
      connect(f, "w_" + k.id, "model", "END", "inp")
    }
    Seq("model_save_rootpath" -> root, "model_service_url" -> modelService).foreach { case (k, v) =>
      f.addElement("parameter").addAttribute("key", k).addAttribute("value", v)
    }
    runFlow(f.asXML())
  }

  /** One flow: each kind's saved model (read model) applied (apply model) to its new data. */
  private def applyModels(ks: Seq[(String, DataFrame, Map[String, String])]): FlowRun = {
    val f = flow().addAttribute("flowIsView", "false")
    ks.foreach { case (id, df, roles) =>
      operator(f, "r_" + id, "readmodel", "com.valdarex.tempo.mine.cloud.io.readmodel.behavior.ReadModelBehavior",
        Map("modelSaveRootPath" -> modelPath(id)))
      input(f, "new_" + id, df, roles)
      operator(f, "a_" + id, "applymodel", "com.valdarex.tempo.mine.cloud.io.applymodel.behavior.ApplyModelBehavior", Map())
      connect(f, "r_" + id, "model", "a_" + id, "model")
      connect(f, "new_" + id, "out", "a_" + id, "unl")
      connect(f, "a_" + id, "exa", "END", "inp")
    }
    runFlow(f.asXML())
  }

  @Test
  def savedModelsOfEachKindAreAppliedToNewData(): Unit = {
    val training = saveModels(kinds).assertFinished()
    // the platform was told where each model lies
    assertEquals(kinds.map(_.id).toSet, saved.map(_("modelId")).toSet)
    val rfSaved = saved.find(_("modelId") == "rf").get
    assertEquals(MD5.get("model rf"), rfSaved("path"))
    assertTrue(rfSaved("modelInfo"), rfSaved("modelInfo").contains("\"modelSaveRootPath\":\"" + modelPath("rf") + "\""))

    val applied = applyModels(kinds.map(k => (k.id, k.apply, k.roles.filter(_._2 != "label")))).assertFinished()
    def out(id: String): MineDataSet = applied.port("a_" + id, "exa").asInstanceOf[MineDataSet]
    def column[T](id: String, c: String): Seq[T] = out(id).getData.select(c).collect().map(_.getAs[T](0)).toSeq

    // read back with what the producer recorded
    val rf = applied.port("r_rf", "model").asInstanceOf[Model]
    assertEquals("randomforest", rf.getProducerNodeTypeId)
    assertEquals("m_rf", rf.getProducerNodeId)

    assertEquals(Seq("x", "z", "prediction"), out("rf").getData.columns.take(3).toSeq)
    assertEquals(Seq("no", "yes"), column[String]("rf", "prediction"))
    Seq(41.0, -9.0).zip(column[Double]("lr", "prediction")).foreach { case (want, got) => assertEquals(want, got, 1e-4) }
    val clusters = column[Any]("km", "prediction")
    assertEquals(clusters(0), clusters(2))
    assertNotEquals(clusters(0), clusters(1))
    assertEquals(Seq(2.0, 3.0), column[Vector]("pca", "Pca_Vector").map(v => math.abs(v(0))))
    // the components enter the data's metadata as a vector column
    assertEquals("TEMPO_VECTOR", out("pca").getMeta.getAttribute("Pca_Vector").getType)
    // the largest singular vector is b's axis
    assertEquals(Seq(2.0, 0.0), column[Vector]("svd", "SVD_Vector").map(v => math.abs(v(0))))
    assertEquals("TEMPO_VECTOR", out("svd").getMeta.getAttribute("SVD_Vector").getType)
    // the new data's meta lists colour before x, the model takes x first
    assertEquals(Seq("c", "a"), column[String]("c50", "prediction"))
    // the time series model forecasts the new series as the trained one does
    val trained = training.port("m_var", "model").asInstanceOf[Model].getData.asInstanceOf[PipelineModel]
    assertEquals(trained.stages(0).transform(series.limit(30)).collect().toSeq, out("var").getData.collect().toSeq)

    // new data that already has a prediction column
    val clash = applyModels(Seq(("rf", Seq((3.0, 1.0, "x")).toDF("x", "z", "Prediction"), features)))
    assertEquals("FAILED", clash.status)
    assertEquals("ALG-C008", mineError(clash).getCode)
  }
}
