package com.valdarex.tempo.mine.cloud.script.lang.api.impl

/**
  * <p>
  *   用户自定义脚本算子。用户实现逻辑。
  * </p>
  */
class CustomScalaNodeScriptImpl extends ScalaJavaNodeScript {

  /**
    * 用户在此方法内扩展代码进行操作。并进行输出绑定的设置。
    */
  override def custom(): Unit = {

  }
}
