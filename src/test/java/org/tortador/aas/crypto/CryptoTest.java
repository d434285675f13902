/*
 * Exercises each branch CryptoFactory can pick, digest, cipher and MAC, against values fixed in
 * advance or rebuilt by hand, along with the salt, key generation and key wrapping helpers of
 * Metadata.
 */
package org.tortador.aas.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.tortador.io.BASE64;

/**
 * Digests, ciphers, MACs and key wrapping through CryptoFactory and Metadata.
 */
public class CryptoTest {

  /**
   * Encoded with the platform charset; each check that uses it compares bytes made from this same
   * array, so the charset does not matter.
   */
  private static final byte[] DATA = "tortador secret data".getBytes();

  @Test
  public void shaDigestInBase64AsTheDomainLoginStoresIt() {
    // SHA resolves through MessageDigest, so the factory picks the digest implementation.
    byte[] digest = CryptoFactory.createCrypto(CryptoFactory.createMetadata("SHA")).encrypt("secret".getBytes());
    assertEquals("5en6G6MezRroT3XKqkdPOmY/BfQ=", new BASE64().encode(digest));
  }

  @Test
  public void saltedDigestIsDigestOfSaltThenData() throws Exception {
    // The salt is random on each run, so the expected digest below is rebuilt from this very salt
    // instead of being fixed.
    Metadata metadata = Metadata.createMDMetadata("SHA-256", null);
    byte[] salt = metadata.createSalt(4);
    metadata.setSalt(salt);
    byte[] all = new byte[salt.length + DATA.length];
    System.arraycopy(salt, 0, all, 0, salt.length);
    System.arraycopy(DATA, 0, all, salt.length, DATA.length);
    byte[] expected = MessageDigest.getInstance("SHA-256").digest(all);
    assertArrayEquals(expected, CryptoFactory.createCrypto(metadata).encrypt(DATA));
  }

  @Test(expected = CryptoException.class)
  public void digestCannotBeDecrypted() {
    // A digest is one-way, so decrypt is expected to throw.
    CryptoFactory.createCrypto(CryptoFactory.createMetadata("SHA")).decrypt(DATA);
  }

  @Test
  public void aesCbcRoundTrip() {
    Metadata metadata = CryptoFactory.createMetadata("AES");
    metadata.setMode("CBC");
    metadata.setPadding("PKCS5Padding");
    metadata.setKey(metadata.generateKey(128));
    // A 16-byte IV, one AES block, as CBC needs.
    metadata.setAlgorithmParameterSpec(new IvParameterSpec(metadata.createSalt(16)));
    AbstractCrypto crypto = CryptoFactory.createCrypto(metadata);
    byte[] encrypted = crypto.encrypt(DATA);
    assertFalse(MessageDigest.isEqual(DATA, encrypted));
    assertArrayEquals(DATA, crypto.decrypt(encrypted));
  }

  @Test
  public void pbeWithMd5AndDesRoundTrip() {
    Metadata metadata = CryptoFactory.createMetadata("PBEWithMD5AndDES");
    // The key derives from a password and a fresh random salt, so only the round trip, not fixed
    // ciphertext, can be checked.
    metadata.setKey("password".toCharArray(), metadata.createSalt(8), 20);
    AbstractCrypto crypto = CryptoFactory.createCrypto(metadata);
    assertArrayEquals(DATA, crypto.decrypt(crypto.encrypt(DATA)));
  }

  @Test
  public void hmacSha1MatchesRfc2202TestCase2() {
    Metadata metadata = Metadata.createMacMetadata("HmacSHA1", new SecretKeySpec("Jefe".getBytes(), "HmacSHA1"), null);
    byte[] mac = CryptoFactory.createCrypto(metadata).encrypt("what do ya want for nothing?".getBytes());
    StringBuffer hex = new StringBuffer();
    for (int i = 0; i < mac.length; i++) {
      // Formatting a negative byte with %02x still gives two digits, since the byte is printed as
      // unsigned.
      hex.append(String.format("%02x", mac[i]));
    }
    assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79", hex.toString());
  }

  @Test
  public void wrappedKeyUnwrapsEqual() {
    Metadata metadata = Metadata.createGenericCryptoMetadata("AES", null, null, null, null, null, null, null);
    metadata.setKey(metadata.generateKey(128));
    // The key that gets wrapped, made apart from the wrapping key set just above.
    Key key = metadata.generateKeySpec(128);
    // Cipher.SECRET_KEY tells unwrap what kind of key the bytes hold.
    Key unwrapped = metadata.unwrap(metadata.wrap(key), Cipher.SECRET_KEY);
    assertArrayEquals(key.getEncoded(), unwrapped.getEncoded());
  }
}
