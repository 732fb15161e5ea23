package com.valdarex.tempo.mine.cloud.script.lang.java.ex

import com.valdarex.tempo.mine.cloud.script.exception.ScriptLangException

/**
  * Java运行错误
  */
class JavaCodeException(message: String) extends ScriptLangException(message)
