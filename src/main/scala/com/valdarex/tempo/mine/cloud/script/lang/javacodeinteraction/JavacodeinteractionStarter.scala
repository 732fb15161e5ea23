/*
 * Entry point for the debug child JVM. It reads input metadata from the file named in the second
 * argument, builds input ports and values from it, and runs a javainteraction dialect for the
 * already-compiled class named in the first argument. It then writes the dialect's output metadata
 * as JSON to the path in the third argument, where the parent process reads it.
 */
package com.valdarex.tempo.mine.cloud.script.lang.javacodeinteraction

import java.io.File

import com.valdarex.tempo.mine.cloud.script._
import net.sf.json.JSONObject

/**
  * javainteraction算子的执行入口类
  * 参数一：类名称
  * 参数二：输入元数据的路径
  * 参数三：输出元数据的路径
  */
object JavacodeinteractionStarter {
  def main(args: Array[String]): Unit = {
    val clazz = args(0)
    val inMetaFile = args(1)
    val outMetaFile = args(2)
    val inMeta = ScriptUtil.read(inMetaFile)
    val metas = MetaProducer.produce(inMeta)
    val inPorts = MetaProducer.getInPorts(metas)
    import scala.collection.JavaConversions._
    // The source is a single empty line, because the class named in clazz is already compiled.
    val source: java.util.List[String] = scala.collection.mutable.ArrayBuffer[String]("")
    val inValues = MetaProducer.getInValues(metas, inPorts)
    val dialect = ScriptSession.build("javainteraction")
      .loadSource(source)
      .setInValues(inPorts, inValues)
    dialect.putParameter("name", "")
    dialect.putParameter("binary", "")
    dialect.putParameter("clazz", clazz)
    val baseScript = dialect.asInstanceOf[DialectScript]

    baseScript.randDataset(99)
    baseScript.run()
    val outMetas = dialect.getOutMetas()
    val out = JSONObject.fromObject(outMetas).toString
    ScriptUtil.save(out, new File(outMetaFile))
  }
}
