/*
 * Runs as a program that prints one fixed greeting line to standard output.
 */
package com.valdarex.tempo.com.valdarex.tempo.mine.cloud.statistics.factor;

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
