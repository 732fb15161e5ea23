/*
 * Prints a fixed greeting to standard output and exits.
 */
package com.valdarex.tempo.com.valdarex.tempo.mine.cloud.timeseries.halfsparsear;

/**
 * Hello world!
 *
 */
public class App {
    public static void main(String[] args) {
        System.out.println("Hello World!");
    }
}
