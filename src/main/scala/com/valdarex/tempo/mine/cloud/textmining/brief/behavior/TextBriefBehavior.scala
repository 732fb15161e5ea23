/*
 * Runs a text-brief step on the dataset from port "exa". It builds a TextBrief from the configured
 * text column, degree, method and a word2vec model path, adds the result column to both data and
 * metadata, and writes the dataset back to the same port. The brief field is set by execute and
 * read by generateDatasetInsight, so the insight relies on execute having run first.
 */
package com.valdarex.tempo.mine.cloud.textmining.brief.behavior

import com.valdarex.tempo.mine.base.utils.MineBaseUtil
import com.valdarex.tempo.mine.cloud.textmining.TextMiningBehavior
import com.valdarex.tempo.mine.cloud.textmining.brief.TextBriefInsightData
import com.valdarex.tempo.mine.operator.datameta.{Attribute, MineDataSet}
import com.valdarex.tempo.mine.operator.{Execution, MineSystem}
import org.apache.spark.ml.tempo.algorithm.textmining.brief.TextBrief
import org.apache.spark.sql.DataFrame
import com.valdarex.tempo.base.util.PluginsEnvUtils

import java.io.File

class TextBriefBehavior extends TextMiningBehavior {
  var insightDf :DataFrame = null
  /**
   * Set in execute; generateDatasetInsight reads the output column name from here.
   */
  var brief : TextBrief=null
  /**
   * 覆写execute方法，添加文本短缩组件执行功能
   *
   * @param execution
   */
  override def execute(execution: Execution): Unit = {
    var mDset: MineDataSet = getInPortValue("exa").asInstanceOf[MineDataSet]
    var dataDf: DataFrame = mDset.getData()
    var briefCol = MineBaseUtil.verifyCol("Brief", dataDf)
    var path = ""
     if(MineSystem.isLocal()){
       path = PluginsEnvUtils.getTempoHome + File.separator +"appdata" + File.separator + "textminingdata" + File.separator + "word2vecModel"
     }else{
      var hdfsPath = execution.getVariable("tempo_mine_hdfs_path");
       path = hdfsPath.toString
       if(path.endsWith("*")){
         path = path.substring(0,path.length-1)
       }
       path = path + "word2vecModel"
     }

    println("!!! "+path)
    var textCol = getTextColumnName("briefTextColGrid")
    var briefDegree = getDouble("briefDegree")
    var briefMethod = getString("briefMethod")
    println("briefMethod===>"+briefMethod)
    brief = new TextBrief()
      .setTextCol(textCol)
      .setBriefDegree(briefDegree)
      .setBriefMethod(briefMethod).setBriefCol(briefCol).setWord2vecPath(path)
    var resDf = brief.transform(dataDf)
    //将结果集中新增列的元数据信息添加到mDset中
    mDset.getMeta.addAttributeWithIndex(new Attribute(briefCol, "for text_structure", "String", "regular", 0))
    mDset.setData(resDf)
    setOutPortValue("exa", mDset)
  }
  /**
   * 实现抽象方法，根据不同的组件生成相应的结果数据对象
   * @param execution
   * @param port
   * @return
   */
  override def generateDatasetInsight(execution: Execution, port: String): TextBriefInsightData = {
    var mineDataSet: MineDataSet = getOutPortValue("exa")
    var df = mineDataSet.getData()
    var textCol = getTextColumnName("briefTextColGrid")
    var TextTitle = brief.getBriefCol()
    var selectDf = df
    val insightData = new TextBriefInsightData(port)
    // Caps the preview at 10 rows of the output dataset.
    insightData.setResultDataset(MineBaseUtil.convertDfToJavaList(selectDf, 10, true))
    insightData
  }
}
