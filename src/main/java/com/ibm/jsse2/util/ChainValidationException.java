/*
 * Reports a failed certificate chain check, carrying a reason object and, where known, the
 * certificate that failed. The reason constants are decoded strings; constructors that take only a
 * reason use that same string as the message, and the others keep a separate message.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class ChainValidationException extends CertificateException
{
  private static final long serialVersionUID = -2752173582448460967L;
  /**
   * Reason constants handed to the constructors and returned by getReason; each is an interned
   * String.
   */
  public static final Object noChainReason;
  public static final Object invalidPathReason;
  public static final Object invalidCertReason;
  public static final Object expiredReason;
  public static final Object notYetValidReason;
  public static final Object signatureFailedReason;
  public static final Object issuerMismatchReason;
  public static final Object validationFailedReason;
  private Object reason;
  private X509Certificate certificate;

  static
  {
    noChainReason = decode("");
    invalidPathReason = decode("");
    invalidCertReason = decode("");
    expiredReason = decode("");
    notYetValidReason = decode("");
    signatureFailedReason = decode("");
    issuerMismatchReason = decode("");
    validationFailedReason = decode("");
  }

  // XORs every character with a rotating five-byte key.
  private static String decode(String encoded)
  {
    // XORs each character with the key byte at its index modulo five, then interns the result so
    // the same reason text maps to a single instance.
    char[] chars = encoded.toCharArray();
    int index = 0;
    while (index < chars.length) {
      switch (index % 5) {
      case 0:
        chars[index] = ((char)(chars[index] ^ 0x42));
        break;
      case 1:
        chars[index] = ((char)(chars[index] ^ 0x36));
        break;
      case 2:
        chars[index] = ((char)(chars[index] ^ 0x1));
        break;
      case 3:
        chars[index] = ((char)(chars[index] ^ 0x62));
        break;
      default:
        chars[index] = ((char)(chars[index] ^ 0x4D));
      }
      index++;
    }
    return new String(chars).intern();
  }

  public ChainValidationException(String message)
  {
    super(message);
  }

  /**
   * initCause works here because super(message) leaves the cause unset, and it may be set only
   * once.
   */
  public ChainValidationException(String message, Throwable cause) { super(message);
    initCause(cause);
  }

  /**
   * Leaves the certificate null, for failures such as no chain, where there is no single
   * certificate to blame.
   */
  public ChainValidationException(Object reason) { this(reason, null); }

  public ChainValidationException(Object reason, X509Certificate certificate) {
    // The reason is cast to String for the message, so it must be one of the string reasons such
    // as the constants above.
    super((String)reason);
    this.reason = reason;
    this.certificate = certificate;
  }

  public ChainValidationException(Object reason, X509Certificate certificate, Throwable cause) { this(reason, certificate);
    initCause(cause);
  }

  /**
   * Keeps a specific message apart from the general reason, which callers can still compare
   * through getReason.
   */
  public ChainValidationException(String message, Object reason, X509Certificate certificate) { super(message);
    this.reason = reason;
    this.certificate = certificate;
  }

  public ChainValidationException(String message, Object reason, X509Certificate certificate, Throwable cause) { this(message, reason, certificate);
    initCause(cause);
  }

  public Object getReason() {
    return this.reason;
  }

  public X509Certificate getCertificate() {
    return this.certificate;
  }
}
