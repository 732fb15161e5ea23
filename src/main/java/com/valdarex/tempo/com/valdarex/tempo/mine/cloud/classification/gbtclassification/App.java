/*
 * Prints a fixed greeting to standard output when run as a program.
 */
package com.valdarex.tempo.com.valdarex.tempo.mine.cloud.classification.gbtclassification;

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
