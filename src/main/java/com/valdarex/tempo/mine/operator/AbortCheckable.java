package com.valdarex.tempo.mine.operator;

/**
 * 可中断检查接口
 *
 *
 */
public interface AbortCheckable extends com.valdarex.tempo.mine.base.abordable.AbortCheckable {

}
