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
  
  DhKeyExchange(boolean disableAESThanADHProp, SecureRandom secureRandom)
  {
    if (disableAESThanADHProp)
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
  
  DhKeyExchange(BigInteger serverPrime, BigInteger serverGenerator, SecureRandom secureRandom)
  {
    this.prime = serverPrime;
    this.generator = serverGenerator;
    generateKeys(serverPrime, serverGenerator, secureRandom);
  }
  
  void generateKeys(BigInteger paramBigInteger1, BigInteger paramBigInteger2, SecureRandom paramSecureRandom)
  {
    try
    {
      KeyPairGenerator localKeyPairGenerator = CryptoFactory.getKeyPairGenerator(strings[4]);
      DHParameterSpec localDHParameterSpec = new DHParameterSpec(paramBigInteger1, paramBigInteger2);
      localKeyPairGenerator.initialize(localDHParameterSpec, paramSecureRandom);
      if ((debug != null) && (Debug.isOn(strings[1]))) {
        System.out.println(strings[3] + localKeyPairGenerator.getProvider());
      }
      DHPublicKeySpec localDHPublicKeySpec = generateValidKeySpec(localKeyPairGenerator);
      if (localDHPublicKeySpec == null) {
        throw new RuntimeException(strings[2]);
      }
      this.publicValue = localDHPublicKeySpec.getY();
    }
    catch (GeneralSecurityException localGeneralSecurityException)
    {
      throw new RuntimeException(strings[2], localGeneralSecurityException);
    }
  }
  
  static DHPublicKeySpec toKeySpec(PublicKey key)
  {
    if ((key instanceof DHPublicKey))
    {
      DHPublicKey localDHPublicKey = (DHPublicKey)key;
      DHParameterSpec parameterSpec = localDHPublicKey.getParams();
      return new DHPublicKeySpec(localDHPublicKey.getY(), parameterSpec.getP(), parameterSpec.getG());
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
      DHPublicKeySpec spec = new DHPublicKeySpec(serverDHPublicValue, this.prime, this.generator);
      PublicKey publicKey = factory.generatePublic(spec);
      KeyAgreement agreement = CryptoFactory.getKeyAgreement(strings[4]);
      if ((debug != null) && (Debug.isOn(strings[1]))) {
        System.out.println(strings[5] + agreement.getProvider());
      }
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
      agreement.doPhase(publicKey, true);
      return agreement.generateSecret(strings[7]);
    }
    catch (GeneralSecurityException ex)
    {
     throw new RuntimeException(strings[8], ex);
    }
  }
  
  private DHPublicKeySpec generateValidKeySpec(KeyPairGenerator paramKeyPairGenerator)
    throws GeneralSecurityException
  {
    int i = 0;
    while (i <= maxAttempts)
    {
      KeyPair localKeyPair = paramKeyPairGenerator.generateKeyPair();
      this.privateKey = localKeyPair.getPrivate();
      PublicKey localPublicKey = localKeyPair.getPublic();
      
      DHPublicKeySpec localDHPublicKeySpec = toKeySpec(localPublicKey);
      try
      {
        DhKeyValidator.validate(localDHPublicKeySpec); 
        return localDHPublicKeySpec;
      }
      catch (InvalidKeyException localInvalidKeyException)
      {
        if (i == maxAttempts) {
          throw localInvalidKeyException;
        }
        i++;
      }
    }
    return null;
  }
  private static final String[] strings;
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

  private static char[] xorChars(String paramString)
  {
    char[] arrayOfChar = paramString.toCharArray();
    // single-character strings get an extra mask on their only character
    if (arrayOfChar.length == 1) {
      arrayOfChar[0] ^= 0x2a;
    }
    return arrayOfChar;
  }
  
  private static String xorToString(char[] paramArrayOfChar)
  {
    int j = paramArrayOfChar.length;
    int k = 0;
    while (k < j)
    {
      int m = 42;
      switch (k % 5)
      {
      case 0: 
        m = 113;
        break;
      case 1: 
        m = 86;
        break;
      case 2: 
        m = 60;
        break;
      case 3: 
        m = 20;
        break;
      case 4: 
        m = 42;
      }
      paramArrayOfChar[k] = ((char)(paramArrayOfChar[k] ^ m));
      
      k++;
    }
    return new String(paramArrayOfChar).intern();
  }
  
}
