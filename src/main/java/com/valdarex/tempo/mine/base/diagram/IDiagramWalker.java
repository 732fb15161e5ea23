/*
 * Maps each element that search visits to a value for the walk set.
 */
package com.valdarex.tempo.mine.base.diagram;

import org.dom4j.Element;

public interface IDiagramWalker<T> {
    T find(Element element);
}
