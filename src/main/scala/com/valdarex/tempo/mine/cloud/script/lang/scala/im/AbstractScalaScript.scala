package com.valdarex.tempo.mine.cloud.script.lang.scala.im

import java.util

import com.valdarex.tempo.mine.cloud.script.lang.scala.ex.NullPortValueException
import com.valdarex.tempo.mine.operator.datameta.Model
import org.apache.spark.sql.{Dataset, Row}

trait AbstractScalaScript {

  private val outValues=new util.HashMap[String,Object];
  private val inValues=new util.HashMap[String,Object];

  /**
    * who extend this must implement custom logical method
    */
  def custom()

  /**
    * get in port value
    * @param port port name
    * @return
    */
  def getInPortValue(port:String):Object= {

    var value:Object=null;
    if(inValues!=null){
      import scala.collection.JavaConversions._

      // A missing key and a key mapped to null both give null, which the check below turns into an
      // exception.
      value=inValues.getOrElse(port,null)
    }
    if(value==null){
      throw new NullPortValueException("the port value is null or unexpected : `"+port+"`")
    }
    value
  }

  /**
    * get in port dataset
    * @param port port name
    * @return
    */
  def getInPortDataset(port:String):Dataset[Row] = {
    val value=getInPortValue(port);
    // Row is erased at runtime, so any Dataset passes this check; a value of another type fails
    // like a missing port.
    if(value==null || !value.isInstanceOf[Dataset[Row]]){
      throw new NullPortValueException("the port value is null or unexpected : `"+port+"`")
    }
    value.asInstanceOf[Dataset[Row]]
  }

  /**
    * get in port model
    * @param port port name
    * @return
    */
  def getInPortModel(port:String):Model = {
    val value=getInPortValue(port);
    if(value==null || !value.isInstanceOf[Model]){
      throw new NullPortValueException("the port value is null or unexpected : " +port)
    }
    value.asInstanceOf[Model]
  }

  /**
    * add value with out port
    * @param port
    * @param value
    */
  def setOutPortValue(port:String,value:Object):Unit={
    outValues.put(port,value)
  }

  /**
    * invoke this method and set in values
    * @param values
    */
  def setInPortValue(values:util.Map[String,Object]):Unit={
    if(values!=null){

      import scala.collection.JavaConversions._

      // Entries are merged: same keys are overwritten, others are kept from earlier calls; a null
      // map changes nothing.
      for(entry<-values){
        inValues.put(entry._1,entry._2) ;
      }
    }
  }

  def getOutValues():util.Map[String,Object]={
    // Returns the live map, so changes made by the caller alter this script's outputs.
    outValues
  }


  private var insight:String=null;

  /**
    * set the insight message of this node
    * @param str
    */
  def setNodeInsight(str:String):Unit={
    this.insight=str;
  }

  /**
    * get the node insight
    * @return
    */
  def getNodeInsight:String={
    this.insight;
  }


}
