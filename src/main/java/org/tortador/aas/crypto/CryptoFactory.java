/*
 * Builds the crypto object for a Metadata by probing the installed providers: an algorithm that
 * MessageDigest accepts gets the digest class, else one that Mac accepts gets the MAC class, and
 * any other name falls to the cipher class.
 */
package org.tortador.aas.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;

import org.tortador.aas.crypto.impl.CipherCrypto;
import org.tortador.aas.crypto.impl.MDCrypto;
import org.tortador.aas.crypto.impl.MacCrypto;

/**
 * Makes Metadata and the crypto operation that fits its algorithm: a message digest, a MAC, or
 * else a cipher.
 */
public class CryptoFactory {

  public static Metadata createMetadata(String algorithm) {
    Metadata metadata = new Metadata();
    metadata.setAlgorithm(algorithm);
    return metadata;
  }

  public static AbstractCrypto createCrypto(Metadata metadata) {
    AbstractCrypto crypto;
    if (isMessageDigest(metadata.getAlgorithm())) {
      crypto = new MDCrypto();
    } else if (isMac(metadata.getAlgorithm())) {
      crypto = new MacCrypto();
    } else {
      crypto = new CipherCrypto();
    }
    // Assigned before init so the chosen implementation can set itself up from it.
    crypto.metadata = metadata;
    crypto.init();
    return crypto;
  }

  private static boolean isMessageDigest(String algorithm) {
    try {
      // Making a throwaway instance is the whole test; the instance is discarded.
      MessageDigest.getInstance(algorithm);
      return true;
    } catch (NoSuchAlgorithmException e) {
      return false;
    }
  }

  private static boolean isMac(String algorithm) {
    try {
      Mac.getInstance(algorithm);
      return true;
    } catch (NoSuchAlgorithmException e) {
      return false;
    }
  }
}
