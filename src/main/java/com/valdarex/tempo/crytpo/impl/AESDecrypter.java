/*
 * Declares a decrypter set up from a password, strength, salt and verification bytes.
 */
package com.valdarex.tempo.crytpo.impl;

import java.util.zip.ZipException;

public interface AESDecrypter {

  public void init(String password, int strength, byte[] salt, byte[] pwVerification) throws ZipException;

  public void decrypt(byte[] data, int length);

  public byte[] getFinalAuthentication();
}
