/*
 * Runs a sub-process once for each distinct value of a chosen column, then merges what those runs
 * return. execute reads the frame from the first in-port, can append a row-index column, and
 * splits the rows by the loop column's value. For each group it stamps the sub-process XML with a
 * cycle label and executes it with that group as input. combine then gathers the results by output
 * port: datasets are unioned after schema checks, and models are wrapped in one Loop pipeline.
 * generateModelInsight reads the counters and labels that execute leaves behind.
 */
package com.valdarex.tempo.mine.cloud.control.loop.loopsampledata.behavior

import java.util
import javax.xml.parsers.SAXParserFactory

import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.base.utils.MineBaseUtil
import com.valdarex.tempo.mine.cloud.control.loop.loopsampledata.LoopsampledataInsight
import com.valdarex.tempo.mine.operator.datameta.{MineDataSet, Model}
import com.valdarex.tempo.mine.operator.impl.{ControlBehavior, ControlNodeImpl}
import org.apache.spark.ml.Pipeline
import org.apache.spark.ml.tempo.control.loop.Loop
import org.apache.spark.sql.{DataFrame, Row}
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{LongType, StructField, StructType}
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.Meta
import scala.collection.JavaConversions._
import com.valdarex.tempo.mine.server.executor.Executor
import scala.xml.transform.{RewriteRule, RuleTransformer}
import scala.xml.{Elem, MetaData, Node, NodeSeq, Null, UnprefixedAttribute, XML}

class LoopSampledataBehavior extends ControlBehavior {

  /**
   * Shared across cycles: getParms overwrites the same port keys on every call.
   */
  private var inParam: util.HashMap[String, AnyRef] = new util.HashMap[String, Object]()
  private var outParam: util.HashMap[String, AnyRef] = new util.HashMap[String, Object]()
  private var loopCol: String = "loopCol"
  private var oriMeta: Meta = null

  private var filedClasses: util.ArrayList[String] = new util.ArrayList[String]()
  /**
   * Incremented after each successful sub-process run; labels are kept only while it is below 10.
   */
  private var cycleNum : Int =0
  /**
   * Name of the optional row-index column; execute passes it through MineBaseUtil.verifyCol
   * against the input frame before using it.
   */
  private var newId: String =  "loopsampledata_id"
  /**
   * Also stores a clone of the port's meta in oriMeta, which getParms clones again for every
   * cycle.
   */
  def getDataFromPort(portIndex:Int): DataFrame ={
    val currentNode: ControlNodeImpl = this.getNode.asInstanceOf[ControlNodeImpl]
    val inScopes = currentNode.getInScope
    val outScopes = currentNode.getOutScope
    val subProcessXML = currentNode.getContentXML
    val port = inScopes.get(portIndex).asInstanceOf[String]
    val inDataSet = getInPortValue(port).asInstanceOf[MineDataSet]
    oriMeta=inDataSet.getMeta.clone()
    inDataSet.getData.asInstanceOf[DataFrame]
  }

  /**
    * 按循环列的取值切分为多个df
    * @param df 传入的df
    * @return 循环列取值到对应df的映射
    */
  def splitDf(df:DataFrame):Map[String,DataFrame] = {
    // Wraps each row's value in a set and unions the sets, so values a, b, a give Set(a, b).
    // reduce fails on an empty RDD, which is why execute rejects empty frames first.
    val key = df.select(loopCol).rdd.map(x=>x.toSeq.toSet).reduce(_++_)
    key.map(x=>{
      // A null value aborts with ALG-E189, because an equality filter against null matches no
      // rows.
      if(null ==x){
        val ex: MineException = new MineException
        ex.setCode("ALG-E189")
        throw ex
      }
      (x.toString,df.filter(col(loopCol)===x).select("*"))}).toMap
  }

