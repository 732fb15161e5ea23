/*
 * Prints a fixed greeting to standard output when run as an entry point.
 */
package com.valdarex.tempo.mine.cloud.evaluation.fce;

public class App 
{
    public static void main( String[] args )
    {
        System.out.println( "Hello World!" );
    }
}
