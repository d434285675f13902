/*
 * Encrypts and decrypts byte arrays with a JCA Cipher built from the metadata's transformation
 * string. init creates the cipher, and process reinitialises it through Metadata.cipherInit on
 * every call, so key, parameters and mode are read from the metadata at that moment. Provider
 * failures become CryptoException.
 */
package org.tortador.aas.crypto.impl;

import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.tortador.aas.crypto.AbstractCrypto;
import org.tortador.aas.crypto.CryptoException;

public class CipherCrypto extends AbstractCrypto {

  protected Cipher cipher;

  protected void init() {
    try {      
      this.cipher = Cipher.getInstance(metadata.getTransformation());
    } catch (NoSuchPaddingException e) {
      throw new CryptoException(e);
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
      throw new CryptoException(e);
    }
  }

  /**
   * init must have run first, since cipher stays null until then.
   */
  protected byte[] process(int mode, byte[] data) {
    metadata.cipherInit(cipher, mode);
    try {
      return cipher.doFinal(data);
    } catch (BadPaddingException e) {
      throw new CryptoException(e);
    } catch (IllegalBlockSizeException e) {
      throw new CryptoException(e);
    }
  }

  public byte[] decrypt(byte[] data) {
    return process(Cipher.DECRYPT_MODE, data);
  }

  public byte[] encrypt(byte[] data) {
    return process(Cipher.ENCRYPT_MODE, data);
  }
}
