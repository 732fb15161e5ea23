/*
 * Exports the data set from the "exa" port to the configured path, either as comma-joined text
 * lines or through a Spark data source, then passes the same data set to "out". The settings
 * fileMode, filePath and savemodel pick the format, target and save mode, and existing output may
 * be deleted first.
 */
package com.valdarex.tempo.mine.cloud.io.writehdfs.behavior

import com.valdarex.tempo.mine.cloud.io.output.behavior.DataOutputBehavior
import com.valdarex.tempo.mine.operator.datameta.MineDataSet
import com.valdarex.tempo.mine.operator.utils.HdfsUtil
import com.valdarex.tempo.mine.operator.Execution
import org.apache.spark.sql.SparkSession

/**
  *类说明：导出数据
 */
class WriteHdfsBehavior extends DataOutputBehavior{
  /**
    * 节点操作的执行过程，通过InPort获取输入对象，
    * 参过OutPort将输出对象传递到连接到出口端口
    *
    * @param execution 包含当前节点执行信息的上下文件对象
    */
  override def execute(execution: Execution): Unit = {
    val mineDataSet=getInPortValue("exa").asInstanceOf[MineDataSet]
    val df= mineDataSet.getData
    val fileMode=getString("fileMode")
    val filePath=getString("filePath")
    val savemodel=getString("savemodel")
    val spark=SparkSession.builder().getOrCreate()
    val sc=spark.sparkContext
    val sqlc=spark.sqlContext
    // Spark reads "default" as error-if-exists, and saveAsTextFile fails on any existing path, so
    // old output is deleted first, for "default" and for Txt overwrite.
    if((savemodel=="default"||(fileMode=="Txt"&&savemodel=="overwrite"))&&HdfsUtil.pathIsExist(filePath)){
      HdfsUtil.deleteFileByDirectory(filePath)
    }
    fileMode match {
      case "Txt"=>{
        // 首行写入列名，其后每行以逗号拼接字段
        val columnsStr=df.columns.mkString(",")
        // A one-element RDD put first in the union so the header line precedes the data, e.g.
        // columns a,b and row (1,2) give "a,b" then "1,2".
        val columnRow=sc.parallelize[String](Seq(columnsStr))
        if(!(savemodel=="ignore"&&HdfsUtil.pathIsExist(filePath))){
          columnRow.union(df.rdd.map(_.mkString(","))).saveAsTextFile(filePath)
        }
      }
      // fileMode is used as the format name and savemodel as the Spark save mode, e.g. "parquet"
      // with "append".
      case _=>df.write.format(fileMode).mode(savemodel).save(filePath)
    }
    // Downstream nodes receive the input data set itself, unchanged.
    setOutPortValue("out",mineDataSet)
  }
}
