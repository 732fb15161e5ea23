/*
 * Runs one smoothing step on the DataFrame that arrives on the "exa" port, using either Smooth or
 * Lagrange interpolation depending on the "method" parameter. execute reads the parameters, checks
 * the row count against a per-method limit, and transforms the data. It then rebuilds the column
 * metadata and passes the same dataset object on through "exa". The fields hold the settings and
 * row counts, so generateNodeInsight only reports real values after execute has run.
 */
package com.valdarex.tempo.mine.cloud.dp.smooth.behavior

import com.valdarex.tempo.com.valdarex.tempo.mine.cloud.dp.smooth.SmoothInsightData
import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.exception.mine.algorithm.DataSetException
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{Attribute, Meta, MineDataSet}
import com.valdarex.tempo.mine.operator.impl.PreprocessBehavior
import org.apache.spark.ml.tempo.process.cleaning.smooth.{Lagrange, Smooth}
import org.apache.spark.sql.DataFrame
import scala.collection.JavaConversions._

class SmoothBehavior extends PreprocessBehavior {

  //粒度值
  var grainnum: Int = 0
  //循环参数
  var iternum: Int = 0
  //数据记录数
  var inputNum: Int = 0
  /**
   * Row count of the transformed result, set after the transform.
   */
  var resnum: Int = 0
  //平滑X轴
  var smoothX = ""
  //平滑Y轴
  var smoothY = ""
  //拉格朗日插值x轴
  var lagrangeX = ""
  //拉格朗日插值y轴
  var lagrangeY = ""
  //平滑方法
  var method = ""

  def execute(execution: Execution): Unit = {

    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
    if (mDset == null) throw new MineException("the value of exa port is null")
    val df = mDset.getData.asInstanceOf[DataFrame].cache()
    df.show()

    val count = df.count()
    inputNum = df.count().toInt
    val titleList23 = seqAsJavaList(df.schema.map(x => x.name.toString).toList)
    addInsightTitleTable(extractTitleTable(titleList23, df))
    method = getString("method")
    // Only the parameter for the chosen method is read; the other keeps the value already in its
    // field.
    if (method.equals("lagrange")) {
      grainnum = getInt("SmoothGrainnum")
    } else {
      iternum = getInt("SmoothIternum")
    }
    smoothX = getString("smoothX")
    smoothY = getString("smoothY")

    lagrangeX = getString("lagrangeX")
    lagrangeY = getString("lagrangeY")
    // The exception is built before the check so it carries the row count, and it is thrown only
    // if the limit is exceeded. For example, 150000 rows fails with "smooth" (limit 100000) but
    // passes with "lagrange" (limit 1000000).
    val ex = new DataSetException("", "ALG-C001")
    ex.putCustomMessage("rowNum", count.toString)
    if (count > 100000 && method.equals("smooth")) {
      ex.putCustomMessage("maxRowNum", "100000")
      throw ex
    } else if (count > 1000000 && method.equals("lagrange")) {
      ex.putCustomMessage("maxRowNum", "1000000")
      throw ex
    }
    val resDf = if (method.equals("smooth")) {
      val model = new Smooth("Smooth")
        .setCol(smoothY)
        .setIndex(smoothX)
        .setLoop(iternum)
      model.transform(df)
    } else {
      val model = new Lagrange("Lagrange")
        .setIfXi(false)
        .setSize(grainnum)
        .setXCol(lagrangeX)
        .setYCol(lagrangeY)
      model.transform(df)
    }

    resnum=resDf.count().toInt
    mDset.setData(resDf)
    val meta = mDset.getMeta
    var newMeta = new Meta
    // The new metadata keeps only the method's own columns. For smooth, the X attribute is copied
    // as is and the Y attribute is replaced by one named "smooth" with the same type and role.
    if (method.equals("smooth")) {
      meta.getAttributes.foreach(f => {
        if (f._1.equals(smoothX)) newMeta.addAttribute(f._2)
        else if (f._1.equals(smoothY)) {
          val newAttri = new Attribute("smooth", "smooth", f._2.getType, f._2.getRole, 0)
          newMeta.addAttribute(newAttri)
        }
      })
    } else {
      meta.getAttributes.foreach(f => {
        if (f._1.equals(lagrangeX) || f._1.equals(lagrangeY)) newMeta.addAttribute(f._2)
      })
    }

    // The input dataset is changed in place and then published as the output.
    mDset.setMeta(newMeta)
    setOutPortValue("exa", mDset)
    val titleList = seqAsJavaList(resDf.schema.map(x => x.name.toString).toList)
    addInsightTitleTable(extractTitleTable(titleList, resDf))
  }


  /**
   * Copies the fields set by execute; before execute runs they are still 0 or empty.
   */
  override def generateNodeInsight(execution: Execution): SmoothInsightData = {
    val insightData = new SmoothInsightData("node_default")
    insightData.setTitleTables(getInsightTitleTables)
    insightData.setSmoothY(smoothY)
    insightData.setLagrangeX(lagrangeX)
    insightData.setLagrangeY(lagrangeY)
    insightData.setSmoothX(smoothX)
    insightData.setInputNum(inputNum)
    insightData.setMethod(method)
    insightData.setResnum(resnum)
    insightData
  }
}
