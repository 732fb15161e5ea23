/*
 * Declares an object exposing a replaceable array of column names.
 */
package com.valdarex.tempo.imps;

public interface IGridResult {

  public abstract String[] getColumnNames();

  public abstract void setColumnNames(String[] columnNames);
}
