package org.apache.spark.ml.tempo.classification

import java.nio.file.Files

import com.valdarex.tempo.TestSpark
import com.valdarex.tempo.com.valdarex.tempo.mine.cloud.classification.bayesnet.BayesNetClassificationInsightData
import com.valdarex.tempo.com.valdarex.tempo.mine.cloud.classification.gbtclassification.GBDTClassificationInsightData
import com.valdarex.tempo.com.valdarex.tempo.mine.cloud.classification.l1l2sparseiteration.L1l2ClassificationInsightData
import com.valdarex.tempo.com.valdarex.tempo.mine.cloud.classification.lda.LdaInsightData
import com.valdarex.tempo.com.valdarex.tempo.mine.cloud.classification.naivebayes.NativeBayesClassificationInsightData
import com.valdarex.tempo.com.valdarex.tempo.mine.cloud.classification.rbfnetwork.RbfNetworkInsightData
import com.valdarex.tempo.com.valdarex.tempo.mine.cloud.dp.sort.C50TreeClassificationInsightData
import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.FlowTestSupport.{FlowRun, runOperator}
import com.valdarex.tempo.mine.cloud.classification.adaboost.AdaboostInsightData
import com.valdarex.tempo.mine.cloud.classification.id3.Id3InsightData
import com.valdarex.tempo.mine.cloud.classification.knn.KnnClassifictionInsightData
import com.valdarex.tempo.mine.cloud.classification.logisticregression.LogisticregressionInsightData
import com.valdarex.tempo.mine.cloud.classification.neuralnetwork.NeuralnetWorkClaInsightData
import com.valdarex.tempo.mine.cloud.classification.randomforest.RandomforestInsightData
import com.valdarex.tempo.mine.cloud.classification.svm.SvmClassificationInsightData
import com.valdarex.tempo.mine.cloud.classification.xgboost.XgboostInsightData
import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.tempo.algorithm.dataprocess.classification.C50PreprocessorModel
import org.apache.spark.ml.tempo.model.apply.ModelPredictor
import org.apache.spark.sql.{DataFrame, functions}
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._
import scala.reflect.ClassTag

/** The classification operators run in flows: data made here -> operator -> END (ports exa, model). */
class ClassificationFlowTest {

  private val spark = TestSpark.session

  import spark.implicits._

  private val pkg = "com.valdarex.tempo.mine.cloud.classification."

  // label "yes" exactly when x > 12; z and colour say nothing
  private val binary = (1 to 20).map(i => (i.toDouble, (i * 7 % 5).toDouble, if (i % 2 == 0) "red" else "blue",
    if (i > 12) "yes" else "no")).toDF("x", "z", "colour", "label")
  private val binaryRoles = Map("x" -> "prediction", "z" -> "prediction", "colour" -> "prediction", "label" -> "label")

  // three clusters of 8 rows round (0, 0) "a", (6, 0) "b", (0, 6) "c"
  private val offsets = Seq((-1.0, -1.0), (1.0, -1.0), (-1.0, 1.0), (1.0, 1.0), (0.0, 0.5), (0.5, 0.0), (-0.5, 0.0), (0.0, -0.5))
  private val clusters = Seq(("a", 0.0, 0.0), ("b", 6.0, 0.0), ("c", 0.0, 6.0)).flatMap { case (l, cx, cy) =>
    offsets.map { case (dx, dy) => (cx + dx, cy + dy, l) }
  }.zipWithIndex.map { case ((x, y, l), i) => (s"r$i", x, y, l) }.toDF("id", "x", "y", "label")
  private val clusterRoles = Map("id" -> "id", "x" -> "prediction", "y" -> "prediction", "label" -> "label")

  private def train(op: String, df: DataFrame, roles: Map[String, String], params: (String, String)*): FlowRun =
    runOperator(pkg + op, params.toMap, inputs = Seq(df), roles = roles, outPorts = Seq("exa", "model")).assertFinished()

  private def model(run: FlowRun): PipelineModel = run.model().getData.asInstanceOf[PipelineModel]

  private def insight[T: ClassTag](run: FlowRun): T = run.insights.map(_._2).collectFirst { case i: T => i }.get

