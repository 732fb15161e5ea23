/*
 * Base for column validators: check judges one cell value, and errorMsg gives the text reported
 * when check fails.
 */
package com.valdarex.tempo.impexp.imp.checker;

import org.dom4j.Element;

public abstract class Checker {
    protected String value;

    public abstract Boolean check(Object targetValue);

    public abstract String errorMsg();

    public Checker(Element checker) {
        this.value = checker.attributeValue("value");
        // The value attribute wins; when it is absent or empty, the element's text is used, so
        // <checker>1,20</checker> also works.
        if (null == this.value || "".equals(this.value)) this.value = checker.getText();
    }

    public Checker(String value) {
        this.value = value;
    }
}
