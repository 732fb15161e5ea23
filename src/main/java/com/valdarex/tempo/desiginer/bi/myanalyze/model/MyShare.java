/*
 * Declares an empty model class with no fields, constructors or methods.
 */
package com.valdarex.tempo.desiginer.bi.myanalyze.model;

public class MyShare {

}
