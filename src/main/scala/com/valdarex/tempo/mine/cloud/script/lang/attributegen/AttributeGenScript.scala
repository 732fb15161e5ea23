/*
 * Runs a user SQL statement through SQLTransformer on the first input's rows and schema, then
 * records the resulting Meta. runScript builds the DataFrame from inDatas(0) and inSchemas(0),
 * transforms it, checks the result and then sets outMeta. getOutMetas only reports outMeta under
 * the key "exa", so it holds null until runScript completes.
 */
package com.valdarex.tempo.mine.cloud.script.lang.attributegen

import java.util
import java.util.regex.Pattern

import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.cloud.dp.addattributes.SqlUtil
import com.valdarex.tempo.mine.cloud.script.{DialectScript, ScriptContext}
import com.valdarex.tempo.mine.operator.datameta.Meta
import org.apache.spark.ml.feature.SQLTransformer

import scala.collection.JavaConversions._

/**
  * <p>
  *   属性生成方言脚本
  * </p>
  */
class AttributeGenLangScript extends DialectScript {

  var outMeta : Meta = null

  override def getOutValues(outPorts: util.List[java.lang.String]): util.Map[java.lang.String, Object] = null

  override def quit(): Boolean = false

  override def getOutMetas(): util.Map[java.lang.String, Meta] = {
    val res = new util.HashMap[java.lang.String, Meta]()

    res.put("exa", outMeta)

    res
  }

  override def runError(): Unit = {

  }

  override def afterRun(): Unit = {

  }

  override def beforeDebug(): Unit = {

  }

  override def runScript(): Unit = {
    val session = ScriptContext.sparkSession(debug)

    SqlUtil.registerUdf(session)

    // The source lines are joined with spaces into a single statement.
    val sourceStr = sources.toArray().mkString(" ")
    val sqlTrans = new SQLTransformer().setStatement(sourceStr)

    // The first input must be an Array of Row, otherwise the cast throws.
    val data = inDatas.get(0).asInstanceOf[Array[org.apache.spark.sql.Row]].toBuffer
    bufferAsJavaList(data)

    val schema = inSchemas.get(0)

    val temp = System.getProperty("java.io.tmpdir")
    val  ddf = session.createDataFrame(bufferAsJavaList(data),schema)

    val df = sqlTrans.transform(ddf)
    // Keeps rows whose first column is non-null, and count runs the whole transform as a Spark
    // job.
    val data2 = df.rdd.filter(t => t.get(0) != null)
    // No such row raises ALG-E147, unless the statement mentions split.
    if(data2.count() == 0 && !sourceStr.contains("split")){
      val e = new MineException()
      e.setCode("ALG-E147")
      throw e
    }
    // Only the text before the first " as " is scanned. For example, "if_else(a,if_else(b,1,2),3)
    // as x" holds 2 matches and is rejected.
    val sourceStrSplitArr = sourceStr.split(" as ")
    if (sourceStrSplitArr.length > 0){
      val pattern = Pattern.compile("if_else")
      val matcher = pattern.matcher(sourceStrSplitArr(0))
      var ifElseCount = 0
      while (matcher.find()){
        ifElseCount += 1
      }
      if (ifElseCount >= 2){
        throw new Exception("if_else is not support nesting")
      }
    }
    outMeta = ScriptContext.meta(df)
  }

  override def beforeRun(): Unit = {

  }
}
