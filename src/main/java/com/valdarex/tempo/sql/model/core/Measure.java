package com.valdarex.tempo.sql.model.core;

/**
 * 度量列, 每列是一个聚合表达式.
 */
public class Measure extends Clause {
}
