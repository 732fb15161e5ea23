/*
 * Program entry point that ignores its arguments and prints a fixed greeting.
 */
package com.valdarex.tempo.mine.cloud.evaluation.autotimeseries;

public class App {
	public static void main(String[] args) {
		System.out.println("Hello World!");
	}
}
