package org.apache.spark.ml.tempo.meta

import com.fasterxml.jackson.databind.ObjectMapper
import com.valdarex.tempo.TestSpark
import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.FlowTestSupport
import com.valdarex.tempo.mine.FlowTestSupport.{FlowRun, OP, operatorFlowXml, runFlow}
import com.valdarex.tempo.mine.cloud.classification.clacrossvalidation.ClacrossvalidationInsightData
import com.valdarex.tempo.mine.cloud.control.loop.loopsampledata.LoopsampledataInsight
import com.valdarex.tempo.mine.cloud.evaluation.autoclassification.AutoclassificationInsightData
import com.valdarex.tempo.mine.cloud.evaluation.autoreg.AutoRegInsightData
import com.valdarex.tempo.mine.cloud.regression.regcrossvalidation.RegcrossvalidationInsightData
import com.valdarex.tempo.plugin.PluginInit
import com.valdarex.tempo.web.WebHarness
import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.classification.DecisionTreeClassificationModel
import org.apache.spark.ml.linalg.Vector
import org.apache.spark.ml.tempo.algorithm.meta.Ensemble
import org.apache.spark.ml.tempo.algorithm.meta.bagging.BaggingModel
import org.apache.spark.ml.tempo.algorithm.meta.voting.VotingModel
import org.apache.spark.ml.tempo.algorithm.parameteroptimization.{ParameterBayes, ParameterOptimizationOperator, ParameterRand}
import org.apache.spark.ml.tempo.control.loop.LoopModel
import org.apache.spark.ml.tempo.model.evaluation.EvaluationSupport
import org.apache.spark.ml.tempo.support.OperatorSupport
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.col
import org.dom4j.{DocumentHelper, Element}
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

/**
  * The ensemble, cross-validation, loop, automatic and parameter-search operators in flows: data made
  * here -> the control node, whose sub-process (START -> operators -> END on the node's ports) it runs
  * -> END.
  */
class MetaFlowTest {

  private val spark = TestSpark.session

  import spark.implicits._

  private val cloud = "com.valdarex.tempo.mine.cloud."
  private val id3 = cloud + "classification.id3.behavior.Id3Behavior"
  private val linear = cloud + "regression.linearregression.behavior.LinearRegressionBehavior"
  private val forest = cloud + "regression.randomforest.behavior.RandomForestBehavior"

  // "in" exactly for 6 <= x <= 12: a tree of depth 2 finds it, a stump or a line cannot
  private val interval = (1 to 18).map(i => (i.toDouble, if (i >= 6 && i <= 12) "in" else "out")).toDF("x", "label")
  private val classRoles = Map("x" -> "prediction", "label" -> "label")
  // y = 2x + 1 with a small wobble
  private val line = (1 to 15).map(i => (i.toDouble, 2.0 * i + 1 + (if (i % 3 == 0) 0.3 else -0.15))).toDF("x", "y")
  private val regRoles = Map("x" -> "prediction", "y" -> "label")

  private def id3Params(depth: Int) = Map("maxBins" -> "32", "maxDepth" -> depth.toString, "minInstancesPerNode" -> "1",
    "useSeed" -> "true", "seed" -> "1", "isShowVarImportance" -> "false")

  private val linearParams = Map("standardization" -> "None", "normalMinValue" -> "0", "normalMaxValue" -> "1",
    "regParam" -> "0", "maxIter" -> "100", "tolerance" -> "1e-9", "solver" -> "normal", "penaltyType" -> "0",
    "isShowVarImportance" -> "false")

  case class Op(id: String, entry: String, params: Map[String, String])

  /** One operator of the sub-process between START ("exa") and END (ports `outs`: its model and data). */
  private def single(op: Op, outs: Seq[String] = Seq("model", "exa")): (Seq[Op], Seq[(String, String, String, String)]) =
    (Seq(op), ("START", "exa", op.id, "exa") +: outs.map(p => (op.id, p, "END", p)))

