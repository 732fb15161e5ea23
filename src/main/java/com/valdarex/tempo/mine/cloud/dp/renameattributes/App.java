/*
 * Prints one fixed greeting to standard output when launched as a program.
 */
package com.valdarex.tempo.mine.cloud.dp.renameattributes;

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
