package com.valdarex.tempo.mine.writemessage;

/**
 * Hello world!
 *
 */
public class App {
	/**
	 * 程序主入口的main函数
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		// Prints a fixed greeting and exits; the arguments are ignored.
		System.out.println("Hello World!");
	}
}
