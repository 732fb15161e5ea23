/*
 * Entry point that prints a fixed greeting to standard output and does nothing else.
 */
package com.valdarex.tempo.mine.cloud.evaluation.autoreg;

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
