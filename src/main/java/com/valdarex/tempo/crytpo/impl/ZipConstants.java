/*
 * Holds four long signature constants, LOCSIG, EXTSIG, CENSIG and ENDSIG, for implementing code.
 */
package com.valdarex.tempo.crytpo.impl;

public abstract interface ZipConstants {

  public static final long LOCSIG = 67324752L;
  public static final long EXTSIG = 134695760L;
  public static final long CENSIG = 33639248L;
  public static final long ENDSIG = 101010256L;

}
