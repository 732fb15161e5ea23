/*
 * Prints a fixed greeting to standard output when run and does nothing else.
 */
package com.valdarex.tempo.com.valdarex.tempo.mine.cloud.statistics.anova;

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
