/*
 * Program entry point that only prints a fixed greeting to standard output.
 */
package com.valdarex.tempo.mine.cloud.dp.datetimetransform;

/**
 * Hello world!
 */
public class App {
    public static void main(String[] args) {
        System.out.println("Hello World!");
    }
}
