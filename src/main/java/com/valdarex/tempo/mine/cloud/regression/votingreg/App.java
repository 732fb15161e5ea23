/*
 * Standalone entry point that prints one fixed greeting line and ignores its arguments.
 */
package com.valdarex.tempo.mine.cloud.regression.votingreg;

public class App {
	public static void main(String[] args) {
		System.out.println("Hello World!");
	}
}
