/*
 * Standalone main method printing a single greeting line and ignoring all arguments.
 */
package com.valdarex.tempo.mine.cloud.classification.bayesnet;

public class App {
    public static void main(String[] args) {
        System.out.println( "Hello World!" );
    }
}
