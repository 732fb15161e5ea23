package org.apache.spark.ml.tempo.regression

import java.nio.file.Files

import com.valdarex.tempo.TestSpark
import com.valdarex.tempo.com.valdarex.tempo.mine.cloud.regression.linearregression.LinearRegressionInsightData
import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.FlowTestSupport.{FlowRun, runOperator}
import com.valdarex.tempo.mine.cloud.regression.bpneuralnetwork.BPNeuralNetworkInsightData
import com.valdarex.tempo.mine.cloud.regression.curveregression.CurveregressionInsightData
import com.valdarex.tempo.mine.cloud.regression.isotonicregression.IsotonicRegressionInsightData
import com.valdarex.tempo.mine.cloud.regression.l1l2regularization.L1l2RegressionInsightData
import com.valdarex.tempo.mine.cloud.regression.randomforest.RandomForestRegressionInsightData
import com.valdarex.tempo.mine.cloud.regression.svmregression.SvmRegressionInsightData
import org.apache.spark.ml.PipelineModel
import org.apache.spark.sql.DataFrame
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._
import scala.reflect.ClassTag

/** The regression operators run in flows: data made here -> operator -> END (ports exa, model). */
class RegressionFlowTest {

  private val spark = TestSpark.session

  import spark.implicits._

  private val pkg = "com.valdarex.tempo.mine.cloud.regression."

  private def train(op: String, df: DataFrame, roles: Map[String, String], params: (String, String)*): FlowRun =
    runOperator(pkg + op, params.toMap, inputs = Seq(df), roles = roles, outPorts = Seq("exa", "model")).assertFinished()

  private def model(run: FlowRun): PipelineModel = run.model().getData.asInstanceOf[PipelineModel]

  private def insight[T: ClassTag](run: FlowRun): T = run.insights.map(_._2).collectFirst { case i: T => i }.get

  /** Label and prediction of each scored row, in the order of the label column `y`. */
  private def fitted(run: FlowRun): Seq[(Double, Double)] =
    run.dataset().select("y", "prediction").as[(Double, Double)].collect().toSeq.sortBy(_._1)

  private def maxError(run: FlowRun): Double = fitted(run).map { case (y, p) => math.abs(y - p) }.max

  /** Saved and loaded (as WriteModel and ReadModel do), the model predicts `df` the same. */
  private def assertReloads(run: FlowRun, df: DataFrame): Unit = {
    val path = Files.createTempDirectory("regressor").resolve("m").toString
    model(run).save(path)
    def scores(m: PipelineModel) = m.transform(df).select("prediction").as[Double].collect().toSeq
    assertEquals(scores(model(run)), scores(PipelineModel.load(path)))
  }

  private def code(run: FlowRun): String =
    Iterator.iterate(run.error)(_.getCause).takeWhile(_ != null).collectFirst { case e: MineException => e.getCode }.orNull

