/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.valdarex.tempo.mine.cloud.control.javacode;

public class JavaCodeStub
{
}
