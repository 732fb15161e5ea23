/*
 * Prints one greeting line to standard output when run.
 */
package com.valdarex.tempo.mine.cloud.regression.isotonicregression;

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
