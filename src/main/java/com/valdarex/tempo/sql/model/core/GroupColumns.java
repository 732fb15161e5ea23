package com.valdarex.tempo.sql.model.core;

/**
 * 表的分组列.
 */
public class GroupColumns extends Clause {
}
