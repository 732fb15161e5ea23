/*
 * Prints a fixed greeting to standard output and ignores its arguments.
 */
package com.valdarex.tempo.mine.cloud.timeseries.seasonresolve;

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
