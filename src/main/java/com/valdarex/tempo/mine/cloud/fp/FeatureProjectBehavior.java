/*
 * Abstract ClassificationBehavior subtype that adds only its own serialization id and inherits
 * everything else.
 */
package com.valdarex.tempo.mine.cloud.fp;

import com.valdarex.tempo.mine.cloud.classification.behavior.ClassificationBehavior;

public abstract class FeatureProjectBehavior extends ClassificationBehavior {
    private static final long serialVersionUID = -2750031615849378529L;
}
