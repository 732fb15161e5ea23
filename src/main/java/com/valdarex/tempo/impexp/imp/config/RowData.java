/*
 * Carries one imported row: the record built from it, the validation messages gathered for it, and
 * its row index.
 */
package com.valdarex.tempo.impexp.imp.config;

import java.util.ArrayList;
import java.util.List;

public class RowData<T> {

    /**
     * Stored as Object, so setRecord accepts any type; a mismatch shows up as ClassCastException
     * where the caller uses getRecord's result, not in the unchecked cast itself.
     */
    private Object record;

    private List<String> errors = new ArrayList<>();
    private int rowIndex = 0;

    public RowData(T record) {
        super();
        this.record = record;
    }

    public RowData() {
    }

    public void addError(String msg) {
        this.errors.add(msg);
    }
    public void addError(String fieldName,String msg) {
        // Stored as "field:message".
        this.errors.add(fieldName+":"+msg);
    }

    @SuppressWarnings("unchecked")
    public T getRecord() {
        T record2 =(T) this.record;
        return record2;
    }

    public String getErrors() {
        StringBuffer str=new StringBuffer();
        // Each message ends with a newline, and no errors gives an empty string.
        for(String error:errors){
            str.append(error).append("\n");
        }
        return str.toString();
    }

    public void setRecord(Object record) {
        this.record = record;
    }

    @Override
    public String toString() {
        return "{" +
                "record=" + record +
                ", errors=" + errors +
                '}';
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }
}
