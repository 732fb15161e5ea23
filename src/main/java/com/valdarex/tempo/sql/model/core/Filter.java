package com.valdarex.tempo.sql.model.core;

/**
 * 过滤条件, 每列的表达式是一个条件, 各条件以 AND 连接.
 */
public class Filter extends Clause {
}
