/*
 * Holds one side of a Diffie-Hellman exchange: a group (prime and generator), a private key and
 * the matching public value. Either constructor fixes the group and immediately generates a key
 * pair, regenerating until DhKeyValidator accepts the public key, so getPublicValue works right
 * after construction. computeSharedSecret then combines the stored private key with the peer's
 * public value over the same group. Security failures are rethrown unchecked, except rejection of
 * the peer's value, which becomes an SSLHandshakeException.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.net.ssl.SSLHandshakeException;

import com.ibm.jsse2.util.DhKeyValidator;

final class DhKeyExchange
{
  private BigInteger prime;
  private BigInteger generator;
  private PrivateKey privateKey;
  private BigInteger publicValue;
  /**
   * Counts retries after the first try: with 2, generateValidKeySpec tries at most three key
   * pairs.
   */
  private static int maxAttempts = 2;
  private static final Debug debug;
  static final BigInteger defaultPrime;
  static final BigInteger defaultGenerator;
  static final BigInteger thirdPrime;
  static final BigInteger strongPrime;
  static final BigInteger strongGenerator;
  static final BigInteger extraValue;
  static final BigInteger altPrime;
  static final BigInteger altGenerator;
  static final BigInteger extraModulus;
  
  /**
   * Strong requested plus JsseConfig mode 1 or a nonzero override gives the alternate group;
   * strong requested otherwise gives the strong group; otherwise the default group is used.
   */
  DhKeyExchange(boolean useStrongGroup, SecureRandom secureRandom)
  {
    if (useStrongGroup)
    {
      if ((JsseConfig.getDhGroupMode() == 1) ||
          (JsseConfig.getDhGroupOverride() != 0))
      {
        this.prime = altPrime; this.generator = altGenerator;
      }
      else
      {
        this.prime = strongPrime; this.generator = strongGenerator;
      }
    }
    else
    {
      this.prime = defaultPrime; this.generator = defaultGenerator;
    }
    generateKeys(this.prime, this.generator, secureRandom);
  }
  
  /**
   * Adopts the peer's group so both sides compute over the same prime and generator.
   */
  DhKeyExchange(BigInteger serverPrime, BigInteger serverGenerator, SecureRandom secureRandom)
  {
    this.prime = serverPrime;
    this.generator = serverGenerator;
    generateKeys(serverPrime, serverGenerator, secureRandom);
  }
  
  /**
   * The validator's final rejection arrives here as a GeneralSecurityException and is wrapped in a
   * RuntimeException like any other. Only the public value is stored here; generateValidKeySpec
   * stores the private key.
   */
  void generateKeys(BigInteger prime, BigInteger generator, SecureRandom random)
  {
    try
    {
      KeyPairGenerator keyPairGenerator = CryptoFactory.getKeyPairGenerator(strings[4]);
      DHParameterSpec parameterSpec = new DHParameterSpec(prime, generator);
      keyPairGenerator.initialize(parameterSpec, random);
      if ((debug != null) && (Debug.isOn(strings[1]))) {
        System.out.println(strings[3] + keyPairGenerator.getProvider());
      }
      DHPublicKeySpec publicKeySpec = generateValidKeySpec(keyPairGenerator);
      // Null only when the retry loop runs zero times, which needs a negative maxAttempts.
      if (publicKeySpec == null) {
        throw new RuntimeException(strings[2]);
      }
      this.publicValue = publicKeySpec.getY();
    }
    catch (GeneralSecurityException ex)
    {
      throw new RuntimeException(strings[2], ex);
    }
  }
  
  /**
   * DH keys are converted straight from their parameters; other keys go through a KeyFactory, with
   * any failure rethrown unchecked.
   */
  static DHPublicKeySpec toKeySpec(PublicKey key)
  {
    if (key instanceof DHPublicKey)
    {
      DHPublicKey dhKey = (DHPublicKey)key;
      DHParameterSpec parameterSpec = dhKey.getParams();
      return new DHPublicKeySpec(dhKey.getY(), parameterSpec.getP(), parameterSpec.getG());
    }
    try
    {
      KeyFactory keyFactory = CryptoFactory.getKeyFactory(strings[0]);
      return keyFactory.getKeySpec(key, DHPublicKeySpec.class);
    }
    catch (Exception ex)
    {
      throw new RuntimeException(ex);
    }
  }
  
  BigInteger getPrime()
  {
    return this.prime;
  }
  
  BigInteger getGenerator()
  {
    return this.generator;
  }
  
  BigInteger getPublicValue()
  {
    return this.publicValue;
  }
  
  SecretKey computeSharedSecret(BigInteger serverDHPublicValue, boolean isServerKey)
    throws IOException
  {
    try
    {
      KeyFactory factory = CryptoFactory.getKeyFactory(strings[4]);
      // The peer value is rebuilt in this object's own group, not one sent alongside it.
      DHPublicKeySpec spec = new DHPublicKeySpec(serverDHPublicValue, this.prime, this.generator);
      PublicKey publicKey = factory.generatePublic(spec);
      KeyAgreement agreement = CryptoFactory.getKeyAgreement(strings[4]);
      if ((debug != null) && (Debug.isOn(strings[1]))) {
        System.out.println(strings[5] + agreement.getProvider());
      }
      // Only when isServerKey is false is the peer value validated. A rejection becomes
      // SSLHandshakeException, an IOException that the GeneralSecurityException handler below does
      // not catch.
      if (!isServerKey) {
        try
        {
          DhKeyValidator.validate(spec);
        }
        catch (InvalidKeyException ex)
        {
          throw new SSLHandshakeException(ex.getMessage());
        }
      }
      agreement.init(this.privateKey);
      if ((debug != null) && (Debug.isOn(strings[1]))) {
        System.out.println(strings[6] + agreement.getProvider());
      }
      // Passing true marks the last phase, which two-party agreement needs before generateSecret.
      agreement.doPhase(publicKey, true);
      return agreement.generateSecret(strings[7]);
    }
    catch (GeneralSecurityException ex)
    {
     throw new RuntimeException(strings[8], ex);
    }
  }
  
  /**
   * Each try overwrites privateKey, so the stored key always pairs with the returned spec. The
   * counter runs from 0 to maxAttempts, and the rejection on the last try is rethrown.
   */
  private DHPublicKeySpec generateValidKeySpec(KeyPairGenerator keyPairGenerator)
    throws GeneralSecurityException
  {
    int attempt = 0;
    while (attempt <= maxAttempts)
    {
      KeyPair keyPair = keyPairGenerator.generateKeyPair();
      this.privateKey = keyPair.getPrivate();
      DHPublicKeySpec publicKeySpec = toKeySpec(keyPair.getPublic());
      try
      {
        DhKeyValidator.validate(publicKeySpec); 
        return publicKeySpec;
      }
      catch (InvalidKeyException ex)
      {
        if (attempt == maxAttempts) {
          throw ex;
        }
        attempt++;
      }
    }
    return null;
  }
  private static final String[] strings;
  /**
   * The string table must be filled first because the BigInteger constants below are parsed as
   * hexadecimal from its entries.
   */
  static
  {
    // decode the obfuscated string table
    String[] encoded = {
      "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", ""
    };
    String[] decArray = new String[18];
    for (int index = 0; index < encoded.length; index++) {
      decArray[index] = xorToString(xorChars(encoded[index]));
    }

    strings = decArray;

    debug = Debug.getInstance(xorToString(xorChars("")));
    
     defaultPrime = new BigInteger(strings[9], 16);
     defaultGenerator = new BigInteger(strings[12], 16);
     thirdPrime = new BigInteger(strings[15], 16);
     strongPrime = new BigInteger(strings[10], 16);
     strongGenerator = new BigInteger(strings[16], 16);
     extraValue = new BigInteger(strings[17], 16);
     altPrime = new BigInteger(strings[14], 16);
     altGenerator = new BigInteger(strings[11], 16);
     extraModulus = new BigInteger(strings[13], 16);
  }

  private static char[] xorChars(String encoded)
  {
    char[] chars = encoded.toCharArray();
    // single-character strings get an extra mask on their only character
    if (chars.length == 1) {
      chars[0] ^= 0x2a;
    }
    return chars;
  }
  
  /**
   * Each character is XORed with a key chosen by its index mod 5, and the result is interned so
   * equal entries share one instance.
   */
  private static String xorToString(char[] chars)
  {
    int length = chars.length;
    int index = 0;
    while (index < length)
    {
      int key = 42;
      switch (index % 5)
      {
      case 0: 
        key = 113;
        break;
      case 1: 
        key = 86;
        break;
      case 2: 
        key = 60;
        break;
      case 3: 
        key = 20;
        break;
      case 4: 
        key = 42;
      }
      chars[index] = (char)(chars[index] ^ key);
      
      index++;
    }
    return new String(chars).intern();
  }
  
}
