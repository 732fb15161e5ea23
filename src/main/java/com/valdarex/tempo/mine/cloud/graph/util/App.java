/*
 * Prints a greeting to standard output and does nothing else.
 */
package com.valdarex.tempo.mine.cloud.graph.util;

public class App 
{
    public static void main( String[] args )
    {
        System.out.println( "Hello World!" );
    }
}