  /** Share of the scored rows whose prediction is their class. */
  private def accuracy(run: FlowRun): Double = {
    val ds = run.dataset()
    ds.where(ds("prediction") === ds("label_numeric")).count().toDouble / ds.count()
  }

  /** Saved and loaded (as WriteModel and ReadModel do), the model scores `df` the same. */
  private def assertReloads(run: FlowRun, df: DataFrame): Unit = {
    val pm = model(run)
    val path = Files.createTempDirectory("classifier").resolve("m").toString
    pm.save(path)
    def scores(m: PipelineModel) = m.transform(df).select("prediction", "probability").collect().toSeq
    assertEquals(scores(pm), scores(PipelineModel.load(path)))
  }

  private def code(run: FlowRun): String =
    Iterator.iterate(run.error)(_.getCause).takeWhile(_ != null).collectFirst { case e: MineException => e.getCode }.orNull

  @Test
  def treesFindTheSplit(): Unit = {
    val rf = train("randomforest.behavior.RandomForestBehavior", binary, binaryRoles, "numTrees" -> "5", "maxDepth" -> "3",
      "featureSubsetStrategy" -> "all", "impurity" -> "gini", "seed" -> "1", "isShowVarImportance" -> "true")
    assertEquals(1.0, accuracy(rf), 0)
    val rfInsight = insight[RandomforestInsightData](rf)
    assertTrue(rfInsight.getTreeString, rfInsight.getTreeString.contains("If (x <= ") && rfInsight.getTreeString.contains("Predict: yes"))
    assertTrue(rfInsight.getVar2Importance.get("x") > 0.9)

    val id3 = train("id3.behavior.Id3Behavior", binary, binaryRoles, "maxBins" -> "32", "maxDepth" -> "4",
      "minInstancesPerNode" -> "1", "useSeed" -> "true", "seed" -> "1", "isShowVarImportance" -> "false")
    assertEquals(1.0, accuracy(id3), 0)
    assertEquals(Seq("If (x <= 12.5)", "Predict: no", "Else (x > 12.5)", "Predict: yes"),
      insight[Id3InsightData](id3).getTreeString.split("\n").map(_.trim).drop(1).toSeq)

    val gbdt = train("gbtclassification.behavior.GBDTBehavior", binary, binaryRoles, "lossFunction" -> "logistic",
      "stepSize" -> "0.3", "maxIter" -> "5", "impurity" -> "variance", "maxDepth" -> "2", "maxBins" -> "32",
      "tolerance" -> "0.01", "isShowVarImportance" -> "false")
    assertEquals(1.0, accuracy(gbdt), 0)
    assertTrue(insight[GBDTClassificationInsightData](gbdt).getTreeString.get("yes").contains("x <= 12.5"))

    // C5.0: colour alone decides, in three levels: one three-way split, kept by the pruning
    val colours = (0 until 12).map(i => ((i / 3).toDouble, Seq("red", "green", "blue")(i % 3), Seq("a", "b", "c")(i % 3)))
      .toDF("x", "colour", "label")
    val c50 = train("c50tree.behavior.C50DecisionTreeBehavior", colours,
      Map("x" -> "prediction", "colour" -> "prediction", "label" -> "label"), "pruningDegree" -> "0.25",
      "minInstancesPerNode" -> "2", "isShowVarImportance" -> "false", "isOutPutProb" -> "true")
    assertEquals(1.0, accuracy(c50), 0)
    assertEquals("colour = blue: c (4.0)\ncolour = green: b (4.0)\ncolour = red: a (4.0)\n",
      insight[C50TreeClassificationInsightData](c50).getTreeString)
    val stages = model(c50).stages
    assertTrue(stages(0).isInstanceOf[C50PreprocessorModel])
    assertTrue(stages(1).uid.startsWith("C50DecisionTree"))
    assertReloads(c50, colours)
  }

