package org.apache.spark.ml.tempo.algorithm.classification.bayesnet

import org.apache.commons.math3.special.Gamma
import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.attribute.AttributeGroup
import org.apache.spark.ml.classification.ProbabilisticClassificationModel
import org.apache.spark.ml.linalg.{Vector, Vectors}
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.tempo.algorithm.classification.{ClassifierSupport, LocalClassifier, LocalData}
import org.apache.spark.ml.tempo.support.{DataReader, DataWriter, OperatorSupport}
import org.apache.spark.ml.util.{MLReadable, MLReader, MLWritable, MLWriter}
import org.apache.spark.sql.{DataFrame, Dataset}
import org.dom4j.DocumentHelper
import org.json4s.DefaultFormats
import org.json4s.JsonDSL._

import scala.collection.mutable
import scala.util.Random

/** Bayesian network classifier: K2 structure search, then conditional probability tables. */
object BayesNetClfOperator {

  /**
    * @param isUseADTree        count with an AD tree; the counts, so the network, are the same either way
    * @param isUseRandomOrder   K2 visits the features in a random order instead of the given one
    * @param isUseMarkovBlanket every feature is made part of the class's Markov blanket
    * @param scoreType          0 Bayes (K2), 1 BDeu, 2 MDL, 3 entropy, 4 AIC
    * @param maxNumOfParents    most parents of a node
    * @return model, scored data, the network in XMLBIF 0.3, variable importance
    */
  def BayesNetOperator(features: Array[String], label: String, df: Dataset[_], isUseADTree: Boolean, isUseRandomOrder: Boolean,
                       isUseMarkovBlanket: Boolean, scoreType: Int, maxNumOfParents: Int,
                       isShowVarImportance: Boolean): (PipelineModel, DataFrame, String, mutable.Map[String, Double]) = {
    BayesNetModel.score(scoreType)
    val (model, scored) = OperatorSupport.classification(features, label, df, "None", 0, 1) { c =>
      new LocalClassifier[BayesNetModel]("BayesNet", c, data =>
        BayesNetModel.fit(data, label, isUseRandomOrder, isUseMarkovBlanket, scoreType, maxNumOfParents))
    }
    (model, scored, OperatorSupport.algorithmModel[BayesNetModel](model).xmlBif, ClassifierSupport.importance(isShowVarImportance, model, df))
  }
}

/**
  * Node 0 is the class, node i + 1 the feature slot i, discretised at `cuts(i)` (state = number of
  * cuts below the value). `parents(v)` in table order, the last parent varying fastest;
  * `cpts(v)(config · arity(v) + state)` = P(state | parents' configuration).
  */
class BayesNetModel(override val uid: String, val cuts: Array[Array[Double]], val parents: Array[Array[Int]],
                    val cpts: Array[Array[Double]], val xmlBif: String)
  extends ProbabilisticClassificationModel[Vector, BayesNetModel] with MLWritable {

  /** Number of states of each node. */
  val arity: Array[Int] = cpts(0).length +: cuts.map(_.length + 1)

  override def numClasses: Int = cpts(0).length

  override def numFeatures: Int = cuts.length

  /** log P(class, x) for each class, as scores; probabilities are their softmax. */
  override def predictRaw(features: Vector): Vector = {
    val states = 0 +: cuts.indices.map(i => BayesNetModel.discretise(features(i), cuts(i))).toArray
    Vectors.dense((0 until numClasses).map { c =>
      states(0) = c
      parents.indices.map(v => math.log(cpts(v)(BayesNetModel.config(parents(v), arity, states) * arity(v) + states(v)))).sum
    }.toArray)
  }

  override protected def raw2probabilityInPlace(rawPrediction: Vector): Vector = ClassifierSupport.softmax(rawPrediction)

  override def copy(extra: ParamMap): BayesNetModel =
    copyValues(new BayesNetModel(uid, cuts, parents, cpts, xmlBif), extra).setParent(parent)

  override def write: MLWriter = new DataWriter(this, ("cuts" -> cuts.toSeq.map(_.toSeq)) ~
    ("parents" -> parents.toSeq.map(_.toSeq)) ~ ("cpts" -> cpts.toSeq.map(_.toSeq)) ~ ("xmlBif" -> xmlBif))
}

object BayesNetModel extends MLReadable[BayesNetModel] {

  /** Most states of a discretised feature: values beyond it are cut into equal-frequency bins. */
  val Bins = 5

  def discretise(v: Double, cuts: Array[Double]): Int = cuts.count(v > _)

  def config(parents: Array[Int], arity: Array[Int], states: Array[Int]): Int = parents.foldLeft(0)((i, p) => i * arity(p) + states(p))

  /** Local score of a node from its counts (configuration × state), n rows: higher is better. */
  def score(scoreType: Int): (Array[Array[Double]], Int) => Double = {
    def ll(c: Array[Array[Double]]) = c.map { row => val nj = row.sum; row.filter(_ > 0).map(x => x * math.log(x / nj)).sum }.sum
    def params(c: Array[Array[Double]]) = c.length * (c.head.length - 1.0)
    def dirichlet(c: Array[Array[Double]], a: Double) = c.map { row =>
      Gamma.logGamma(a * row.length) - Gamma.logGamma(a * row.length + row.sum) + row.map(x => Gamma.logGamma(a + x) - Gamma.logGamma(a)).sum
    }.sum
    scoreType match {
      case 0 => (c, _) => dirichlet(c, 1)
      case 1 => (c, _) => dirichlet(c, 1.0 / (c.length * c.head.length))
      case 2 => (c, n) => ll(c) - 0.5 * math.log(n) * params(c)
      case 3 => (c, _) => ll(c)
      case 4 => (c, _) => ll(c) - params(c)
      case other => throw new IllegalArgumentException(s"unknown score type: $other")
    }
  }

