/*
 * Prints a fixed greeting to standard output and ignores any command-line arguments.
 */
package com.valdarex.tempo.mine.cloud.textmining.sentiment;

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
