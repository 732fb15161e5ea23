/*
 * Console entry point that only prints a greeting and exits.
 */
package com.valdarex.tempo.mine.cloud.io.exampledata;

public class App {
    public static void main(String[] args) {
        System.out.println("Hello World!");
    }
}
