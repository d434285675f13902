/*
 * Holds the settings for one cryptographic operation (algorithm, mode, padding, key, certificate,
 * parameters, random source, key size and salt) and turns them into configured JCA objects. The
 * static factories each fill only the fields their kind of operation reads: cipher, MAC, message
 * digest or key generation. cipherInit and the protected generateKey choose which JCA init
 * overload to call from whichever fields are non-null, so the fields that are set decide the
 * behaviour. wrap and unwrap build a Cipher on first use, keep it in the cipher field and
 * reinitialise it on every call. Checked JCA exceptions are rethrown as CryptoException.
 */
package org.tortador.aas.crypto;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Metadata {
  private String type;

  private String algorithm;

  private String mode;

  private String pad;

  private Key key;

  private AlgorithmParameters algorithmParameters;

  private AlgorithmParameterSpec algorithmParameterSpec;

  private Certificate certificate;

  private SecureRandom secureRandom;

  private int keySize;
  
  /**
   * MDCrypto prepends this to its input before hashing; null means an unsalted hash.
   */
  private byte[]  salt;
  
  /**
   * Null until wrap or unwrap first calls createCipher, then reused, so changing algorithm, mode
   * or padding afterwards does not rebuild it.
   */
  protected Cipher cipher;

  /**
   * The class is final and this constructor protected, so instances come from the static factories
   * or from code in this package.
   */
  protected Metadata() {
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getType() {
    return this.type;
  }

  public void setAlgorithm(String algorithm) {
    this.algorithm = algorithm;
  }

  public String getAlgorithm() {
    return this.algorithm;
  }

  public void setMode(String mode) {
    this.mode = mode;
  }

  public String getMode() {
    return this.mode;
  }

  public void setPadding(String value) {
    this.pad = value;
  }

  public String getPadding() {
    return this.pad;
  }

  /**
   * Padding is appended only when mode is set: AES, CBC, PKCS5Padding gives AES/CBC/PKCS5Padding,
   * but with mode null the result is just AES even if padding is set; algorithm must be non-null
   * or the StringBuffer constructor throws NullPointerException.
   */
  public String getTransformation() {
    StringBuffer sb = new StringBuffer(this.getAlgorithm());
    if (this.getMode() != null) {
      sb.append("/").append(this.getMode());
      if (this.getPadding() != null) {
        sb.append("/").append(this.getPadding());
      }

    }
    return sb.toString();
  }

  public void setKey(Key key) {
    this.key = key;
  }

  public Key getKey() {
    return this.key;
  }

  public void setAlgorithmParameters(AlgorithmParameters algorithmParameters) {
    this.algorithmParameters = algorithmParameters;
  }

  public AlgorithmParameters getAlgorithmParameters() {
    return this.algorithmParameters;
  }

  public void setAlgorithmParameterSpec(AlgorithmParameterSpec algorithmParameterSpec) {
    this.algorithmParameterSpec = algorithmParameterSpec;
  }

  public AlgorithmParameterSpec getAlgorithmParameterSpec() {
    return this.algorithmParameterSpec;
  }

  public void setCertificate(Certificate certificate) {
    this.certificate = certificate;
  }

  public Certificate getCertificate() {
    return this.certificate;
  }

  public void setSecureRandom(SecureRandom secureRandom) {
    this.secureRandom = secureRandom;
  }

  public SecureRandom getSecureRandom() {
    return this.secureRandom;
  }

  /**
   * Parses decimal text, so a non-numeric value throws NumberFormatException.
   */
  public void setKeySize(String value) {
    this.setKeySize(Integer.parseInt(value));
  }

  public void setKeySize(int value) {
    this.keySize = value;
  }

  public int getKeySize() {
    return this.keySize;
  }

  
  public void setSalt(byte[] salt) {
    this.salt = salt;
  }

  public byte[] getSalt() {
    return salt;
  }

  /**
   * Any argument may be null; cipherInit then falls through to the next initialisation option.
   */
  public static final Metadata createGenericCryptoMetadata(String algorithm, String mode, String padding, Key key,
      Certificate certificate, SecureRandom secureRandom, AlgorithmParameters algorithmParameters,
      AlgorithmParameterSpec algorithmParameterSpec) {
    Metadata metadata = new Metadata();
    metadata.setAlgorithm(algorithm);
    metadata.setMode(mode);
    metadata.setPadding(padding);
    metadata.setKey(key);
    metadata.setCertificate(certificate);
    metadata.setSecureRandom(secureRandom);
    metadata.setAlgorithmParameters(algorithmParameters);
    metadata.setAlgorithmParameterSpec(algorithmParameterSpec);
    return metadata;
  }

  /**
   * Sets only what MacCrypto reads: the key and an optional parameter spec.
   */
  public static final Metadata createMacMetadata(String algorithm, Key key,
      AlgorithmParameterSpec algorithmParameterSpec) {
    Metadata metadata = new Metadata();
    metadata.setAlgorithm(algorithm);
    metadata.setKey(key);
    metadata.setAlgorithmParameterSpec(algorithmParameterSpec);
    return metadata;
  }
  
  public static final Metadata createMDMetadata(String algorithm,byte[] salt) {
    Metadata metadata = new Metadata();
    metadata.setAlgorithm(algorithm);
    metadata.setSalt(salt);    
    return metadata;
  }

  /**
   * With a null spec and a keySize of zero or less, generateKey leaves the KeyGenerator on its
   * provider default unless a random source is given.
   */
  public static final Metadata createKeyGeneratorMetadata(String algorithm, AlgorithmParameterSpec algorithmParameterSpec,
      SecureRandom secureRandom, int keySize) {
    Metadata metadata = new Metadata();
    metadata.setAlgorithm(algorithm);
    metadata.setAlgorithmParameterSpec(algorithmParameterSpec);
    metadata.setSecureRandom(secureRandom);
    metadata.setKeySize(keySize);
    return metadata;
  }

  /**
   * Stores the result in the cipher field shared by wrap and unwrap.
   */
  protected void createCipher() {
    try {
      cipher = Cipher.getInstance(getTransformation());
    } catch (NoSuchPaddingException e) {
      throw new CryptoException(e);
    } catch (NoSuchAlgorithmException e) {
      throw new CryptoException(e);
    }
  }

  // A certificate takes precedence over parameters, parameters over a parameter spec.
  public void cipherInit(Cipher cipher, int opmode) {
    try {
      // The certificate branch takes its public key from the certificate, so the key field is not
      // read here.
      if (getCertificate() != null) {
        if (getSecureRandom() == null) {
          cipher.init(opmode, getCertificate());
        } else {
          cipher.init(opmode, getCertificate(), getSecureRandom());
        }
      } else if (getAlgorithmParameters() != null) {
        if (getSecureRandom() == null) {
          cipher.init(opmode, getKey(), getAlgorithmParameters());
        } else {
          cipher.init(opmode, getKey(), getAlgorithmParameters(), getSecureRandom());
        }
      } else if (getAlgorithmParameterSpec() != null) {
        if (getSecureRandom() == null) {
          cipher.init(opmode, getKey(), getAlgorithmParameterSpec());
        } else {
          cipher.init(opmode, getKey(), getAlgorithmParameterSpec(), getSecureRandom());
        }
      } else if (getSecureRandom() == null) {
        cipher.init(opmode, getKey());
      } else {
        cipher.init(opmode, getKey(), getSecureRandom());
      }
    } catch (InvalidKeyException e) {
      // Both failures are printed and then rethrown unchecked.
      e.printStackTrace();
      throw new CryptoException(e);
    } catch (InvalidAlgorithmParameterException e) {
      e.printStackTrace();
      throw new CryptoException(e);
    }
  }

  /**
   * setAlgorithm must come first, since the current algorithm names the key and SecretKeySpec
   * throws IllegalArgumentException for a null algorithm.
   */
  public void setKey(byte[] key) {
    setKey(new SecretKeySpec(key, getAlgorithm()));
  }

  /**
   * Uses the SecretKeyFactory for the current algorithm and stores salt and count as a
   * PBEParameterSpec, so a later cipherInit takes the parameter-spec branch unless a certificate
   * or AlgorithmParameters is also set.
   */
  public void setKey(char[] password, byte[] salt, int count) {
    try {
      PBEKeySpec pbeKeySpec = new PBEKeySpec(password);
      SecretKeyFactory keyFac = SecretKeyFactory.getInstance(getAlgorithm());
      setKey(keyFac.generateSecret(pbeKeySpec));
      setAlgorithmParameterSpec(new PBEParameterSpec(salt, count));
    } catch (NoSuchAlgorithmException e) {
      throw new CryptoException(e);
    } catch (InvalidKeySpecException e) {
      throw new CryptoException(e);
    }
  }

  public Key generateKey() {
    return generateKey(getAlgorithm(), getAlgorithmParameterSpec(), getSecureRandom(), getKeySize());
  }

  /**
   * Passes null spec and random source, so a positive keySize is always applied here.
   */
  public Key generateKey(int keySize) {
    return generateKey(getAlgorithm(), null, null, keySize);
  }

  public Key generateKey(String algorithm, int keySize) {
    return generateKey(algorithm, null, null, keySize);
  }

  public SecretKeySpec generateKeySpec() {
    return generateKeySpec(getAlgorithm(), getAlgorithmParameterSpec(), getSecureRandom(), getKeySize());
  }

  /**
   * Unlike generateKey(int), the stored spec still applies and, when set, wins over keySize.
   */
  public SecretKeySpec generateKeySpec(int keySize) {
    return generateKeySpec(getAlgorithm(), getAlgorithmParameterSpec(), getSecureRandom(), keySize);
  }

  public SecretKeySpec generateKeySpec(String algorithm, int keySize) {
    return generateKeySpec(algorithm, getAlgorithmParameterSpec(), getSecureRandom(), keySize);
  }

  /**
   * Generates a key and rewraps its encoded bytes as a SecretKeySpec under the same algorithm
   * name.
   */
  protected SecretKeySpec generateKeySpec(String algorithm, AlgorithmParameterSpec algorithmParameterSpec,
      SecureRandom secureRandom, int keySize) {
    return new SecretKeySpec(generateKey(algorithm, algorithmParameterSpec, secureRandom, keySize).getEncoded(),
        algorithm);
  }

  /**
   * A parameter spec wins over keySize, and keySize over a bare random source; for example spec
   * null, keySize 128 and random null call init(128), while keySize 0 with a random source calls
   * only init(random).
   */
  protected Key generateKey(String algorithm, AlgorithmParameterSpec algorithmParameterSpec, SecureRandom secureRandom,
      int keySize) {
    try {
      KeyGenerator keyGenerator = KeyGenerator.getInstance(algorithm);
      if (algorithmParameterSpec != null) {
        if (secureRandom == null) {
          keyGenerator.init(algorithmParameterSpec);
        } else {
          keyGenerator.init(algorithmParameterSpec, secureRandom);
        }
      } else if (keySize > 0) {
        if (secureRandom == null) {
          keyGenerator.init(keySize);
        } else {
          keyGenerator.init(keySize, secureRandom);
        }
      } else if (secureRandom != null) {
        keyGenerator.init(secureRandom);
      }
      return keyGenerator.generateKey();
    } catch (NoSuchAlgorithmException e) {
      throw new CryptoException(e);
    } catch (InvalidAlgorithmParameterException e) {
      throw new CryptoException(e);
    }
  }

  /**
   * type is a Cipher key-type constant such as Cipher.SECRET_KEY, and the unwrapped key is
   * labelled with getAlgorithm().
   */
  public Key unwrap(byte[] key, int type) {
    if (cipher == null) createCipher();
    // Reinitialising on each call lets wrap and unwrap alternate on the same cached cipher.
    cipherInit(cipher, Cipher.UNWRAP_MODE);

    try {
      return cipher.unwrap(key, getAlgorithm(), type);
    } catch (InvalidKeyException e) {
      throw new CryptoException(e);
    } catch (NoSuchAlgorithmException e) {
      throw new CryptoException(e);
    }
  }

  public byte[] wrap(Key key) {
    if (cipher == null) createCipher();
    cipherInit(cipher, Cipher.WRAP_MODE);

    try {
      return cipher.wrap(key);
    } catch (IllegalBlockSizeException e) {
      throw new CryptoException(e);
    } catch (InvalidKeyException e) {
      throw new CryptoException(e);
    }
  }
  
  /**
   * A negative length throws NegativeArraySizeException; zero gives an empty salt.
   */
  public byte[] createSalt(int length){
    byte[] salt=new byte[length];
    createSalt(salt);
    return salt;    
  }
  
  /**
   * Fills the array in place, using the stored random source when set and a new SecureRandom
   * otherwise.
   */
  public void createSalt(byte[] salt){
    SecureRandom random = null;
    if (getSecureRandom() == null) {
      random = new SecureRandom();
    } else {
      random = getSecureRandom();
    }
    random.nextBytes(salt);
  }
  
  /**
   * MessageDigest.isEqual returns true only when both arrays have the same length and every byte
   * matches.
   */
  public boolean isEqual(byte[] digesta,byte[] digestb){
    return MessageDigest.isEqual(digesta, digestb);
  }
}
