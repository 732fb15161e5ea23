package com.valdarex.tempo.sql.model.core;

/**
 * 物理层模型: 以一张 PTable 为数据, 可带排序与分页.
 */
public class PModel extends Model<PTable> {
}
