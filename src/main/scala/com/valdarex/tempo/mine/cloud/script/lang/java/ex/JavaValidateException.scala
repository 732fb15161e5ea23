package com.valdarex.tempo.mine.cloud.script.lang.java.ex

import com.valdarex.tempo.mine.cloud.script.exception.ScriptLangException

/**
  * java验证错误
  */
class JavaValidateException(message: String) extends ScriptLangException(message)
