/*
 * Standalone entry point that prints a fixed greeting to standard output and exits.
 */
package com.valdarex.tempo.mine.cloud.dp.join;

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
