/*
 * Runs a canonical correlation analysis between two column groups of the dataset on the "exa"
 * port, using Pearson correlation and a component count capped by both group sizes. The input
 * dataset passes through unchanged on "exa", and the fitted model goes out on "graph". The model's
 * summary and vector attributes, held as " : "-separated strings, are flattened into a long table
 * of (tableType, line, cols, vals) rows on "out". generateGraphInsight reads the model kept by
 * execute, so execute must run first.
 */
package com.valdarex.tempo.mine.cloud.statistics.canonicalcorr.behavior

import com.valdarex.tempo.com.valdarex.tempo.mine.cloud.statistics.canonicalcorr.CanonicalCorrInsightData
import com.valdarex.tempo.mine.cloud.graph.util.GraphBehavior
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{Attribute, Meta, MineDataSet, MineGraphDataSet}
import org.apache.spark.ml.tempo.chart.statistics.canonicalcorr.CanonicalCorr
import org.apache.spark.sql.types.{DoubleType, StringType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Row}

import scala.collection.JavaConversions.mapAsScalaMap

class CanonicalCorrBehavior extends GraphBehavior{
  /**
   * Stays null until execute assigns it; generateGraphInsight dereferences it.
   */
  var model: CanonicalCorr = null
  def execute(execution: Execution): Unit = {
    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
    val df = mDset.getData.asInstanceOf[DataFrame]

    // Only the map values are kept, in the map's iteration order; this order fixes which column
    // each coefficient below is paired with.
    val colSetA = mapAsScalaMap(getMap("colSetA")).map(_._2).toArray
    val colSetB = mapAsScalaMap(getMap("colSetB")).map(_._2).toArray
    var num = getInt("num")
    // The count is clamped to the smaller group, e.g. num=5 with 3 A-columns and 4 B-columns
    // becomes 3.
    if(num>colSetA.length) num=colSetA.length
    if(num>colSetB.length) num=colSetB.length
    model = new CanonicalCorr("CanonicalCorr")
      .setColSetA(colSetA)
      .setColSetB(colSetB)
      .setMethod("pearson")
      .setK(num)
    // The returned value is unused; the statistics are read from model.root() after this call.
    model.transform(df)
    setOutPortValue("exa",mDset)

    val graphDset=new MineGraphDataSet()
    graphDset.setData(model)
    setOutPortValue("graph",graphDset)

    //统计输出
    val root = model.root()
    // Each entry is one output row: table label, row key, column label, Double value, matching the
    // schema built below.
    var canoDf=Seq[Seq[Any]]()
    val summarize = root.element("summarize")
    // Summary values are not sliced by num; each entry gives one row keyed 1, 2, … in order.
    val corrVW = summarize.attribute("corrVW").getValue.split(" : ")
    for(i<- 0 until corrVW.length){
      canoDf:+=Seq("典型相关系数",(i+1).toString,"典型相关系数",corrVW(i).toDouble)
    }

    val eigvalue = summarize.attribute("eigvalue").getValue.split(" : ")
    for(i<- 0 until eigvalue.length){
      canoDf:+=Seq("典型相关系数",(i+1).toString,"特征值",eigvalue(i).toDouble)
    }

    val proportion = summarize.attribute("proportion").getValue.split(" : ")
    for(i<- 0 until proportion.length){
      canoDf:+=Seq("典型相关系数",(i+1).toString,"比例",proportion(i).toDouble)
    }

    val accumulate = summarize.attribute("accumulate").getValue.split(" : ")
    for(i<- 0 until accumulate.length){
      canoDf:+=Seq("典型相关系数",(i+1).toString,"累积",accumulate(i).toDouble)
    }

    val vector = root.element("vector")
    // Only the first num vectors are kept. Each must hold at least colSetA.length numbers, or
    // value(i) throws.
    val eiVectorA = vector.attribute("eiVectorA").getValue.split(" : ").slice(0,num)
    var idx=1
    eiVectorA.foreach(x=>{
      // Empty tokens are dropped, so runs of spaces between numbers do not shift indices.
      val value=x.split(" ").filter(!_.isEmpty)
      for(i<- 0 until colSetA.length){
        canoDf:+=Seq("第一组变量的原始典型系数",colSetA(i),"V"+idx,value(i).toDouble)
      }
      idx+=1
    })

    // Same layout as the A vectors, but the rows are labelled with B columns and W1, W2, ….
    val eiVectorB = vector.attribute("eiVectorB").getValue.split(" : ").slice(0,num)
    idx=1
    eiVectorB.foreach(x=>{
      val value=x.split(" ").filter(!_.isEmpty)
      for(i<- 0 until colSetB.length){
        canoDf:+=Seq("第二组变量的原始典型系数",colSetB(i),"W"+idx,value(i).toDouble)
      }
      idx+=1
    })

    val corrXW = vector.attribute("corrXW").getValue.split(" : ").slice(0,num)
    idx=1
    corrXW.foreach(x=>{
      val value=x.split(" ").filter(!_.isEmpty)
      for(i<- 0 until colSetA.length){
        canoDf:+=Seq("第一组变量与其典型变量之间的相关性",colSetA(i),"V"+idx,value(i).toDouble)
      }
      idx+=1
    })

    // corrXW rows use A columns with V labels; these use B columns with W labels.
    val corrYV = vector.attribute("corrYV").getValue.split(" : ").slice(0,num)
    idx=1
    corrYV.foreach(x=>{
      val value=x.split(" ").filter(!_.isEmpty)
      for(i<- 0 until colSetB.length){
        canoDf:+=Seq("第二组变量与其典型变量之间的相关性",colSetB(i),"W"+idx,value(i).toDouble)
      }
      idx+=1
    })

    // The field order must match the Seq order in canoDf, since Row.fromSeq maps by position.
    val fields = Array(StructField("tableType", StringType, true),StructField("line", StringType, true),StructField("cols", StringType, true),StructField("vals", DoubleType, true))
    val schema = StructType(fields)
    val rdd = df.sparkSession.sparkContext.parallelize(canoDf).map(Row.fromSeq(_))

    //创建statsDf
    val statsDf = df.sparkSession.createDataFrame(rdd, schema)
    // Attribute indices 0–3 mirror the schema's field order.
    val meta = new Meta
    val role="regular"
    var attribute = new Attribute("tableType", "tableType", "STRING", role, 0)
    meta.addAttribute(attribute)
    attribute = new Attribute("line", "line", "STRING", role, 1)
    meta.addAttribute(attribute)
    attribute = new Attribute("cols", "cols", "STRING", role, 2)
    meta.addAttribute(attribute)
    attribute = new Attribute("vals", "vals", "DOUBLE", role, 3)
    meta.addAttribute(attribute)

    val dataSet = new MineDataSet
    dataSet.setMeta(meta)
    dataSet.setData(statsDf)
    setOutPortValue("out", dataSet)
  }

  /**
   * Serializes the model's root to XML for the insight.
   */
  override def generateGraphInsight(execution: Execution, port: String): CanonicalCorrInsightData ={
    // This reads the model that execute keeps (MineDataSet.getData gives only a Dataset).
    val insight=new CanonicalCorrInsightData(port)
    val root=model.root().asXML()
    insight.setRoot(root)
    insight
  }
}
