/*
 * Entry point that only prints a fixed greeting line to standard output.
 */
package com.valdarex.tempo.com.valdarex.tempo.mine.cloud.textmining.vsm;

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
