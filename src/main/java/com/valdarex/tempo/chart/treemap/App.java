/*
 * Prints a fixed greeting to standard output when run directly.
 */
package com.valdarex.tempo.chart.treemap;

public class App 
{
    public static void main( String[] args )
    {
        System.out.println( "Hello World!" );
    }
}
