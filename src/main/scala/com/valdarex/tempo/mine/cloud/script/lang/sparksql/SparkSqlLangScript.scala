/*
 * Runs the script's source lines as one Spark SQL statement over the first input's rows and
 * schema, then records the result's meta. getOutMetas exposes that meta under the key "exa", so it
 * holds a value only after runScript has run. The other lifecycle hooks do nothing.
 */
package com.valdarex.tempo.mine.cloud.script.lang.sparksql

import java.util

import com.valdarex.tempo.mine.cloud.script
import com.valdarex.tempo.mine.cloud.script.ScriptContext
import com.valdarex.tempo.mine.operator.datameta.Meta
import org.apache.spark.ml.feature.SQLTransformer
import org.apache.spark.sql.Row

class SparkSqlLangScript extends script.DialectScript {

  var outMeta: Meta = null

  override def getOutValues(outPorts: util.List[String]): util.Map[String, Object] = null

  override def quit(): Boolean = false

  override def getOutMetas(): util.Map[String, Meta] = {
    val res = new util.HashMap[String, Meta]()
    res.put("exa", this.outMeta);
    res
  }

  override def runError(): Unit = {

  }

  override def afterRun(): Unit = {
  }

  override def beforeDebug(): Unit = {

  }

  override def runScript(): Unit = {
    // Source lines are joined with single spaces, so ["SELECT a", "FROM __THIS__"] becomes "SELECT
    // a FROM __THIS__".
    val sql = sources.toArray.mkString(" ")
    // Only the first input is read, and it must be an Array[Row] or the cast fails.
    val data = inDatas.get(0)
    val df = extracted(sql, data.asInstanceOf[Array[Row]].toBuffer)
    this.outMeta = ScriptContext.meta(df);
  }

  def extracted(sql: String, data: collection.mutable.Buffer[Row]) = {
    // SQLTransformer puts the input DataFrame in place of the __THIS__ placeholder in the
    // statement.
    val sqlTrans = new SQLTransformer().setStatement(sql)
    import scala.collection.JavaConversions._
    val rdata: util.List[Row] = data
    // The first input's schema must describe the rows passed in, because both go to
    // createDataFrame together.
    val schema = inSchemas.get(0)
    val tmpPath = System.getProperty("java.io.tmpdir");
    val ss = ScriptContext.sparkSession(debug);
    val ddf = ss.createDataFrame(bufferAsJavaList(data), schema);
    val df = sqlTrans.transform(ddf);
    df
  }

  override def beforeRun(): Unit = {

  }
}
