/*
 * Runs a one-way analysis of variance on an input dataset and publishes the results on several
 * ports. execute reads the "exa" input, checks the "y" and "factor" columns for nulls, runs Anova
 * and keeps it in the anova field. It then turns the "factors" and "error" elements of its result
 * tree into a five-row statistics table on "out". It also passes the input through on "exa" and
 * "graph". generateGraphInsight reads the same stored result tree, so it depends on execute having
 * run first on this instance.
 */
package com.valdarex.tempo.mine.cloud.statistics.anova.behavior

import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.base.utils.NullDetection
import com.valdarex.tempo.mine.cloud.graph.util.GraphBehavior
import com.valdarex.tempo.mine.cloud.statistics.anova.{AnovaInsightData, FactorData}
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta._
import org.apache.spark.ml.tempo.chart.statistics.anova.Anova
import org.apache.spark.sql.Row
import org.apache.spark.sql.types._

class AnovaBehavior extends GraphBehavior {

  def execute(execution: Execution): Unit = {
    val mDset: MineDataSet = getInPortValue("exa").asInstanceOf[MineDataSet]
    val graphDset: MineGraphDataSet = new MineGraphDataSet

    if (null == mDset) throw new MineException("the value of exa port is null")
    val dataDf = mDset.getData
    var cols = Array[String]()
    cols :+= getString("y")
    cols :+= getString("factor")
    // Both the response column and the factor column are checked, since the analysis needs each of
    // them.
    NullDetection.checkNull(dataDf, cols)
    this.anova = new Anova()
      .setFactor(getString("factor"))
      .setY(getString("y"))

    anova.transform(dataDf)
    graphDset.setData(mDset.getData)
    setOutPortValue("graph",graphDset)

    setOutPortValue("exa", mDset)

    // The result tree read here is also read later by generateGraphInsight.
    val root = anova.root
    val factors = root.element("factors")
    val error = root.element("error")

    // Each row holds a statistic label, the factor's value and the error's value, in the same
    // order as the schema below.
    var statDf:Seq[Seq[Any]] = Seq()
    statDf :+= Seq("自由度", factors.attributeValue("degree").toDouble, error.attributeValue("degree").toDouble)
    statDf :+= Seq("平方和", factors.attributeValue("SS").toDouble, error.attributeValue("SS").toDouble)
    statDf :+= Seq("均方", factors.attributeValue("MS").toDouble, error.attributeValue("MS").toDouble)
    // F and p apply only to the factor, so the error cell is null; that is why the errorvalue
    // column is nullable.
    statDf :+= Seq("F值", factors.attributeValue("f").toDouble, null)
    statDf :+= Seq("p值", factors.attributeValue("p").toDouble, null)

    val fields = Array(
      new StructField("indexs", StringType, true),
      new StructField("factor_"+getString("factor"), DoubleType, true),
      new StructField("errorvalue", DoubleType, true)
    )
    val schema = new StructType(fields)
    // One partition is enough for the five small rows.
    val rdd = dataDf.sparkSession.sparkContext.parallelize(statDf,1).map(Row.fromSeq(_))
    val statsDf = dataDf.sparkSession.createDataFrame(rdd, schema)

    val meta: Meta = new Meta
    val role: String = "regular"
    // The attribute positions 0, 1 and 2 match the column order of the schema.
    var attribute: Attribute = new Attribute("indexs", "indexs", "STRING", role, 0)
    meta.addAttribute(attribute)
    this.labelName = this.getString("factor")
    var name: String = "factor_" + getString("factor")
    attribute = new Attribute(name, name, "DOUBLE", role, 1)
    meta.addAttribute(attribute)
    
    attribute = new Attribute("errorvalue", "errorvalue", "DOUBLE", role, 2)
    meta.addAttribute(attribute)
    
    val dataSet: MineDataSet = new MineDataSet
    dataSet.setMeta(meta)
    dataSet.setData(statsDf)
    this.setOutPortValue("out", dataSet)
    statsDf.show()
    execution.status("RUNNING")
  }

  /**
   * Builds insight data from the stored result tree, adding the "total" element, which execute
   * does not output. Attribute values are passed on as raw strings, not parsed to doubles.
   */
  override def generateGraphInsight(execution: Execution, port: String): AnovaInsightData = {
    val insightData = new AnovaInsightData(port)
    val mDset: MineDataSet = getInPortValue("exa").asInstanceOf[MineDataSet]
    val graphDset: MineGraphDataSet = new MineGraphDataSet
    graphDset.setData(mDset.getData)
    val root = anova.root
    val factors = root.element("factors")
    var factorData = new FactorData()
    factorData.setFactorA(getString("factor"))
    factorData.setDegree(factors.attributeValue("degree"))
    factorData.setSquarePlus(factors.attributeValue("SS"))
    factorData.setSquareAvg(factors.attributeValue("MS"))
    factorData.setfValue(factors.attributeValue("f"))
    factorData.setpValue(factors.attributeValue("p"))
    insightData.setFactorA(factorData)

    val error = root.element("error")
    factorData = new FactorData()
    // The error entry has no factor name, F value or p value, because these belong only to the
    // factor.
    factorData.setDegree(error.attributeValue("degree"))
    factorData.setSquarePlus(error.attributeValue("SS"))
    factorData.setSquareAvg(error.attributeValue("MS"))
    insightData.setError(factorData)

    val total = root.element("total")
    factorData = new FactorData()
    factorData.setDegree(total.attributeValue("degree"))
    factorData.setSquarePlus(total.attributeValue("SS"))
    insightData.setTotal(factorData)

    insightData

  }

  /**
   * Set by execute and read by generateGraphInsight; it stays null until execute runs.
   */
  var anova: Anova = null
  var labelName: String = null
}
