/*
 * Prints a fixed greeting to standard output when run from the command line.
 */
package com.valdarex.tempo.chart.filtertree;

/**
 *Hello world!
 *
 */
public class App
{
    public static void main( String[] args )
    {
        System.out.println( "Hello World!" );
    }
}
