package com.valdarex.tempo.sql.model.core;

/**
 * 排序列, 表达式形如 "sum(x) desc"; 排序列不是输出列, 列名为空串.
 */
public class Order extends Clause {
}
