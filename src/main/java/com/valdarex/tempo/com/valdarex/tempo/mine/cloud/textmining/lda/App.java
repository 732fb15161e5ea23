/*
 * Console entry point that only prints a fixed greeting.
 */
package com.valdarex.tempo.com.valdarex.tempo.mine.cloud.textmining.lda;

public class App 
{
    public static void main( String[] args )
    {
        System.out.println( "Hello World!" );
    }
}