  /**
    * Runs `df` through the control node `entry` (node type `nodeType`) whose sub-process holds `ops`
    * joined by `connects` (from, port, to, port); with `insights` off the flow builds no insights.
    */
  private def control(entry: String, nodeType: String, params: Map[String, String], df: DataFrame, roles: Map[String, String],
                      sub: (Seq[Op], Seq[(String, String, String, String)]), insights: Boolean = false,
                      outPorts: Seq[String] = Seq("model", "exa")): FlowRun = {
    val root = DocumentHelper.parseText(operatorFlowXml(entry, params, inputs = Seq(df), nodeType = nodeType,
      category = "branch", outPorts = outPorts, roles = roles)).getRootElement
    if (!insights) root.addAttribute("flowIsView", "false")
    val node = root.elements("operator").asScala.map(_.asInstanceOf[Element]).find(_.attributeValue("eid") == OP).get
    val process = node.addElement("process").addAttribute("pId", "sub").addAttribute("exeId", "sub-exe")
      .addAttribute("appName", "sub").addAttribute("analyseId", "sub")
    if (!insights) process.addAttribute("flowIsView", "false")
    Seq("log", "status", "insight").foreach(c => process.addElement("parameter")
      .addAttribute("key", c + "_service_url").addAttribute("value", FlowTestSupport.receiverUrl + "/" + c))
    process.addElement("operator").addAttribute("eid", "START").addAttribute("type", "START")
    sub._1.foreach { op =>
      val el = process.addElement("operator").addAttribute("eid", op.id).addAttribute("type", "datamine")
        .addAttribute("category", "datamine").addAttribute("nodeType", op.id).addAttribute("alias", op.id)
        .addAttribute("entry", op.entry)
      op.params.foreach { case (k, v) => el.addElement("parameter").addAttribute("key", k).addAttribute("value", v) }
    }
    process.addElement("operator").addAttribute("eid", "END").addAttribute("type", "END")
    sub._2.foreach { case (from, fromPort, to, toPort) =>
      process.addElement("connect").addAttribute("from_op", from).addAttribute("from_port", fromPort)
        .addAttribute("to_op", to).addAttribute("to_port", toPort)
    }
    runFlow(root.asXML())
  }

  private def pipeline(run: FlowRun): PipelineModel = run.model().getData.asInstanceOf[PipelineModel]

  /** Each row's prediction by a member (its class as label, or its value), in the order of `df`. */
  private def predictions(member: PipelineModel, df: DataFrame): Seq[String] = {
    val labels = Ensemble.labelsOf(member)
    val (scored, prediction, _) = EvaluationSupport.score(member, df)
    scored.select(col(prediction).cast("string")).as[String].collect().toSeq
      .map(p => if (labels.nonEmpty && !labels.contains(p)) labels(p.toDouble.toInt) else if (labels.nonEmpty) p else p.toDouble.toString)
  }

  /** The model saved and loaded again. */
  private def reloaded(model: PipelineModel): PipelineModel = {
    val dir = java.nio.file.Files.createTempDirectory("meta").resolve("model").toString
    model.write.save(dir)
    PipelineModel.load(dir)
  }

  private def code(run: FlowRun): String =
    Iterator.iterate(run.error)(_.getCause).takeWhile(_ != null).collectFirst { case e: MineException => e.getCode }.orNull

