package org.apache.spark.ml.tempo.algorithm.classification.c50tree

import org.apache.commons.math3.distribution.NormalDistribution
import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.attribute.{AttributeGroup, NominalAttribute}
import org.apache.spark.ml.classification.ProbabilisticClassificationModel
import org.apache.spark.ml.linalg.{Vector, Vectors}
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.tempo.algorithm.classification.{ClassifierSupport, LocalClassifier, LocalData}
import org.apache.spark.ml.tempo.algorithm.dataprocess.classification.C50Preprocessor
import org.apache.spark.ml.tempo.support.{DataReader, DataWriter, OperatorSupport}
import org.apache.spark.ml.util.{MLReadable, MLReader, MLWritable, MLWriter}
import org.apache.spark.sql.{DataFrame, Dataset}
import org.json4s.JsonDSL._
import org.json4s.{DefaultFormats, JValue}

import scala.collection.mutable

/** C5.0-style decision tree: gain ratio, many-way splits of text features, error-based pruning. */
object C50ClassificationOperator {

  /**
    * @param pruningDegree confidence factor of the pruning, in (0, 1): smaller prunes more
    * @return model [C50PreprocessorModel, tree (uid "C50DecisionTree..."), ModelPredictor], scored
    *         data, the tree as text, variable importance
    */
  def C50DecisionTreeClassifierOperator(features: Array[String], label: String, df: Dataset[_], pruningDegree: Double,
                                        minInstancesPerNode: Int, isShowVarImportance: Boolean, isOutPutProb: Boolean)
  : (PipelineModel, DataFrame, String, mutable.Map[String, Double]) = {
    val (model, scored) = OperatorSupport.classification(features, label, df, "None", 0, 1, isOutPutProb, new C50Preprocessor()) { c =>
      new LocalClassifier[C50TreeModel]("C50DecisionTree", c, data => C50TreeModel.fit(data, pruningDegree, minInstancesPerNode))
    }
    val pre = ClassifierSupport.preprocessModel(model)
    val levels = pre.categoricalLevels.toMap
    val tree = OperatorSupport.algorithmModel[C50TreeModel](model)
      .describe(pre.slotNames, pre.slotNames.map(n => levels.getOrElse(n, null)), pre.labels)
    (model, scored, tree, ClassifierSupport.importance(isShowVarImportance, model, df))
  }
}

/**
  * Node of the tree: training class counts; if split, on `feature` either by value (`nominal`: one
  * child per level index) or at `threshold` (children: <=, >).
  */
case class C50Node(counts: Array[Double], feature: Int = -1, nominal: Boolean = false, threshold: Double = 0,
                   children: Array[C50Node] = Array()) {
  def isLeaf: Boolean = children.isEmpty

  def n: Double = counts.sum

  def errors: Double = n - counts.max

  /** The child a value goes to; a missing or unknown value goes to the largest child. */
  def child(v: Double): C50Node =
    if (v.isNaN || (nominal && (v < 0 || v >= children.length))) children.maxBy(_.n)
    else if (nominal) children(v.toInt)
    else if (v <= threshold) children(0) else children(1)

  def toJson: JValue = ("counts" -> counts.toSeq) ~ ("feature" -> feature) ~ ("nominal" -> nominal) ~
    ("threshold" -> threshold) ~ ("children" -> children.toList.map(_.toJson))
}

/** Class scores are the class counts of the leaf a row reaches (of its parent for an empty leaf). */
class C50TreeModel(override val uid: String, val root: C50Node, override val numFeatures: Int)
  extends ProbabilisticClassificationModel[Vector, C50TreeModel] with MLWritable {

  override def numClasses: Int = root.counts.length

  override def predictRaw(features: Vector): Vector = {
    var node = root
    var counts = root.counts
    while (!node.isLeaf) {
      node = node.child(features(node.feature))
      if (node.n > 0) counts = node.counts
    }
    Vectors.dense(counts.clone())
  }

  override protected def raw2probabilityInPlace(rawPrediction: Vector): Vector = ClassifierSupport.normalise(rawPrediction)

  /** The tree as text: one line a branch, "|   " a level deeper, leaves "label (cases/errors)". */
  def describe(names: Array[String], levels: Array[Array[String]], labels: Array[String]): String = {
    val out = new StringBuilder
    def leaf(node: C50Node, parent: C50Node): String = {
      val votes = if (node.n > 0) node.counts else parent.counts
      s": ${labels(votes.indexOf(votes.max))} (${node.n}" + (if (node.errors > 0) s"/${node.errors})" else ")")
    }
    def walk(node: C50Node, depth: Int): Unit = node.children.zipWithIndex.foreach { case (c, i) =>
      val test = if (node.nominal) s"${names(node.feature)} = ${levels(node.feature)(i)}"
      else s"${names(node.feature)} ${if (i == 0) "<=" else ">"} ${node.threshold}"
      out ++= "|   " * depth ++= test
      if (c.isLeaf) out ++= leaf(c, node) ++= "\n" else { out ++= "\n"; walk(c, depth + 1) }
    }
    if (root.isLeaf) out ++= leaf(root, root).drop(2) ++= "\n" else walk(root, 0)
    out.toString
  }

  override def copy(extra: ParamMap): C50TreeModel = copyValues(new C50TreeModel(uid, root, numFeatures), extra).setParent(parent)

  override def write: MLWriter = new DataWriter(this, ("root" -> root.toJson) ~ ("numFeatures" -> numFeatures))
}

object C50TreeModel extends MLReadable[C50TreeModel] {

