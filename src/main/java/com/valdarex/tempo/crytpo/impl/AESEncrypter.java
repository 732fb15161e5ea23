/*
 * Declares an encrypter set up from a password and strength that exposes salt, verification and
 * authentication bytes.
 */
package com.valdarex.tempo.crytpo.impl;

import java.util.zip.ZipException;

public interface AESEncrypter {

  public void init(String password, int strength) throws ZipException;

  public void encrypt(byte[] data, int length);

  public byte[] getSalt();

  public byte[] getPwVerification();

  public byte[] getFinalAuthentication();

}
