/*
 * Java agent entry point that registers the Spark class transformer before the application's main
 * method runs.
 */
package com.valdarex.tempo.mine.agent;

import java.lang.instrument.Instrumentation;

public class SparkAgent {

    public static void premain(String args, Instrumentation instrument) {
        System.out.println( "=============Spark Agent==============" );
        // Only classes loaded after this call pass through the transformer.
        instrument.addTransformer(new SparkFileTransformer());
    }
}
