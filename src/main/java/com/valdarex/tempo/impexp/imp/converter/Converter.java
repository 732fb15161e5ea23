/*
 * Base for column value converters: convert maps a cell value to another value, and value is set
 * from XML as for checkers, attribute first, then element text.
 */
package com.valdarex.tempo.impexp.imp.converter;

import org.dom4j.Element;

public abstract class Converter {
    protected String value;

    public abstract Object convert(Object targetValue);

    public abstract String errorMsg();

    public Converter(Element converter) {
        this.value = converter.attributeValue("value");
        if (null == this.value || "".equals(this.value)) this.value = converter.getText();
    }

    public Converter(String value) {
        this.value = value;
    }
}
