package com.valdarex.tempo.mine.server.sync

import java.io.File

import com.valdarex.tempo.mine.base.utils.{DataBasket, ScriptCommUtil}
import com.valdarex.tempo.mine.operator.datameta.SyncData
import com.valdarex.tempo.mine.server.executor.SyncExcutor
import com.valdarex.tempo.mine.server.thrift.ExecuteResultBean
import com.valdarex.tempo.utils.IDGenerator
import org.apache.spark.SparkConf
import org.apache.spark.sql.SparkSession
import org.dom4j.DocumentHelper

/**
  * 当采用直连执行方式时才使用该客户端程序
  */
class Client(base : String) {


  private val file = new File(base)
  if(file.exists()){
    // 设置本地模型路径
    System.setProperty("MODEL_LOCAL_PATH",file.getAbsolutePath)
  }else{
    throw new RuntimeException("资源文件不存在: " + file)
  }

  def init(): SparkSession ={
    val warehouse = new File(file,"warehouse")
    if(!warehouse.exists()) warehouse.mkdir()

    val sparkConf = new SparkConf()
    sparkConf.set("spark.sql.warehouse.dir",warehouse.getAbsolutePath)
    SparkSession.builder().config(sparkConf).master("local[2]").getOrCreate()
  }

  def run(id: String, rows: java.util.List[java.util.Map[String,Any]]): ExecuteResultBean[SyncData]  ={
    val flowBase = new File(file,id)
    if(!flowBase.exists()) throw new RuntimeException("该服务资源文件不存在: " + flowBase)

    val xml = new File(flowBase,"flow.xml")
    if(!xml.exists()) throw new RuntimeException("流程文件不存在: " + xml)

    if(rows == null || rows.size() == 0 || rows.get(0).size() == 0) throw new RuntimeException("预测数据集为空")

    val dataKey = IDGenerator.getUUID

    DataBasket.put(dataKey,rows)
    try {
    val xmlStr = ScriptCommUtil.read(xml.getAbsolutePath)

    SyncExcutor.loadXml(xmlStr)

    val book =
      <process flow={id}><metadata key={dataKey}/></process>

    val content = book.toString()
    val doc = DocumentHelper.parseText(content)
    val root = doc.getRootElement
    val result = SyncExcutor.executeDirect(root,false)

    result
    } finally {
      DataBasket.remove(dataKey)
    }
  }
}

object Client
