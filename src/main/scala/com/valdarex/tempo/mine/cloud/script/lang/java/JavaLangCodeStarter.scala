/*
 * JavaLangCodeStarter is the entry point of the child JVM that debug try-runs launch. It reads
 * input metas from args(1), builds a "java" dialect with those inputs and the class name from
 * args(0), and runs it on random data. It then writes the output metas as JSON to args(2).
 */
package com.valdarex.tempo.mine.cloud.script.lang.java

import java.io.File

import com.valdarex.tempo.mine.cloud.script.{DialectScript, MetaProducer, ScriptSession, ScriptUtil}
import net.sf.json.JSONObject

import scala.collection.mutable.ArrayBuffer

object JavaLangCodeStarter {

  def main(args: Array[String]): Unit = {
    //类名
    val clazz=args(0)
    val inMetaFile=args(1)
    val outMetaFile=args(2)
    // 读取元数据
    val inMeta=ScriptUtil.read(inMetaFile)

    val metas=MetaProducer.produce(inMeta)
    val inPorts=MetaProducer.getInPorts(metas)
    import scala.collection.JavaConversions._
    // A single empty source line; the class itself comes from the jar on the class path that the
    // parent set.
    val source=ArrayBuffer("")
    val inValues=MetaProducer.getInValues(metas,inPorts)
    val dialect = ScriptSession.build("java")
      .loadSource(source)
      .setInValues(inPorts,inValues)
    dialect.putParameter("name", "")
    dialect.putParameter("binary", "")
    dialect.putParameter("clazz", clazz)

    val baseScript=dialect.asInstanceOf[DialectScript]
    baseScript.randDataset(99)
    baseScript.run()

    val outMetas=dialect.getOutMetas
    val out=JSONObject.fromObject(outMetas).toString()
    ScriptUtil.save(out, new File(outMetaFile))
  }

}
