package com.valdarex.tempo.bi.report.core.model;

/**
 * 空单元格
 */
public class BlankCell extends Cell {
}
