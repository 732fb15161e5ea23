/*
 * Entry point of the child JVM that runScript launches for a debug try-run. It reads input
 * metadata, builds a scala dialect whose clazz parameter names the compiled class, runs it, and
 * writes the output metadata as JSON.
 */
package com.valdarex.tempo.mine.cloud.script.lang.scala

import java.io.File

import com.valdarex.tempo.mine.cloud.script.{DialectScript, MetaProducer, ScriptSession, ScriptUtil}
import net.sf.json.JSONObject

import scala.collection.JavaConversions._
import scala.collection.mutable.ArrayBuffer

object ScalaScriptStarter {
  def main(args: Array[String]): Unit = {
    val clazz       = args(0)
    val inMetaFile  = args(1)
    val outMetaFile = args(2)
    val inMeta      = ScriptUtil.read(inMetaFile)
    println((clazz, inMetaFile, outMetaFile))
    println(inMeta)
    val metas = MetaProducer.produce(inMeta)
    val inPorts = MetaProducer.getInPorts(metas)

    val source: java.util.List[String] = ArrayBuffer[String]("")

    val inValues = MetaProducer.getInValues(metas, inPorts)

    val dialect = ScriptSession.build("scala").loadSource(source)
          .setInValues(inPorts, inValues)

    // runScript reads name and binary with toString, so both are given empty values.
    dialect.putParameter("name", "")
    dialect.putParameter("binary", "")
    dialect.putParameter("clazz", clazz)

    val baseScript = dialect.asInstanceOf[DialectScript]
    baseScript.randDataset(99)
    baseScript.run()

    val outMetas = dialect.getOutMetas
    // The parent's MetaProducer.formatMeta parses this JSON into outMetas.
    val out = JSONObject.fromObject(outMetas).toString
    ScriptUtil.save(out, new File(outMetaFile))
  }

}
