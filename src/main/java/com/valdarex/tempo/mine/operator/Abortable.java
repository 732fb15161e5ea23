package com.valdarex.tempo.mine.operator;

/**
 * 可中断接口
 */
public interface Abortable extends com.valdarex.tempo.mine.base.abordable.Abortable {

}