  /**
    * dfA和dfB检查schema一致和列名一致性
    * @param dfA 传入的df
    * @param dfB 传入的df
    */
  def checkDf(dfA:DataFrame,dfB:DataFrame):Unit={

    val sca= dfA.schema
    val scb= dfB.schema
    if(sca.fields.length != scb.fields.length ){ val ex: MineException = new MineException
      ex.setCode("ALG-E190")
      throw ex}

    val lenA =dfA.columns.toSet
    val lenB =dfB.columns.toSet
    val lenUnion = lenA ++ lenB
    // If dfB has a name that is not in dfA, the union grows past dfA's set. Since union is
    // positional, column order is not checked.
    if(lenA.size!=lenUnion.size){val ex: MineException = new MineException
      ex.setCode("ALG-E191")
      throw ex}

  }

  /**
    * 按输出端口合并各次循环的结果
    */
  def combine(res:Array[(String,Array[(String,Object)])],df:DataFrame)={
      // Pivots per-cycle results into port -> [(label, value)]. For example, a:[(out1,d1)] and
      // b:[(out1,d2)] give out1 -> [(a,d1),(b,d2)]. The first value's type picks the merge used
      // for the whole port.
      res.flatMap(x=>x._2.map(y=>(y._1,(x._1,y._2)))).groupBy(_._1).map(x=>(x._1,x._2.map(_._2))).map{case(po,value)=>
      val firstValue=value(0)._2
      // Unions the frames pairwise after checkDf and stores the result in the first dataset
      // object.
      val res = firstValue match {case x: MineDataSet => val tmp =value.map(_._2.asInstanceOf[MineDataSet].getData.asInstanceOf[DataFrame]).reduce((x,y)=>{checkDf(x,y);x.union(y)});x.setData(tmp);x
      case y:Model =>
        val nodeConfigId = getNode.getNodeConfigId
        val nodeId=getNode.getId
        val modelKey = value.map(_._1)
        val models = value.map(x => (x._2: Any))
        // Each cycle's model is keyed by its loop-column value, and the Loop stage is fitted on
        // the full frame.
        val loop: Loop = new Loop("Loop", models).setloopCol(loopCol).setModelKey(modelKey)
        val pipeline = new Pipeline().setStages(Array(loop))
        val model = pipeline.fit(df)
        new Model(nodeConfigId,nodeId,model)
      case _ =>1.0
      }
      (po,res)}
  }