  @Test
  def baggingVotesAndAveragesTheSubProcessModels(): Unit = {
    val sampling = Map("iter" -> "3", "sampleRatio" -> "100", "seed" -> "7")
    val classes = control(cloud + "classification.bagging.behavior.BaggingBehavior", "bagging", sampling, interval,
      classRoles, single(Op("id3", id3, id3Params(3)))).assertFinished()
    val bagging = pipeline(classes).stages(0).asInstanceOf[BaggingModel]
    assertTrue(bagging.uid.startsWith("Bagging"))
    assertEquals(3, bagging.models.length)
    // three bootstrap samples (seeds 7, 8, 9): not all members alike
    assertTrue(bagging.models.map(m => predictions(m, interval)).distinct.length > 1)
    // each row: the label most members give, and the share of their votes
    val votes = bagging.models.toSeq.map(m => predictions(m, interval)).transpose
    val out = classes.dataset().select("prediction", "probability").collect()
    votes.zip(out).foreach { case (v, row) =>
      val (majority, count) = v.groupBy(identity).mapValues(_.size).maxBy(_._2)
      assertEquals(majority, bagging.getLabels(row.getDouble(0).toInt))
      assertEquals(count / 3.0, row.getAs[Vector](1)(row.getDouble(0).toInt), 1e-9)
    }

    val values = control(cloud + "regression.regressionBagging.behavior.RegressionBaggingBehavior", "regressionBagging",
      sampling, line, regRoles, single(Op("lr", linear, linearParams))).assertFinished()
    val members = pipeline(values).stages(0).asInstanceOf[BaggingModel].models
    val means = members.toSeq.map(m => predictions(m, line).map(_.toDouble)).transpose.map(ps => ps.sum / ps.length)
    assertArrayEquals(means.toArray, values.dataset().select("prediction").as[Double].collect(), 1e-9)
    // written and read back as WriteModel and ReadModel do
    assertArrayEquals(means.toArray, reloaded(pipeline(values)).transform(line).select("prediction").as[Double].collect(), 1e-9)
  }

  @Test
  def votingJoinsTheModelsOfTheSubProcess(): Unit = {
    val twoModels = (Seq(Op("lr", linear, linearParams), Op("rf", forest, Map("maxBins" -> "32", "numTrees" -> "3",
      "maxDepth" -> "2", "featureSubsetStrategy" -> "all", "impurity" -> "variance", "seed" -> "1", "isShowVarImportance" -> "false"))),
      Seq(("START", "exa", "lr", "exa"), ("START", "exa", "rf", "exa"), ("lr", "model", "END", "model1"), ("rf", "model", "END", "model2")))
    // "votep": each member weighted by 1 / its mean squared error on the data
    val run = control(cloud + "regression.votingreg.behavior.VotingRegBehavior", "votingreg",
      Map("voteType" -> "votep", "allOutModelPort" -> "model1|model2"), line, regRoles, twoModels).assertFinished()
    val voting = pipeline(run).stages(0).asInstanceOf[VotingModel]
    assertTrue(voting.uid.startsWith("Voting"))
    val ys = line.select("y").as[Double].collect()
    val byMember = voting.models.map(m => predictions(m, line).map(_.toDouble))
    val inverse = byMember.map(ps => 1 / ps.zip(ys).map { case (p, y) => (p - y) * (p - y) }.sum * ys.length)
    val expected = ys.indices.map(i => byMember.indices.map(m => inverse(m) * byMember(m)(i)).sum / inverse.sum)
    val out = run.dataset().select("prediction", "votingoutput").collect()
    assertArrayEquals(expected.toArray, out.map(_.getDouble(0)), 1e-9)
    assertEquals(byMember.map(_.head).toSeq, out.head.getAs[Vector](1).toArray.toSeq)
    assertTrue(inverse.max > 10 * inverse.min) // the line fits far better than the shallow forest

    // classification, "votep": the mean of the members' class probabilities
    val trees = (Seq(Op("deep", id3, id3Params(3)), Op("stump", id3, id3Params(1))),
      Seq(("START", "exa", "deep", "exa"), ("START", "exa", "stump", "exa"), ("deep", "model", "END", "model1"),
        ("stump", "model", "END", "model2")))
    val classes = control(cloud + "classification.voting.behavior.VotingClassifyBehavior", "votingclassify",
      Map("voteType" -> "votep", "allOutModelPort" -> "model1|model2"), interval, classRoles, trees).assertFinished()
    val members = pipeline(classes).stages(0).asInstanceOf[VotingModel].models
    val probabilities = members.toSeq.map { m =>
      val (scored, _, probability) = EvaluationSupport.score(m, interval)
      scored.select(probability.get).collect().map(_.getAs[Vector](0).toArray).toSeq
    }
    val mean = probabilities.transpose.map(ps => ps.transpose.map(_.sum / ps.length))
    val scored = classes.dataset().select("probability", "prediction").collect()
    mean.zip(scored).foreach { case (m, row) =>
      assertArrayEquals(m.toArray, row.getAs[Vector](0).toArray, 1e-9)
      assertEquals(m.indexOf(m.max).toDouble, row.getDouble(1), 0)
    }
  }

