/*
 * Computes a MAC over byte arrays with the Mac named by the metadata's algorithm; decrypt always
 * throws because a MAC cannot be reversed.
 */
package org.tortador.aas.crypto.impl;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;

import org.tortador.aas.crypto.AbstractCrypto;
import org.tortador.aas.crypto.CryptoException;

public class MacCrypto extends AbstractCrypto {

  private Mac mac;

  protected void init() {
    try {
      mac = Mac.getInstance(metadata.getAlgorithm());
    } catch (NoSuchAlgorithmException e) {
      throw new CryptoException(e);
    }
  }

  public byte[] decrypt(byte[] buffer) {
    throw new CryptoException("Decrypt is not Support");
  }

  /**
   * The Mac is reinitialised with the metadata's key, plus its parameter spec when set, before
   * each doFinal, so a key change in the metadata takes effect on the next call.
   */
  public byte[] encrypt(byte[] buffer) {
    try {
      if (metadata.getAlgorithmParameterSpec() == null) {
        mac.init(metadata.getKey());
      } else {
        mac.init(metadata.getKey(), metadata.getAlgorithmParameterSpec());
      }
      return mac.doFinal(buffer);
    } catch (InvalidKeyException e) {
      throw new CryptoException(e);
    } catch (InvalidAlgorithmParameterException e) {
      throw new CryptoException(e);
    }
  }
}
