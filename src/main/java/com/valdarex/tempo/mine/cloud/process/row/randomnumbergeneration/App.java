/*
 * Prints a fixed greeting to standard output and reads no arguments.
 */
package com.valdarex.tempo.mine.cloud.process.row.randomnumbergeneration;

public class App
{
    public static void main( String[] args )
    {
        System.out.println( "Hello World!" );
    }
}
