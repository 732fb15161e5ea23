/*
 * Holds the import settings of one spreadsheet column: its position, target field and type, plus
 * its validators and an optional converter. The Element constructor reads these from XML and
 * builds each checker and the converter by reflection, using the class name in their type
 * attribute. The setters let a column be built by hand instead.
 */
package com.valdarex.tempo.impexp.imp.config;

import com.valdarex.tempo.impexp.imp.checker.Checker;
import com.valdarex.tempo.impexp.imp.converter.Converter;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class Column {
    /**
     * 列号
     */
    private Integer colNum;
    /**
     * 数据类型：String、Double、Date、长整型 等等
     */
    private String fieldType;
    /**
     * 字段名称
     */
    private String fieldName;
    /**
     * 用来列数据校验
     */
    private List<Checker> checkers = new ArrayList<>();
    /**
     * Null when the column has no converter child or when loading it failed.
     */
    private Converter converter;

    public Column() {
    }

    public Column(Element e, Integer index) {
        fieldName = e.attributeValue("fieldName");
        // colNum is required; a missing or non-integer attribute makes Integer.valueOf throw
        // NumberFormatException.
        colNum = Integer.valueOf(e.attributeValue("colNum"));
        fieldType = e.attributeValue("fieldType");

        List<Element> checkers = e.elements("checker");
        if (null != checkers) {
            for (Element checker : checkers) {
                // Checkers keep document order; a class that fails to load adds null to the list.
                this.checkers.add(getCheck(checker));
            }
        }
        // Only the first converter child is used.
        Element converter = e.element("converter");
        if (null != converter) {
            this.converter = getConverter(converter);
        }
    }

    private Checker getCheck(Element checker) {
        String type = checker.attributeValue("type");
        try {
            // type must be a fully qualified class name with a public constructor taking an
            // Element; each checker shown here has one. Any failure is logged and gives null.
            Checker chk = (Checker)Class.forName(type).getConstructor(Element.class).newInstance(checker);
            return chk;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private Converter getConverter(Element converter) {
        String type = converter.attributeValue("type");
        try {
            Converter con = (Converter)Class.forName(type).getConstructor(Element.class).newInstance(converter);
            return con;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public Integer getColNum() {
        return colNum;
    }

    public void setColNum(Integer colNum) {
        this.colNum = colNum;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public List<Checker> getCheckers() {
        return checkers;
    }

    public void setCheckers(List<Checker> checkers) {
        this.checkers = checkers;
    }

    public Converter getConverter() {
        return converter;
    }

    public void setConverter(Converter converter) {
        this.converter = converter;
    }
}