  /**
   * For one group, every dataset in-port object gets dfTmp, a fresh meta clone and newId as its
   * only middle column. Other in-port values pass through unchanged, and all out-ports are reset
   * to null.
   */
  def getParms(dfTmp:DataFrame)={
    val currentNode: ControlNodeImpl = this.getNode.asInstanceOf[ControlNodeImpl]
    val subProcessXML = currentNode.getContentXML
    val inScopes = currentNode.getInScope
    val outScopes = currentNode.getOutScope

    if (inScopes.size > 0) {
      //有输入桩
      for (i <- 0 until inScopes.size) {
        val port: String = inScopes.get(i).asInstanceOf[String]
        val portValue=getInPortValue(port) match {
          case x:MineDataSet => x.setData(dfTmp)
            x.setMeta(oriMeta.clone())
            val list =new util.ArrayList[String]()
            list.add(newId)
            x.setMiddleColumns(list)
            x
          case x:Any =>getInPortValue(port)
        }
        inParam.put(port, portValue
        )
      }
    }
    for (i <- 0 until outScopes.size) {
      val port: String = outScopes.get(i).asInstanceOf[String]
      outParam.put(port, null)
    }
    (inParam,outParam)
  }
  def execute(execution:Execution): Unit = {
    loopCol= getString("loopCol")
    val currentNode: ControlNodeImpl = this.getNode.asInstanceOf[ControlNodeImpl]

    var df = getDataFromPort(0)
    newId= MineBaseUtil.verifyCol(newId,df)
    val ifOriginOrder = getBoolean("ifOriginOrder")
    if(ifOriginOrder){
      // 追加行号列，用于恢复原始顺序
      val count=df.count()
      val rdd =df.rdd
      val sc =df.sparkSession.sparkContext
      // zipWithIndex numbers the rows consecutively in partition order, so the outputs can later
      // be sorted back into input order.
      val rowRDD=rdd.zipWithIndex()
          .map(row=>Row.fromSeq(row._1.toSeq :+ row._2))
      df=df.sparkSession.createDataFrame(rowRDD,new StructType(df.schema.fields :+ StructField(newId,LongType,false)))
    }

    // Rejecting an empty frame here also keeps splitDf's reduce from failing.
    if(df.count()==0){ val ex: MineException = new MineException
      ex.setCode("ALG-E188")
      throw ex }
    val dfMap = splitDf(df)
    if(dfMap.size >20) {
      execution.log("系统检测执行循环次数超过20次，请耐心等待。")
    }
    val loopRes=dfMap.toArray.map { case (lo, dftmp) =>
      var label = lo
    // A label longer than 20 characters is cut to 20 and followed by "...".
    if(label.length>20){label=label.substring(0,20)+"..."}
      if(cycleNum < 10){
      filedClasses.add(label)
      }
      val parms = getParms(dftmp)
      // Hyphens become "|" so the hyphen before the index stays unambiguous: "a-b" in cycle 3
      // gives "a|b-3".
      val label1=label.replaceAll("\\-","\\|")
      // For the first 10 cycles, flowIsView is written as true.
      val rule = new RuleTransformer(new ProcessInsinght(label1+"-"+cycleNum.toString,cycleNum <10))
      val subProcessXML = currentNode.getContentXML
      // 禁用外部实体和外部DTD的加载
      val parserFactory = SAXParserFactory.newInstance()
      parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
      parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
      parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
      // The XML is parsed afresh for each cycle, with external entities and DTD loading disabled.
      val xml = XML.withSAXParser(parserFactory.newSAXParser()).loadString(subProcessXML)
      val paramXml=rule.transform(xml)
      val subProcess: String = paramXml(0).toString()

      var resTmp:Array[(String,Object)]=Array()
      try {
       // Dataset outputs are stored as clones, and models are re-wrapped with the same producer
       // ids and data. Prepending leaves resTmp in reverse order.
       Executor.excute(subProcess, parms._1, parms._2).map{case(x,y)=> y match{
          case z:MineDataSet => resTmp =(x,z.clone())+:resTmp
          case w:Model => resTmp =(x,new Model(w.getProducerNodeTypeId,w.getProducerNodeId,w.getData))+:resTmp
          case _ => resTmp =(x,y)+:resTmp
        }}
          } catch {
        // Any failure becomes ALG-E192 carrying the label, and cycleNum is not advanced.
        case e: Throwable =>
          val ex: MineException = new MineException("", e)
          ex.setCode("ALG-E192")
          ex.putCustomMessage("label",(label1))
          throw ex
      }
      cycleNum = cycleNum +1
      (lo,resTmp)

    }

    val portValue = combine(loopRes, df)
    portValue.foreach(x => {
      val (po, obj) = x
      val pv = obj match {
        case x: MineDataSet =>
          val tmpDf =x.getData.asInstanceOf[DataFrame]
          // Sorting happens only if the index column survived into this output; the column is then
          // dropped.
          if(ifOriginOrder &&tmpDf.columns.contains(newId)) {
            x.setData(tmpDf.orderBy(newId).drop(newId))
          }
          x
        case y: Any => y}
      setOutPortValue(po, pv)
    })
  }

  /**
   * Reports the values that the last execute left in cycleNum, loopCol and filedClasses.
   */
  override def generateModelInsight(execution:Execution,port:String): LoopsampledataInsight = {

    val insightdata = new LoopsampledataInsight(port)
    insightdata.setCycleNums(cycleNum)
    insightdata.setFiledName(loopCol)
    insightdata.setFiledClasses(filedClasses)
    insightdata
  }
}

/**
 * Adds cycleLabel and flowIsView attributes to each element labelled process and leaves other
 * nodes unchanged. Using % replaces any existing attribute with the same key.
 */
class ProcessInsinght(cycleLabel: String,subInsight:Boolean) extends RewriteRule {
  override def transform(n: Node): Seq[Node] = n match {
    case e: Elem if e.label=="process" => {
      val attributes: MetaData = e.attributes
      val child: NodeSeq = e.child
      val nattr = new UnprefixedAttribute("cycleLabel",cycleLabel,Null)
      val ele = e % nattr
      val iattr =new UnprefixedAttribute("flowIsView", subInsight.toString, Null)
      ele % iattr
    }
    case x => x
  }
}