  @Test
  def votingTreesListTheOperatorsTheirNodesCombine(): Unit = {
    val operators = PluginInit.getPlugin("datamine")
    for ((tree, category) <- Seq("votingreg" -> "regression", "votingclassify" -> "classification")) {
      val r = WebHarness.get(s"/$tree/tree")
      assertEquals(r.toString, 200, r.status)
      val names = new ObjectMapper().readTree(r.body).findValuesAsText("name").asScala
      assertTrue(r.body, names.size > 1)
      // each one an operator of that kind, so a node of it in the sub-process gives a model to vote with
      names.foreach(n => assertEquals(n, category, operators.get(n).asInstanceOf[java.util.Map[String, AnyRef]].get("category")))
    }
  }

  @Test
  def crossValidationMeasuresEveryFold(): Unit = {
    val classes = control(cloud + "classification.clacrossvalidation.behavior.ClassficationCVBehavior", "clacrossvalidation",
      Map("numFolds" -> "3"), interval, classRoles, single(Op("id3", id3, id3Params(3))), insights = true).assertFinished()
    val insight = classes.model().getInsightData.asInstanceOf[ClacrossvalidationInsightData]
    val counts = insight.getNumTrainAndValition.asScala.map(_.asScala.map(_.intValue))
    assertEquals(3, counts.size)
    // stratified: the 7 "in" rows are dealt 3, 2, 2 to the folds, the 11 "out" rows 4, 4, 3
    assertEquals(Seq(Seq(11, 7), Seq(12, 6), Seq(13, 5)), counts)
    val matrices = insight.getConfusionMatrix.asScala.map(_.asScala.map(_.asScala.map(_.doubleValue)))
    assertEquals(4, matrices.size) // per fold, then their sum
    assertEquals(Seq(7.0, 6.0, 5.0, 18.0), matrices.map(_.flatten.sum))
    assertEquals(matrices.take(3).map(_.flatten).transpose.map(_.sum), matrices(3).flatten)
    val total = matrices(3)
    assertEquals((total(0)(0) + total(1)(1)) / 18, insight.getMeanAccucyArr.asScala.last.doubleValue, 1e-9)
    // the model handed on is trained on all the data
    assertEquals(1.0, classes.dataset().where("prediction = label_numeric").count() / 18.0, 0)

    val values = control(cloud + "regression.regcrossvalidation.behavior.RegcrossvalidationBehavior", "regcrossvalidation",
      Map("numFolds" -> "3"), line.withColumn("y", $"x" * 2 + 1), regRoles, single(Op("lr", linear, linearParams)),
      insights = true).assertFinished()
    val errors = values.model().getInsightData.asInstanceOf[RegcrossvalidationInsightData].getErrorEvaluations.asScala
      .map(_.asScala.map(_.doubleValue))
    assertEquals(4, errors.size) // per fold, then their mean
    assertEquals(errors.take(3).map(_(1)).sum / 3, errors(3)(1), 1e-12)
    errors.foreach(e => assertEquals(0.0, e(1), 1e-9)) // an exact line: no error in any fold
  }