  private def log2(x: Double) = math.log(x) / math.log(2)

  private def info(counts: Array[Double]): Double = {
    val n = counts.sum
    if (n == 0) 0 else -counts.filter(_ > 0).map(c => c / n * log2(c / n)).sum
  }

  /** Upper limit of the error rate of a leaf with `e` errors in `n` cases at confidence `cf`. */
  private def pessimisticErrors(n: Double, e: Double, z: Double): Double =
    if (n == 0) 0
    else {
      val f = e / n
      n * (f + z * z / (2 * n) + z * math.sqrt(f / n - f * f / n + z * z / (4 * n * n))) / (1 + z * z / n)
    }

  /**
    * Grows the tree: at each node the split of highest gain ratio among those whose information gain
    * is at least the average (numeric splits pay log2(cuts)/n, the C4.5 correction), each split
    * leaving at least two branches of `minInstancesPerNode` rows; then prunes bottom-up, a subtree
    * becoming a leaf when the leaf's pessimistic error (confidence `cf`) is no more than the
    * subtree's.
    */
  def fit(data: LocalData, cf: Double, minInstancesPerNode: Int): C50TreeModel = {
    val x = data.x
    val y = data.y
    val k = data.numClasses
    val d = x.head.length
    val minCases = math.max(minInstancesPerNode, 1)
    val attrs = AttributeGroup.fromStructField(data.dataset.schema(data.cols.features)).attributes
    val levels: Array[Int] = Array.tabulate(d)(j => attrs.map(_(j)) match {
      case Some(a: NominalAttribute) => a.getNumValues.getOrElse(0)
      case _ => 0
    })
    def countsOf(idx: Seq[Int]): Array[Double] = {
      val c = new Array[Double](k)
      idx.foreach(i => c(y(i)) += 1)
      c
    }
    // (gain, gain ratio, split node without children, branches)
    def candidate(idx: Array[Int], j: Int, base: Double): Option[(Double, Double, C50Node, Array[Array[Int]])] = {
      val n = idx.length.toDouble
      if (levels(j) > 0) {
        val branches = Array.tabulate(levels(j))(v => idx.filter(i => x(i)(j) == v))
        if (branches.count(_.length >= minCases) < 2) None
        else {
          val gain = base - branches.map(b => b.length / n * info(countsOf(b))).sum
          val split = info(branches.map(_.length.toDouble))
          Some((gain, if (split > 0) gain / split else 0, C50Node(Array.empty, j, nominal = true), branches))
        }
      } else {
        val sorted = idx.sortBy(i => x(i)(j))
        val left = new Array[Double](k)
        val total = countsOf(idx)
        var best: (Double, Int) = (Double.NegativeInfinity, -1)
        var cuts = 0
        for (p <- 0 until sorted.length - 1) {
          left(y(sorted(p))) += 1
          if (x(sorted(p))(j) < x(sorted(p + 1))(j)) {
            cuts += 1
            if (p + 1 >= minCases && sorted.length - p - 1 >= minCases) {
              val right = total.indices.map(c => total(c) - left(c)).toArray
              val gain = base - ((p + 1) / n * info(left) + (n - p - 1) / n * info(right))
              if (gain > best._1) best = (gain, p)
            }
          }
        }
        if (best._2 < 0) None
        else {
          val p = best._2
          val gain = best._1 - log2(cuts) / n
          val split = info(Array(p + 1.0, n - p - 1))
          Some((gain, gain / split, C50Node(Array.empty, j, threshold = (x(sorted(p))(j) + x(sorted(p + 1))(j)) / 2),
            Array(sorted.take(p + 1), sorted.drop(p + 1))))
        }
      }
    }
    def grow(idx: Array[Int]): C50Node = {
      val counts = countsOf(idx)
      val base = info(counts)
      val candidates = if (base == 0 || idx.length < 2 * minCases) Nil
      else (0 until d).flatMap(j => candidate(idx, j, base)).filter(_._1 > 0)
      if (candidates.isEmpty) C50Node(counts)
      else {
        val average = candidates.map(_._1).sum / candidates.length
        val (_, _, split, branches) = candidates.filter(_._1 >= average - 1e-12).maxBy(_._2)
        split.copy(counts = counts, children = branches.map(grow))
      }
    }
    val z = new NormalDistribution().inverseCumulativeProbability(1 - cf)
    // (pruned node, its estimated errors)
    def prune(node: C50Node): (C50Node, Double) = {
      val asLeaf = pessimisticErrors(node.n, node.errors, z)
      if (node.isLeaf) (node, asLeaf)
      else {
        val pruned = node.children.map(prune)
        val subtree = pruned.map(_._2).sum
        if (asLeaf <= subtree + 0.1) (C50Node(node.counts), asLeaf)
        else (node.copy(children = pruned.map(_._1)), subtree)
      }
    }
    new C50TreeModel(data.uid, prune(grow(x.indices.toArray))._1, d)
  }

  private def node(j: JValue): C50Node = {
    implicit val formats: DefaultFormats.type = DefaultFormats
    C50Node((j \ "counts").extract[Seq[Double]].toArray, (j \ "feature").extract[Int], (j \ "nominal").extract[Boolean],
      (j \ "threshold").extract[Double], (j \ "children").children.map(node).toArray)
  }

  override def read: MLReader[C50TreeModel] = new DataReader(classOf[C50TreeModel], (uid, data, _) => {
    implicit val formats: DefaultFormats.type = DefaultFormats
    new C50TreeModel(uid, node(data \ "root"), (data \ "numFeatures").extract[Int])
  })
}
