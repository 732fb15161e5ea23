/*
 * Runs spam detection over a segmented text column of the dataset on the "exa" port and puts the
 * enlarged dataset back on that same port. execute reads optional switches for a custom
 * banned-word dictionary, extra forced rules and the output mode. It loads the dictionary and the
 * rules through getDataByResourceId, configures a SpamDetect transformer, and registers its two
 * result columns in the metadata. generateDatasetInsight reads the output port, so it depends on
 * execute having set it first.
 */
package com.valdarex.tempo.mine.cloud.textmining.spamdetect.behavior

import com.valdarex.tempo.com.valdarex.tempo.mine.cloud.textmining.spamdetect.SpamdetectInsightData
import com.valdarex.tempo.mine.base.utils.{MineBaseUtil, MineResourceUtils}
import com.valdarex.tempo.mine.cloud.textmining.TextMiningBehavior
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{Attribute, MineDataSet}
import org.apache.spark.ml.tempo.algorithm.textmining.spamdetect.SpamDetect
import org.apache.spark.sql.DataFrame

class SpamDetectBehavior extends TextMiningBehavior {
  /**
    * 自定义的执行逻辑
    *
    * @param execution 执行器实例
    */
  override def execute(execution: Execution): Unit = {
    //输入端口及值
    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
    if(mDset.eq(null)) throw new com.valdarex.tempo.exception.MineException("the value of exa port    is null")
    val dataDf = mDset.getData().asInstanceOf[DataFrame]
    val meta = mDset.getMeta()
    //参数设置
    val wordSegCol = getTextColumnName("spamdetect_columnparam")   //分词后的列，算法参数
    // Both sets stay empty unless their switch is exactly "true", so SpamDetect then receives
    // empty arrays.
    var itemArr = Set[String]()
    var forceRuleArr = Set[String]()
    var outMode = "prob" // "prob" : 0-1,  "class": 垃圾信息/正常信息
    //可选参数变量
    //自定义违规词
    if(getString("customSpamdetect")!=null) {
      val string = getString("customSpamdetect")
      if ("true".equals(string)) {
        //判断是否有违规词典   posDictFileId
        if(getString("posDictFileId")!=null){
          val string1 = getString("posDictFileId")
          // An empty dictionary id leaves itemArr empty instead of querying the resource service.
          if("".equals(string1)){
          }else{
            //违规词典文件resourceId
            itemArr = getDataByResourceId(execution,getString("posDictFileId"))
          }
        }
      }
    }
     //规则补充
      if(getString("regulationTemplate")!=null){
        val string = getString("regulationTemplate")
        if( "true".equals(string)){
          // forceRuleFileId is not checked here; a null id makes getDataByResourceId return an
          // empty set.
          forceRuleArr =  getDataByResourceId(execution,getString("forceRuleFileId"))
        }
      }
    //输出模式切换
      if(getString("outMode")!=null){
        outMode = getString("outMode")    //"prob" : 0-1,  "class": 垃圾信息/正常信息
        println("otmode===>"+outMode)
      }


    // 列名验证
    val spamValueCol = MineBaseUtil.verifyCol("spamValue",dataDf)//"spamValue"
    val spamItemCol = MineBaseUtil.verifyCol("spamItem",dataDf)
    //"spamItem"
    //算法实际调用
    val spamDetect = new SpamDetect()
      .setBanItems(itemArr.toArray)
      .setForceRule(forceRuleArr.toArray)
      .setWordSegCol(wordSegCol)
      .setOutMode(outMode)
      .setSpamValueCol(spamValueCol)
      .setSpamItemCol(spamItemCol)
    val resDf = spamDetect.transform(dataDf)
    //形成新的dataSet设置  端口值
    meta.addAttributeWithIndex(new Attribute(spamDetect.getSpamItemCol, "for text_structure", "STRING", "regular", 0))
    //判断spamValue是否需要变成doubule
    if(outMode == "prob"){
      meta.addAttributeWithIndex(new Attribute(spamDetect.getSpamValueCol, "for text_structure", "DOUBLE", "regular", 0))
    }else{
      meta.addAttributeWithIndex(new Attribute(spamDetect.getSpamValueCol, "for text_structure", "STRING", "regular", 0))
    }

    // The input dataset object is changed in place and reused as the output, so meta and data stay
    // paired.
    mDset.setData(resDf)
    setOutPortValue("exa", mDset)
    execution.status("RUNNING")
  }

  /**
    * 生成算子洞察结果
    *
    * @param execution 执行器实例
    * @param port      输出端口
    * @return 洞察结果
    */
  override def generateDatasetInsight(execution: Execution, port: String): SpamdetectInsightData = {
    val mineDataSet = getOutPortValue("exa").asInstanceOf[MineDataSet]
    val df = mineDataSet.getData().asInstanceOf[DataFrame]
    val insightData = new SpamdetectInsightData(port)
    insightData.setResultDataset(MineBaseUtil.convertDfToJavaList(df,10,true))
    insightData
  }

  /**
    * 根据资源文件Id获取资源文件内容
    * @param execution
    * @param resourceid
    * @return
    */
  def getDataByResourceId(execution: Execution, resourceid: String):Set[String] = {
            // Entries go into a Set, so duplicate lines collapse. A null id or null content yields
            // an empty set.
            var res = Set[String]()
             if(resourceid!=null){
               //获取资源文件服务url
                val resourceUrl = execution.getVariable("resource_service_url")
                // The request path is the service URL from the execution variables, then "/", then
                // the resource id.
                val resObj = MineResourceUtils.getResourceContent(resourceUrl+"/"+resourceid)
                if(resObj!=null){
                  for(i <-  0 until  resObj.size()){
                    res = res + resObj.get(i)
                  }
                }
             }
             res
  }

}