  @Test
  def loopTrainsOneModelPerValue(): Unit = {
    // two groups (values with "-", as dates have): y = 2x in "a-1", y = 10 - x in "b-2", rows interleaved
    val df = (1 to 12).map(i => if (i % 2 == 0) ("a-1", i.toDouble, 2.0 * i) else ("b-2", i.toDouble, 10.0 - i)).toDF("g", "x", "y")
    val run = control(cloud + "control.loop.loopsampledata.behavior.LoopSampledataBehavior", "loopsampledata",
      Map("loopCol" -> "g", "ifOriginOrder" -> "true"), df, regRoles, single(Op("lr", linear, linearParams)),
      insights = true).assertFinished()
    val out = run.dataset().select("g", "x", "y", "prediction").as[(String, Double, Double, Double)].collect()
    assertEquals(df.as[(String, Double, Double)].collect().toSeq, out.map(r => (r._1, r._2, r._3)).toSeq) // input order
    out.foreach(r => assertEquals(r._3, r._4, 1e-6))
    val insight = run.insights.map(_._2).collectFirst { case i: LoopsampledataInsight => i }.get
    assertEquals(2, insight.getCycleNums)
    assertEquals(Set("a-1", "b-2"), insight.getFiledClasses.asScala.toSet)
    // the loop model scores new rows by their group's model
    val loop = pipeline(run).stages(0).asInstanceOf[LoopModel]
    assertTrue(loop.uid.contains("LoopModel"))
    val fresh = Seq(("a-1", 20.0, 0.0), ("b-2", 20.0, 0.0), ("c-3", 20.0, 0.0)).toDF("g", "x", "y")
    val applied = reloaded(pipeline(run)).transform(fresh).select("g", "prediction").collect().map(r => r.getString(0) -> r.get(1)).toMap
    assertEquals(40.0, applied("a-1").asInstanceOf[Double], 1e-6)
    assertEquals(-10.0, applied("b-2").asInstanceOf[Double], 1e-6)
    assertNull(applied("c-3"))

    // the input in one partition (the session's default parallelism is 2) comes back in its order too
    val merged = control(cloud + "control.loop.loopsampledata.behavior.LoopSampledataBehavior", "loopsampledata",
      Map("loopCol" -> "g", "ifOriginOrder" -> "true"), df.coalesce(1), regRoles, single(Op("lr", linear, linearParams)))
      .assertFinished()
    assertEquals(df.as[(String, Double, Double)].collect().toSeq,
      merged.dataset().select("g", "x", "y").as[(String, Double, Double)].collect().toSeq)

    // a row without a value of the loop column: the operator's own error
    val noValue = Seq(("a-1", 1.0, 2.0), (null, 2.0, 4.0)).toDF("g", "x", "y")
    val failed = control(cloud + "control.loop.loopsampledata.behavior.LoopSampledataBehavior", "loopsampledata",
      Map("loopCol" -> "g", "ifOriginOrder" -> "false"), noValue, regRoles, single(Op("lr", linear, linearParams)))
    assertEquals("FAILED", failed.status)
    assertEquals("ALG-E189", code(failed))
  }

