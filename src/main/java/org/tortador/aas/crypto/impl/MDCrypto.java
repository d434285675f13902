/*
 * Hashes byte arrays with a MessageDigest named by the metadata's algorithm, putting the
 * metadata's salt in front of the input when one is set; decrypt always throws because a digest
 * cannot be reversed.
 */
package org.tortador.aas.crypto.impl;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.tortador.aas.crypto.AbstractCrypto;
import org.tortador.aas.crypto.CryptoException;

public class MDCrypto extends AbstractCrypto {

  private MessageDigest messageDigest;

  protected void init() {
    try {
      messageDigest = MessageDigest.getInstance(metadata.getAlgorithm());
    } catch (NoSuchAlgorithmException e) {
      throw new CryptoException(e);
    }
  }

  public byte[] decrypt(byte[] buffer) {
    throw new CryptoException("Decrypt is not Support");
  }

  /**
   * Example: a 2-byte salt and 3 input bytes make a 5-byte array, salt first, hashed in one digest
   * call.
   */
  public byte[] encrypt(byte[] buffer) {
    byte[] digest=null;
    if (metadata.getSalt() == null) {      
      digest = messageDigest.digest(buffer);
    } else {
      // the salt is prepended to the input before hashing
      byte[] salt=metadata.getSalt();      
      byte[] all = new byte[buffer.length + salt.length];
      System.arraycopy(salt, 0, all, 0, salt.length);
      System.arraycopy(buffer, 0, all, salt.length, buffer.length);
      digest = messageDigest.digest(all);
    }
    return digest;
  }

}