  @Test
  def logisticRegressionNaiveBayesAndPerceptron(): Unit = {
    val lr = train("logisticregression.behavior.LogisticBehavior", binary, binaryRoles, "standard_scaler" -> "StandardScaler",
      "normalMinValue" -> "0", "normalMaxValue" -> "1", "maxIter" -> "100", "regParamter" -> "0.01", "penaltyFun" -> "0",
      "tolerance" -> "1e-6", "isShowVarImportance" -> "false")
    assertEquals(1.0, accuracy(lr), 0)
    val lrInsight = insight[LogisticregressionInsightData](lr)
    val equation = lrInsight.getEquationList.asScala.mkString
    assertTrue(equation, equation.startsWith("ln(P(label=yes)/(1-P(label=yes))) = ") && equation.contains("*x"))
    val coefX = lrInsight.getCoefsTable.asScala.find(_.get(0) == "x").get.get(1).toDouble
    val coefZ = lrInsight.getCoefsTable.asScala.find(_.get(0) == "z").get.get(1).toDouble
    assertTrue(coefX > 1 && coefX > 5 * math.abs(coefZ))

    // gaussian naive Bayes: per class the mean and (population) variance of each feature
    val nb = train("naivebayes.behavior.NaiveBayesBehavior", binary, binaryRoles, "smoothing" -> "1",
      "modelType" -> "gaussian", "isShowVarImportance" -> "false")
    assertEquals(1.0, accuracy(nb), 0)
    val nbInsight = insight[NativeBayesClassificationInsightData](nb)
    assertEquals(Seq("no", "yes"), nbInsight.getClassesArray.asScala)
    val xNo = nbInsight.getTableInfo.asScala.map(_.asScala).find(r => r(0) == "x" && r(1) == "no").get
    assertEquals(6.5, xNo(2).toDouble, 1e-9) // 1 .. 12
    assertEquals(143.0 / 12, xNo(3).toDouble, 1e-6)

    val mlp = train("neuralnetwork.behavior.NeuralNetworkBehavior", binary, binaryRoles, "standard_scaler" -> "StandardScaler",
      "normalMinValue" -> "0", "normalMaxValue" -> "1", "layer1Set" -> "1", "layer1" -> "5", "layer2" -> "3",
      "maxIter" -> "200", "tolerance" -> "1e-6", "miniBatch" -> "12", "stepSize" -> "0.1", "isShowVarImportance" -> "false")
    assertEquals(1.0, accuracy(mlp), 0)
    val mlpInsight = insight[NeuralnetWorkClaInsightData](mlp)
    // x, z and the two levels of colour in; 5 hidden; one per class out
    assertEquals(Seq(4, 5, 2), mlpInsight.getLay.asScala.map(_.intValue))
    assertEquals(Seq("x", "z", "colour_blue", "colour_red"), mlpInsight.getInputLabelArr.asScala)
    assertEquals(Seq(5, 2), Seq("0", "1").map(mlpInsight.getWeightMap.get(_).size))
    assertEquals(4, mlpInsight.getWeightMap.get("0").get(0).size)
  }

  @Test
  def xgboost(): Unit = {
    // three classes; the text column (one-hot in four slots) makes the rows with a zero coordinate sparse vectors
    val df = clusters.withColumn("g", functions.concat(functions.lit("g"), (functions.monotonically_increasing_id() % 4).cast("string")))
    val run = train("xgboost.behavior.XgboostBehavior", df, clusterRoles + ("g" -> "prediction"), "maxDepth" -> "3",
      "maxLeafNodes" -> "8", "alpha" -> "0", "lambda" -> "1", "round" -> "10", "eta" -> "0.5", "isShowVarImportance" -> "true")
    assertEquals(1.0, accuracy(run), 0)
    val xgb = insight[XgboostInsightData](run)
    assertEquals(("multi:softprob", "3"), (xgb.getModelAttrMap.get("objective"), xgb.getModelAttrMap.get("num_class")))
    assertTrue(xgb.getTree, xgb.getTree.startsWith("booster[0]:") && xgb.getTree.contains("[x<"))
    assertTrue(xgb.getVar2Importance.get("g") < 0.1)
  }

