package org.tortador.aas.crypto;

/**
 * Base of the crypto operations: CryptoFactory gives each its Metadata and then calls init.
 */
public abstract class AbstractCrypto {

  /**
   * CryptoFactory assigns this before calling init, so init may read it.
   */
  protected Metadata metadata;

  protected abstract void init();

  public abstract byte[] encrypt(byte[] data);

  public abstract byte[] decrypt(byte[] data);
}
