/*
 * Prints a fixed greeting line to standard output, then returns.
 */
package com.valdarex.tempo.mine.cloud.dp.order;

/**
 * Hello world!
 *
 */
public class App 
{
    public static void main( String[] args )
    {
        System.out.println( "Hello World!" );
    }
}
