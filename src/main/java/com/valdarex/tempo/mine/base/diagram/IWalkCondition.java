/*
 * Decides from the values gathered so far whether search stops with success.
 */
package com.valdarex.tempo.mine.base.diagram;

import java.util.Set;

public interface IWalkCondition<T> {
    boolean confirm(Set<T> set);
}
