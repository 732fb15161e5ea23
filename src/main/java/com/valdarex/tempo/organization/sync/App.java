/*
 * Entry point that prints a fixed greeting and does nothing else.
 */
package com.valdarex.tempo.organization.sync;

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
