package org.tortador.aas.crypto;

/**
 * Unchecked failure of a crypto operation, carrying the provider's exception where there is one.
 */
public class CryptoException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public CryptoException(String message) {
    super(message);
  }

  /**
   * The message becomes the cause's toString, as RuntimeException(Throwable) does.
   */
  public CryptoException(Throwable t) {
    super(t);
  }
}