  @Test
  def discriminantNeighboursAndKernelMachines(): Unit = {
    val lda = train("lda.behavior.LdaBehavior", clusters, clusterRoles, "standard_scaler" -> "None",
      "normalMinValue" -> "0", "normalMaxValue" -> "1", "isShowVarImportance" -> "false")
    assertEquals(1.0, accuracy(lda), 0)
    val ldaInsight = insight[LdaInsightData](lda)
    val directions = ldaInsight.getBestProjectionVectorM.asScala
    assertEquals(Set("LD1", "LD2"), directions.keySet)
    // each class centre is the projection of the class mean
    val meanB = Seq(6.0, 0.0)
    val centreB = directions.toSeq.sortBy(_._1).map(_._2.asScala.map(_.doubleValue).zip(meanB).map(p => p._1 * p._2).sum)
    centreB.zip(ldaInsight.getCenterVectorM.get("b").asScala).foreach(p => assertEquals(p._1, p._2.doubleValue, 1e-9))
    assertReloads(lda, clusters)

    val knn = runOperator(pkg + "knn.behavior.MeritKNNBehavior", Map("standardization" -> "None", "normalMinValue" -> "0",
      "normalMaxValue" -> "1", "distanceMode" -> "euclidean", "kNum" -> "3", "searchMethod" -> "",
      "isShowVarImportance" -> "false"), inputs = Seq(clusters), roles = clusterRoles,
      outPorts = Seq("exa", "out", "model")).assertFinished()
    assertEquals(1.0, accuracy(knn), 0)
    // every row's nearest training row is itself: r2 (-1, 1), then r4 (0, 0.5) and r6 (-0.5, 0) at √1.25
    val neighbours = knn.dataset("out").where($"id" === "r2").select("近邻1", "近邻1_距离", "近邻3", "近邻3_距离").head
    assertEquals(("r2", 0.0), (neighbours.getString(0), neighbours.getDouble(1)))
    assertEquals(("r6", math.sqrt(0.5 * 0.5 + 1)), (neighbours.getString(2), neighbours.getDouble(3)))
    val shown = insight[KnnClassifictionInsightData](knn).getModelTableInfo // types, names, the 24 rows
    assertEquals(26, shown.size)
    assertTrue(shown.get(1).contains("近邻3_距离"))
    assertReloads(knn, clusters)

    val svm = train("svm.behavior.SvmBehavior", clusters, clusterRoles, "standard_scaler" -> "None", "normalMinValue" -> "0",
      "normalMaxValue" -> "1", "maxIter" -> "50", "regParam" -> "0.01", "kernelFunction" -> "rbf", "kernelParam" -> "0.2",
      "isShowVarImportance" -> "false")
    assertEquals(1.0, accuracy(svm), 0)
    val pairs = insight[SvmClassificationInsightData](svm).getWeightMap.asScala
    assertEquals(Set("a vs b", "a vs c", "b vs c"), pairs.keySet)
    val ab = pairs("a vs b").asScala
    val samples = ab(0).asInstanceOf[java.util.List[String]].asScala
    val coefs = ab(1).asInstanceOf[Array[Double]]
    assertEquals(samples.size, coefs.length)
    // dual coefficients α·y: positive for "a", negative for "b", and Σ α·y = 0
    samples.zip(coefs).foreach { case (s, c) => assertEquals(s.startsWith("a,"), c > 0) }
    assertEquals(0.0, coefs.sum, 1e-6)
    assertReloads(svm, clusters)
  }