  @Test
  def linearAndCurveRegressionFindTheCoefficients(): Unit = {
    // y = 2·x1 + 3 for red, + 0 for blue, + 1; z is noise-free but says nothing
    val lin = (1 to 12).map(i => (i.toDouble, (i * 7 % 5).toDouble, if (i % 3 == 0) "red" else "blue"))
      .map { case (x1, z, c) => (x1, c, z, 2 * x1 + (if (c == "red") 3 else 0) + 1) }.toDF("x1", "colour", "z", "y")
    val lr = train("linearregression.behavior.LinearRegressionBehavior", lin,
      Map("x1" -> "prediction", "colour" -> "prediction", "z" -> "prediction", "y" -> "label"),
      "standardization" -> "None", "normalMinValue" -> "0", "normalMaxValue" -> "1", "regParam" -> "0", "maxIter" -> "100",
      "tolerance" -> "1e-9", "solver" -> "L-BFGS", "penaltyType" -> "0", "isShowVarImportance" -> "true")
    val li = insight[LinearRegressionInsightData](lr)
    assertEquals(Seq("x1", "z", "[colour=blue]", "[colour=red]"), li.getColNames.asScala)
    assertEquals("y", li.getDependentVariable)
    val info = li.getShowInfo.asScala.map(_.doubleValue)
    assertEquals(2.0, info(0), 1e-4)
    assertEquals(0.0, info(1), 1e-4)
    assertEquals(3.0, info(3) - info(2), 1e-4) // red against blue
    assertEquals(1.0, info(5), 1e-6) // R²
    assertTrue(li.getVar2Importance.get("x1") > li.getVar2Importance.get("colour"))
    assertEquals(0.0, li.getVar2Importance.get("z"), 1e-6)
    assertTrue(maxError(lr) < 1e-3)

    // y = 1 + 2x - 0.5x² on x symmetric round 0: with the scaled z = x/σ the curve is 1 + 2σz - 0.5σ²z²
    val xs = (-6 to 6).map(_ * 0.5)
    val curveData = xs.map(x => (x, 1 + 2 * x - 0.5 * x * x)).toDF("x", "y")
    val curveRoles = Map("x" -> "prediction", "y" -> "label")
    val cr = train("curveregression.behavior.CurveRegressionBehavior", curveData, curveRoles,
      "standardization" -> "StandardScaler", "normalMinValue" -> "0", "normalMaxValue" -> "1", "degree" -> "2")
    val ci = insight[CurveregressionInsightData](cr)
    val sigma = math.sqrt(xs.map(x => x * x).sum / (xs.length - 1))
    assertEquals(0.0, ci.getMean, 1e-9)
    assertEquals(sigma, ci.getStd, 1e-9)
    val coefs = ci.getCoefficientList.asScala.map(_.toString.toDouble)
    Seq(1.0, 2 * sigma, -0.5 * sigma * sigma).zip(coefs).foreach { case (e, a) => assertEquals(e, a, 1e-6) }
    assertEquals(4, model(cr).stages.length)
    assertReloads(cr, curveData)

    // a curve is of one feature only
    val two = runOperator(pkg + "curveregression.behavior.CurveRegressionBehavior", Map("standardization" -> "None",
      "normalMinValue" -> "0", "normalMaxValue" -> "1", "degree" -> "2"), inputs = Seq(lin),
      roles = Map("x1" -> "prediction", "z" -> "prediction", "y" -> "label"), outPorts = Seq("exa", "model"))
    assertEquals("FAILED", two.status)
    assertEquals("ALG-C003", code(two))
  }

  @Test
  def isotonicAndRandomForestFollowTheSteps(): Unit = {
    // increasing apart from two swapped pairs, which the isotonic fit pools
    val steps = Seq(1.0, 3.0, 2.0, 4.0, 6.0, 5.0, 7.0, 8.0).zipWithIndex.map { case (y, i) => (i + 1.0, y) }.toDF("x", "y")
    val iso = train("isotonicregression.behavior.IsotonicRegressionBehavior", steps,
      Map("x" -> "prediction", "y" -> "label"), "isotonic" -> "true")
    val byX = iso.dataset().select("x", "prediction").as[(Double, Double)].collect().sortBy(_._1).map(_._2).toSeq
    assertEquals(Seq(1.0, 2.5, 2.5, 4.0, 5.5, 5.5, 7.0, 8.0), byX)
    val shown = insight[IsotonicRegressionInsightData](iso).getShowInfo.asScala.map(_.asScala.map(_.doubleValue))
    assertEquals(Seq(1.0, 2.5, 2.5, 4.0, 5.5, 5.5, 7.0, 8.0), shown(1))

    // y jumps from 0 to 10 at x = 10; z says nothing
    val jump = (1 to 20).map(i => (i.toDouble, (i * 7 % 5).toDouble, if (i > 10) 10.0 else 0.0)).toDF("x", "z", "y")
    val rf = train("randomforest.behavior.RandomForestBehavior", jump,
      Map("x" -> "prediction", "z" -> "prediction", "y" -> "label"), "maxBins" -> "32", "numTrees" -> "5",
      "maxDepth" -> "3", "featureSubsetStrategy" -> "all", "impurity" -> "variance", "seed" -> "1", "isShowVarImportance" -> "true")
    val preds = rf.dataset().select("x", "prediction").as[(Double, Double)].collect().toMap
    assertEquals(0.0, preds(1.0), 1e-9)
    assertEquals(10.0, preds(20.0), 1e-9)
    val ri = insight[RandomForestRegressionInsightData](rf)
    assertTrue(ri.getTreeString, ri.getTreeString.contains("If (x <= "))
    assertTrue(ri.getVar2Importance.get("x") > 0.9)
  }