  @Test
  def automaticClassificationAndRegressionPickTheBetterModel(): Unit = {
    val entry = cloud + "evaluation.autoclassification.behavior.AutoclassificationBehavior"
    // logistic regression (3-fold cross-validated) against a decision tree of depth 1, 2 or 3
    val choose = Map("algIdList" -> "1|4", "algNameList" -> "logisticregression|decisiontree",
      "isCrossValidList" -> "true|false", "paramMethodList" -> "default|grid", "kNum" -> "3", "isGetImportance" -> "false")
    val grid = Map("autoParamSet" -> Map("1" -> """["maxDepth"]|[1]|[3]|[1]|["int"]"""))
    val run = FlowTestSupport.runOperator(entry, choose, inputs = Seq(interval), roles = classRoles,
      outPorts = Seq("exa", "model"), maps = grid).assertFinished()
    assertEquals("AutoClassification_4", run.model().getProducerNodeId)
    val insight = run.model().getInsightData.asInstanceOf[AutoclassificationInsightData]
    assertEquals("2", insight.getParams.get("maxDepth")) // the smallest depth that separates
    assertEquals(2, OperatorSupport.algorithmModel[DecisionTreeClassificationModel](pipeline(run)).depth)
    assertTrue(insight.getTreeString.contains("x <= "))
    assertEquals(18, run.dataset().where("prediction = label_numeric").count())

    // no label: the operator's own error
    val noLabel = FlowTestSupport.runOperator(entry, choose, inputs = Seq(interval), roles = Map("x" -> "prediction"),
      outPorts = Seq("exa", "model"), maps = grid)
    assertEquals("FAILED", noLabel.status)
    assertEquals("ALG-E112", code(noLabel))

    val regression = FlowTestSupport.runOperator(cloud + "evaluation.autoreg.behavior.AutoRegBehavior",
      // both 3-fold cross-validated: the tree cannot follow the line between the points it was trained on
      Map("algIdList" -> "0|3", "algNameList" -> "decisiontreereg|linearregression", "isCrossValidList" -> "true|true",
        "paramMethodList" -> "default|default", "kNum" -> "3", "isGetImportance" -> "true"),
      inputs = Seq(line), roles = regRoles, outPorts = Seq("exa", "model"), maps = Map("autoParamSet" -> Map())).assertFinished()
    assertEquals("AutoClassification_3", regression.model().getProducerNodeId)
    val regInsight = regression.model().getInsightData.asInstanceOf[AutoRegInsightData]
    assertEquals(1.0, regInsight.getVar2Importance.get("x"), 1e-9)
    // the line's coefficients are shown under the name of its feature
    assertEquals(java.util.Arrays.asList("x"), regInsight.getColNames)
    val fitted = regression.dataset().select("y", "prediction").as[(Double, Double)].collect()
    assertTrue(fitted.forall { case (y, p) => math.abs(y - p) < 0.5 })
  }

  @Test
  def parameterSearchFindsTheSeparatingDepth(): Unit = {
    // grid over the tree's depth 1, 2, 3 (2 steps): the first without errors is 2
    val run = control(cloud + "evaluation.parameterselect.behavior.ParameterselectBehavior", "parameterselect",
      Map("algorithmType" -> "grid", "method" -> "grid", "names" -> "maxDepth", "minValues" -> "1", "maxValues" -> "3",
        "steps" -> "2", "scales" -> "0"), interval, classRoles, single(Op("id3", id3, id3Params(1)))).assertFinished()
    assertEquals(2, OperatorSupport.algorithmModel[DecisionTreeClassificationModel](pipeline(run)).getMaxDepth)
    assertEquals(18, run.dataset().where("prediction = label").count())

    // the searches themselves, on an error with its smallest value at x = 0.3 with the rbf kernel
    def error(p: Map[String, String]): Double = math.pow(p("x").toDouble - 0.3, 2) + (if (p("kernel") == "rbf") 0 else 1)
    val names = Array("x", "kernel")
    val types = Array("double", "category")
    val values = Array(Array[String](), Array("linear", "rbf", "poly"))
    val bayes = new ParameterBayes().setSeed(3).setInitNum(4).setPropNum(10)
      .run(null, names, types, values, Array(0.0, 0.0), Array(1.0, 0.0), null, null, error)
    assertEquals("rbf", bayes("kernel"))
    assertEquals(0.3, bayes("x").toDouble, 0.05)
    val rand = new ParameterRand().setSeed(3).setEta(3).setMaxIterPerConf(9)
    assertEquals(17, rand.configurations) // 9 + 5 + 3
    assertEquals("rbf", rand.run(null, names, types, values, Array(0.0, 0.0), Array(1.0, 0.0), null, null, error)("kernel"))
    // a logarithmic grid: 0.001 ... 1000, one factor of 10 a step
    val grid = new ParameterOptimizationOperator().grid(new org.apache.spark.ml.tempo.algorithm.parameteroptimization.ParameterSpace(
      Array("regParam"), Array("double"), Array(Array[String]()), Array(0.001), Array(1000.0)), Array(6.0), Array(2))
    assertEquals(Seq("0.001", "0.01", "0.1", "1", "10", "100", "1000"), grid.map(_("regParam")))
  }
}
