/*
 * Prints a fixed greeting to standard output when run.
 */
package com.valdarex.tempo.mine.cloud.classification.knn;

public class App {
	public static void main(String[] args) {
		System.out.println("Hello World!");
	}
}