  @Test
  def kernelMachinesAndNetworkFitTheCurve(): Unit = {
    // y = x² + 1 on [-1, 1]: the default kernel (x·y + 1)² holds it
    val square = (-10 to 10).map(i => (i / 10.0, i * i / 100.0 + 1)).toDF("x", "y")
    val roles = Map("x" -> "prediction", "y" -> "label")
    val svm = train("svmregression.behavior.SvmRegressionBehavior", square, roles, "standardization" -> "None",
      "normalMinValue" -> "0", "normalMaxValue" -> "1", "regParam" -> "0.001", "maxIter" -> "1000",
      "isShowVarImportance" -> "false")
    val eps = 0.1 * math.sqrt({ val ys = (-10 to 10).map(i => i * i / 100.0); val m = ys.sum / ys.length; ys.map(v => (v - m) * (v - m)).sum / ys.length })
    assertTrue(maxError(svm) <= eps + 1e-3)
    val si = insight[SvmRegressionInsightData](svm)
    assertEquals(si.getWeightsArray.size, si.getSample.size)
    assertTrue(si.getSample.size > 0 && si.getSample.size < 21)
    assertReloads(svm, square)

    // y = 3·x1 + 2 with x2 unused: keeping one coefficient, the L1/L2 fit keeps x1's
    val lin = (0 to 20).map(i => (i / 10.0, (i * 7 % 5) / 5.0, 3 * i / 10.0 + 2)).toDF("x1", "x2", "y")
    val l1 = train("l1l2regularization.behavior.L1L2RegularizationBehavior", lin,
      Map("x1" -> "prediction", "x2" -> "prediction", "y" -> "label"), "standardization" -> "None", "normalMinValue" -> "0",
      "normalMaxValue" -> "1", "isLambdaSetted" -> "true", "maxIter" -> "20000", "sparseK" -> "1", "regParam" -> "0.0001",
      "kernelFunction" -> "linear", "kernelParam" -> "1", "stepSize" -> "1", "isShowVarImportance" -> "false")
    val li = insight[L1l2RegressionInsightData](l1)
    assertEquals(3.0, li.getCoefs.get(0), 0.01)
    assertEquals(0.0, li.getCoefs.get(1), 0)
    assertEquals(2.0, li.getInterp, 0.02)
    assertTrue(li.getSamples.isEmpty)
    assertReloads(l1, lin)

    val nn = train("bpneuralnetwork.behavior.BPNeuralNetworkBehavior", square, roles, "standardization" -> "None",
      "normalMinValue" -> "0", "normalMaxValue" -> "1", "layer1Set" -> "1", "layer1" -> "4", "layer2" -> "3",
      "maxIter" -> "3000", "tolerance" -> "1e-12", "miniBatch" -> "7", "stepSize" -> "0.5", "isShowVarImportance" -> "true")
    assertTrue(maxError(nn).toString, maxError(nn) < 0.05)
    val ni = insight[BPNeuralNetworkInsightData](nn)
    assertEquals(Seq(1, 4, 1), ni.getLay.asScala.map(_.intValue))
    assertEquals(Seq(4, 1), Seq("0", "1").map(ni.getWeightMap.get(_).size))
    assertEquals(Seq("x"), ni.getInputLabelArr.asScala)
    assertEquals(Seq("y"), ni.getOutputLabelArr.asScala)
    assertEquals(1.0, ni.getVar2Importance.get("x"), 1e-9)
    assertReloads(nn, square)
  }

  @Test
  def missingLabelStopsTheOperator(): Unit = {
    val run = runOperator(pkg + "randomforest.behavior.RandomForestBehavior", Map("maxBins" -> "32", "numTrees" -> "2",
      "maxDepth" -> "2", "featureSubsetStrategy" -> "all", "impurity" -> "variance", "seed" -> "1",
      "isShowVarImportance" -> "false"), inputs = Seq(Seq((1.0, 2.0), (2.0, 4.0)).toDF("x", "y")),
      roles = Map("x" -> "prediction"), outPorts = Seq("exa", "model"))
    assertEquals("FAILED", run.status)
    assertEquals("ALG-E112", code(run))
  }
}