  @Test
  def sparseKernelRbfNetworkBoostingAndBayesNet(): Unit = {
    val l1l2 = train("l1l2sparseiteration.behavior.L1L2SparseIterationBehavior", clusters, clusterRoles,
      "standardization" -> "None", "normalMinValue" -> "0", "normalMaxValue" -> "1", "isShowVarImportance" -> "false",
      "isLambdaSetted" -> "true", "kernelType" -> "rbf", "kernelParam" -> "0.2", "sparseK" -> "2", "regParam" -> "0.001",
      "maxIter" -> "300")
    assertEquals(1.0, accuracy(l1l2), 0)
    val sparse = insight[L1l2ClassificationInsightData](l1l2)
    assertEquals(Seq("a", "b", "c"), sparse.getClsNames.asScala)
    // at most two rows carry each class model, and the samples kept are the rows some class uses
    sparse.getWeights.asScala.foreach(w => assertTrue(w.asScala.count(_ != 0) <= 2))
    assertEquals(sparse.getSamples.size, sparse.getWeights.get(0).size)
    assertTrue(sparse.getSamples.size <= 6)
    assertReloads(l1l2, clusters)

    val rbf = train("rbfnetwork.behavior.RBFNetBehavior", clusters, clusterRoles, "isShowVarImportance" -> "false",
      "standardization" -> "None", "normalMinValue" -> "0", "normalMaxValue" -> "1", "hiddenNum" -> "3", "maxIter" -> "200",
      "tolerance" -> "1e-9", "seed" -> "1", "miniBatch" -> "4", "stepSize" -> "1")
    assertEquals(1.0, accuracy(rbf), 0)
    val net = insight[RbfNetworkInsightData](rbf)
    assertEquals(Seq(2, 3, 3), net.getLayerList.asScala.map(_.intValue))
    // the centres are the cluster means
    assertEquals(Set(Seq(0.0, 0.0), Seq(6.0, 0.0), Seq(0.0, 6.0)),
      net.getRbfCenters.asScala.map(_.asScala.map(v => math.round(v.doubleValue * 1e9) / 1e9).toSeq).toSet)
    assertReloads(rbf, clusters)

    // "yes" in the corner x >= 2, y >= 2 of a 5 × 5 grid: one line gets some rows wrong, boosting goes on
    val corner = (for (x <- 0 until 5; y <- 0 until 5) yield (x.toDouble, y.toDouble, if (x >= 2 && y >= 2) "yes" else "no"))
      .toDF("x", "y", "label")
    val ada = train("adaboost.behavior.AdaboostBehavior", corner, Map("x" -> "prediction", "y" -> "prediction", "label" -> "label"),
      "standard_scaler" -> "StandardScaler", "normalMinValue" -> "0", "normalMaxValue" -> "1", "classifiers" -> "4",
      "maxIter" -> "50", "regParam" -> "0", "tolerance" -> "1e-6", "isShowVarImportance" -> "false")
    val boost = insight[AdaboostInsightData](ada)
    val errors = boost.getErrorArr.asScala.map(_.asInstanceOf[Double])
    val weights = boost.getModelWeights.asScala.map(_.asInstanceOf[Double])
    assertEquals(4, weights.size)
    assertTrue(errors.forall(e => e > 0 && e < 0.5))
    // SAMME weight of two classes: ln((1 - err) / err)
    errors.zip(weights).foreach { case (e, w) => assertEquals(math.log((1 - e) / e), w, 1e-9) }
    assertReloads(ada, corner)

    // Bayes net: x in five equal-frequency bins (cuts 4, 8, 12, 16) decides the label
    val bn = train("bayesnet.behavior.BayesNetBehavior", binary.select("x", "label"), Map("x" -> "prediction", "label" -> "label"),
      "isShowVarImportance" -> "false", "isUseADTree" -> "false", "isUseRandomOrder" -> "false",
      "isUseMarkovBlanket" -> "true", "scoreType" -> "0", "maxNumOfParents" -> "2")
    assertEquals(1.0, accuracy(bn), 0)
    val xml = org.dom4j.DocumentHelper.parseText(insight[BayesNetClassificationInsightData](bn).getModelInfoXml)
    def table(v: String) = xml.selectSingleNode(s"//DEFINITION[FOR='$v']")
    assertEquals(Seq(12.5 / 21, 8.5 / 21), table("label").valueOf("TABLE").split(" ").map(_.toDouble).toSeq)
    assertEquals("label", table("x").valueOf("GIVEN"))
    assertEquals(Seq("(-inf-4.0]", "(4.0-8.0]", "(8.0-12.0]", "(12.0-16.0]", "(16.0-inf)"),
      xml.selectNodes("//VARIABLE[NAME='x']/OUTCOME").asScala.map(_.asInstanceOf[org.dom4j.Node].getText))
    assertReloads(bn, binary)
  }

  @Test
  def missingLabelStopsTheOperator(): Unit = {
    val run = runOperator(pkg + "logisticregression.behavior.LogisticBehavior", Map("standard_scaler" -> "None",
      "normalMinValue" -> "0", "normalMaxValue" -> "1", "maxIter" -> "10", "regParamter" -> "0", "penaltyFun" -> "0",
      "tolerance" -> "1e-6", "isShowVarImportance" -> "false"), inputs = Seq(binary),
      roles = binaryRoles - "label", outPorts = Seq("exa", "model"))
    assertEquals("FAILED", run.status)
    assertEquals("ALG-E112", code(run))
  }
}
