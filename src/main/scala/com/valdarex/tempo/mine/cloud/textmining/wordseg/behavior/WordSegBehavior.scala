/*
 * Splits a text column of the dataset on the "exa" port into words and writes the result back to
 * that port. execute reads the DataFrame, resolves the columns and mode, builds a WordSeg,
 * optionally loads a custom dictionary from the resource service, then transforms the data and
 * registers the new column as a text attribute. generateDatasetInsight reads the wordSeg field
 * that execute sets, so it must run after a successful execute.
 */
package com.valdarex.tempo.mine.cloud.textmining.wordseg.behavior

import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.base.utils.{MineBaseUtil, MineResourceUtils}
import com.valdarex.tempo.mine.cloud.textmining.TextMiningBehavior
import com.valdarex.tempo.mine.cloud.textmining.wordseg.WordsegInsightData
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{Attribute, MineDataSet}
import org.apache.spark.ml.tempo.algorithm.textmining.wordseg.WordSeg
import org.apache.spark.sql.DataFrame


class WordSegBehavior extends TextMiningBehavior {

  /**
   * Stays null until execute reaches construction; generateDatasetInsight dereferences it.
   */
  var wordSeg: WordSeg = null

  override def execute(execution: Execution): Unit = {
    try {
      /*
       * 获取输入数据
       */
      val mDset:MineDataSet = getInPortValue("exa").asInstanceOf[MineDataSet]
      if (mDset == null) {
        throw new MineException("the value of exa port is null")
      }
      val dataDf:DataFrame = mDset.getData().asInstanceOf[DataFrame]
      val textCol = getTextColumnName("wordSegTextColGrid")
      if (textCol == null) {
        throw new MineException("the textCol is null")
      }
      //校验输出列
      val wordSegCol = MineBaseUtil.verifyCol("wordSeg", dataDf)
      // A null or empty "modeType" parameter keeps the "base" default.
      var modeType = "base";
      if (getString("modeType") != null && !getString("modeType").equals("")) {
        modeType = getString("modeType")
        println("modetype==>" + modeType)
      }
      wordSeg = new WordSeg()
        .setTextCols(textCol)
        .setWordsegCol(wordSegCol)
        .setModeType(modeType)
      // The dictionary is fetched only when "customDicId" is set, from the "resource_service_url"
      // variable joined to the id by a slash.
      val resourceid = getString("customDicId");
      if (resourceid != null) {
        val resourceUrl = execution.getVariable("resource_service_url")
        val wordseg = MineResourceUtils.getResourceContent(resourceUrl + "/" + resourceid)
        if (wordseg == null)
          throw new MineException("未发现用户自定义词典，请检查！")
        // Null entries stay null rather than becoming the string "null".
        val wordsegArr = wordseg.toArray().map(x => {
          if (x != null) {
            x.toString
          } else {
            null
          }
        })
        // 去除文件开头的 BOM
        if (wordsegArr.nonEmpty && wordsegArr(0) != null) {
          wordsegArr(0) = wordsegArr(0).replace("\ufeff", "")
        }
        if (wordsegArr != null) {
          // The second argument is whether the Spark application id starts with "application".
          wordSeg.updateLib(wordsegArr, dataDf.sparkSession.conf.get("spark.app.id").startsWith("application"))
        }
      }
      val df = wordSeg.transform(dataDf)
      mDset.setData(df)
      // The index is the output column's position in the transformed DataFrame, or -1 if it is
      // absent.
      mDset.getMeta.addAttribute(new Attribute(wordSeg.getWordsegCol, "WordSeg-OutPutCol","string", "regular", df.columns.indexOf(wordSeg.getWordsegCol)))
      mDset.getMeta().getAttribute(wordSeg.getWordsegCol).setRole("text")
      setPortValue("exa", mDset)
      execution.status("RUNNING")
    } catch {
      // Any failure marks the execution FAILED and logs it, then rethrows so the caller still sees
      // the error.
      case exception: Throwable =>
        exception.printStackTrace()
        execution.status("FAILED")
        execution.log(s"${getClass.getName} 运行异常：${exception.getMessage}.")
        throw exception
    }
  }

  /**
   * The port only labels the insight; the preview holds at most 10 rows of the "exa" output.
   */
  override def generateDatasetInsight(execution: Execution, port: String): WordsegInsightData = {
    val mineDataSet = getOutPortValue("exa").asInstanceOf[MineDataSet]
    val df = mineDataSet.getData().asInstanceOf[DataFrame]
    val textCol: String = getTextColumnName("wordSegTextColGrid")
    val wordsegCol: String = wordSeg.getWordsegCol

    // 封装返回结果
    val insightData = new WordsegInsightData(port)
    insightData.setResultDataset(MineBaseUtil.convertDfToJavaList(df, 10, true))
    insightData
  }
}