  /**
    * Features are discretised (at most [[Bins]] distinct values: one state each, else equal-frequency
    * bins). K2: the class comes first, then the features in their order (or a random one); each
    * node greedily takes as parent the earlier node that raises its score most, while the score
    * rises and it has fewer than `maxParents`. With `markovBlanket`, a feature outside the class's
    * Markov blanket gets the class as a parent. Tables: (count + ½) / (configuration count + ½·states).
    */
  def fit(data: LocalData, label: String, randomOrder: Boolean, markovBlanket: Boolean, scoreType: Int,
          maxParents: Int): BayesNetModel = {
    val n = data.x.length
    val d = data.x.head.length
    val cuts = Array.tabulate(d) { i =>
      val values = data.x.map(_(i)).sorted
      val distinct = values.distinct
      if (distinct.length <= Bins) distinct.sliding(2).filter(_.length == 2).map(p => (p(0) + p(1)) / 2).toArray
      else (1 until Bins).map(q => values(q * n / Bins - 1)).distinct.filter(_ < values.last).toArray
    }
    val states = Array.tabulate(n)(r => data.y(r) +: cuts.indices.map(i => discretise(data.x(r)(i), cuts(i))).toArray)
    val arity = data.numClasses +: cuts.map(_.length + 1)
    val local = score(scoreType)
    def counts(v: Int, ps: Array[Int]): Array[Array[Double]] = {
      val c = Array.fill(ps.map(arity).product, arity(v))(0.0)
      states.foreach(s => c(config(ps, arity, s))(s(v)) += 1)
      c
    }
    val order = 0 +: (if (randomOrder) new Random(1L).shuffle((1 to d).toList) else (1 to d).toList)
    val parents = Array.fill(d + 1)(Array.empty[Int])
    for (pos <- 1 until order.length) {
      val v = order(pos)
      var best = local(counts(v, parents(v)), n)
      var growing = true
      while (growing && parents(v).length < maxParents) {
        val options = order.take(pos).filterNot(parents(v).contains).map(z => z -> local(counts(v, parents(v) :+ z), n))
        if (options.nonEmpty && options.maxBy(_._2)._2 > best) {
          val (z, s) = options.maxBy(_._2)
          parents(v) = parents(v) :+ z
          best = s
        } else growing = false
      }
    }
    if (markovBlanket) {
      val children = (1 to d).filter(parents(_).contains(0))
      val blanket = children.toSet ++ children.flatMap(parents(_))
      for (v <- 1 to d if !blanket(v)) parents(v) = parents(v) :+ 0
    }
    val cpts = (0 to d).map { v =>
      counts(v, parents(v)).flatMap(row => row.map(x => (x + 0.5) / (row.sum + 0.5 * row.length)))
    }.toArray
    val attrs = AttributeGroup.fromStructField(data.dataset.schema(data.cols.features)).attributes
    val names = label +: Array.tabulate(d)(i => attrs.flatMap(_(i).name).getOrElse(s"x$i"))
    val outcomes = data.labels +: cuts.indices.map { i =>
      val values = data.x.map(_(i)).distinct.sorted
      if (values.length <= Bins) values.map(_.toString)
      else {
        val edges = ("-inf" +: cuts(i).map(_.toString)) :+ "inf"
        edges.indices.tail.map(e => s"(${edges(e - 1)}-${edges(e)}" + (if (e == edges.length - 1) ")" else "]")).toArray
      }
    }.toArray
    new BayesNetModel(data.uid, cuts, parents, cpts, xmlBif(names, outcomes, parents, cpts))
  }

  def xmlBif(names: Array[String], outcomes: Array[Array[String]], parents: Array[Array[Int]], cpts: Array[Array[Double]]): String = {
    val doc = DocumentHelper.createDocument()
    val network = doc.addElement("BIF").addAttribute("VERSION", "0.3").addElement("NETWORK")
    network.addElement("NAME").setText(names(0))
    names.indices.foreach { v =>
      val variable = network.addElement("VARIABLE").addAttribute("TYPE", "nature")
      variable.addElement("NAME").setText(names(v))
      outcomes(v).foreach(variable.addElement("OUTCOME").setText(_))
    }
    names.indices.foreach { v =>
      val definition = network.addElement("DEFINITION")
      definition.addElement("FOR").setText(names(v))
      parents(v).foreach(p => definition.addElement("GIVEN").setText(names(p)))
      definition.addElement("TABLE").setText(cpts(v).mkString(" "))
    }
    doc.asXML()
  }

  override def read: MLReader[BayesNetModel] = new DataReader(classOf[BayesNetModel], (uid, data, _) => {
    implicit val formats: DefaultFormats.type = DefaultFormats
    new BayesNetModel(uid, (data \ "cuts").extract[Seq[Seq[Double]]].map(_.toArray).toArray,
      (data \ "parents").extract[Seq[Seq[Int]]].map(_.toArray).toArray,
      (data \ "cpts").extract[Seq[Seq[Double]]].map(_.toArray).toArray, (data \ "xmlBif").extract[String])
  })
}
