/*
 * Names the port data types and short port codes, and groups the dataset-carrying codes into
 * CODE_DATASET.
 */
package com.valdarex.tempo.mine.operator;

import java.util.ArrayList;
import java.util.List;

public class PortDefConstants {
    public static final String CODE_NODE_DEFAULT = "node_default";
    public static final String TYPE_MODEL        = "model";
    public static final String TYPE_GRAPH        = "graph";
    public static final String TYPE_DATASET      = "dataset";

    public static final String CODE_OUT          = "out";
    public static final String CODE_EXA          = "exa";
    public static final String CODE_ORI          = "ori";
    public static final String CODE_LAB          = "lab";
    public static final String CODE_UNL          = "unl";
    public static final String CODE_INP          = "inp";
    public static final String CODE_FILE          = "file";
    public static final String CODE_MODEL        = "model";
    public static final String CODE_GRAPH        = "graph";

    /**
     * Filled by an instance initializer in an anonymous ArrayList subclass with out, exa, ori, lab
     * and unl; inp, file, model and graph are not in it. It is an ordinary mutable list shared by
     * all users.
     */
    public static final List<String> CODE_DATASET = new ArrayList<String>() {
        {
            add(CODE_OUT);
            add(CODE_EXA);
            add(CODE_ORI);
            add(CODE_LAB);
            add(CODE_UNL);
        }
    };

}
