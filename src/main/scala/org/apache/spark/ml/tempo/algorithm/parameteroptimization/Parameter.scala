package org.apache.spark.ml.tempo.algorithm.parameteroptimization

import java.io.StringReader
import java.math.{MathContext, BigDecimal => JBigDecimal}

import org.dom4j.Element
import org.dom4j.io.SAXReader

import scala.collection.JavaConverters._

/**
  * A search for the parameters of a sub-process's operators that give the smallest error `f`
  * (each evaluation trains the sub-process with the parameters written into its XML by [[getXml]]).
  * Parameter `i` is `names(i)` of type `types(i)` ("integer", "double", "category", "boolean"); its
  * candidates are `values(i)` when given, else the numbers from `minValues(i)` to `maxValues(i)`.
  */
trait Parameter {

  /** The sub-process XML with the value of every operator parameter named in `param` replaced. */
  def getXml(param: Map[String, String], subProcessXML: String): String = {
    val reader = new SAXReader()
    reader.setFeature("http://xml.org/sax/features/external-general-entities", false)
    reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    val doc = reader.read(new StringReader(subProcessXML))
    doc.selectNodes("//operator/parameter").asScala.map(_.asInstanceOf[Element]).foreach { p =>
      param.get(p.attributeValue("key")).foreach(v => p.addAttribute("value", v))
    }
    doc.getRootElement.asXML()
  }

  /** @return the parameters with the smallest `f` (the first found of equals) */
  def run(method: String, names: Array[String], types: Array[String], values: Array[Array[String]],
          minValues: Array[Double], maxValues: Array[Double], steps: Array[Double], scales: Array[Int],
          f: Map[String, String] => Double): Map[String, String]
}

/** The space searched: per parameter its listed candidates, or its numeric range. */
class ParameterSpace(val names: Array[String], types: Array[String], values: Array[Array[String]],
                     minValues: Array[Double], maxValues: Array[Double]) {

  require(names.nonEmpty, "no parameter to search")

  def size: Int = names.length

  /** The candidates listed for parameter i (none: it takes a range). */
  def listed(i: Int): Array[String] =
    if (values != null && i < values.length && values(i) != null) values(i).map(_.trim).filter(_.nonEmpty) else Array.empty

  def min(i: Int): Double = minValues(i)

  def max(i: Int): Double = maxValues(i)

  /** Parameter i's value from a number: integers are rounded, doubles kept to 12 significant digits. */
  def format(i: Int, v: Double): String =
    if (types(i) == "integer") math.round(v).toString
    else new JBigDecimal(v).round(new MathContext(12)).stripTrailingZeros().toPlainString

  /** Parameter i at position u in [0, 1]: a listed candidate, or a point of its range. */
  def at(i: Int, u: Double): String = {
    val l = listed(i)
    if (l.nonEmpty) l(math.min((u * l.length).toInt, l.length - 1))
    else format(i, min(i) + u * (max(i) - min(i)))
  }

  /** Position in [0, 1] of parameter i's value (the inverse of [[at]], used as the coordinate of a point). */
  def position(i: Int, value: String): Double = {
    val l = listed(i)
    if (l.nonEmpty) (l.indexOf(value) + 0.5) / l.length
    else if (max(i) == min(i)) 0.5 else (value.toDouble - min(i)) / (max(i) - min(i))
  }

  def point(coordinates: Seq[Double]): Map[String, String] = names.indices.map(i => names(i) -> at(i, coordinates(i))).toMap

  def coordinates(param: Map[String, String]): Array[Double] = names.indices.map(i => position(i, param(names(i)))).toArray
}
