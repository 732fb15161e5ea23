package com.valdarex.tempo.mine.cloud.extend.tensorflow.behavior

import com.valdarex.tempo.mine.cloud.script.behavior.ScriptBehavior

/**
  * TensorFlow处理 {@link ScriptBehavior}实现类。
  */
class TensorFlowBehavior extends ScriptBehavior {

}
