/*
 * Validates an X.509 certificate chain against a fixed set of trusted certificates. The
 * constructor indexes the trusted certificates by subject name. validate first calls buildChain,
 * which either cuts the chain at its first trusted member or appends a trusted issuer. It then
 * walks the path from just below the anchor down to the end entity, checking algorithms, validity
 * dates, issuer names and signatures, and sends each intermediate through checkIntermediate for
 * basic constraints, key usage and Netscape certificate type. The variant string decides which
 * date and certificate-type rules apply, and most failures surface as ChainValidationException
 * with a reason and the offending certificate.
 */
package com.ibm.jsse2.util;

import com.ibm.jsse2.Debug;
import com.ibm.security.cert.AlgorithmChecker;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.NetscapeCertTypeExtension;
import com.ibm.security.x509.X509CertImpl;

import java.io.IOException;
import java.security.AlgorithmConstraints;
import java.security.GeneralSecurityException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public final class CertChainValidator extends CertPathValidatorBase
{
  static final String basicConstraintsOid;
  static final String netscapeCertTypeOid;
  static final String keyUsageOid;
  static final String extendedKeyUsageOid;
  static final String policyOid;
  static final ObjectIdentifier netscapeCertTypeId;
  private static final String sslServerUsage;
  private static final String sslCaUsage;
  private static final Debug debug;

  /**
   * Trusted certificates grouped by subject name, filled once in the constructor and read by
   * buildChain and findTrustedCert; one subject may map to several certificates.
   */
  private Map<X500Principal, List<X509Certificate>> certsBySubject;
  private Collection<X509Certificate> certs;

  /**
   * Message, debug and variant strings, read by index throughout the class.
   */
  private static final String[] strings;

  /**
   * Each constant is produced by running its literal through toXorChars and then fromXorChars, so
   * the table and OID fields are ready before any instance exists.
   */
  static
  {
    policyOid = fromXorChars(toXorChars(""));
    basicConstraintsOid = fromXorChars(toXorChars(""));
    extendedKeyUsageOid = fromXorChars(toXorChars(""));
    netscapeCertTypeOid = fromXorChars(toXorChars(""));
    keyUsageOid = fromXorChars(toXorChars(""));
    sslCaUsage = fromXorChars(toXorChars(""));
    sslServerUsage = fromXorChars(toXorChars(""));
    String[] table = new String[20];
    table[0] = fromXorChars(toXorChars(""));
    table[1] = fromXorChars(toXorChars(""));
    table[2] = fromXorChars(toXorChars(""));
    table[3] = fromXorChars(toXorChars(""));
    table[4] = fromXorChars(toXorChars(""));
    table[5] = fromXorChars(toXorChars(""));
    table[6] = fromXorChars(toXorChars(""));
    table[7] = fromXorChars(toXorChars(""));
    table[8] = fromXorChars(toXorChars(""));
    table[9] = fromXorChars(toXorChars(""));
    table[10] = fromXorChars(toXorChars(""));
    table[11] = fromXorChars(toXorChars(""));
    table[12] = fromXorChars(toXorChars(""));
    table[13] = fromXorChars(toXorChars(""));
    table[14] = fromXorChars(toXorChars(""));
    table[15] = fromXorChars(toXorChars(""));
    table[16] = fromXorChars(toXorChars(""));
    table[17] = fromXorChars(toXorChars(""));
    table[18] = fromXorChars(toXorChars(""));
    table[19] = fromXorChars(toXorChars(""));
    strings = table;
    netscapeCertTypeId = NetscapeCertTypeExtension.NetscapeCertType_Id;
    debug = Debug.getInstance(fromXorChars(toXorChars("")));
  }

  CertChainValidator(String variant, Collection<X509Certificate> trustedCerts)
  {
    super(strings[17], variant);
    this.certs = trustedCerts;
    this.certsBySubject = new HashMap<X500Principal, List<X509Certificate>>();
    for (X509Certificate cert : trustedCerts) {
      X500Principal subject = cert.getSubjectX500Principal();
      List<X509Certificate> sameSubject = this.certsBySubject.get(subject);
      if (sameSubject == null) {
        // A new subject list starts small because most subjects have only one or two trusted
        // certificates.
        sameSubject = new ArrayList<X509Certificate>(2);
        this.certsBySubject.put(subject, sameSubject);
      }
      sameSubject.add(cert);
    }
  }

  @Override
  public Collection<X509Certificate> getTrustedCertificates()
  {
    return this.certs;
  }

  /**
   * Returns the path actually checked, whose last element is the trust anchor, or throws on the
   * first failing check.
   */
  @Override
  X509Certificate[] validate(X509Certificate[] chain, Collection<X509Certificate> otherCerts, AlgorithmConstraints constraints, Object parameter)
    throws CertificateException
  {
    if ((chain == null) || (chain.length == 0)) {
      throw new CertificateException(strings[15]);
    }
    // A validation date set on the base class takes precedence, and the current time is used only
    // when none is set.
    Date date = this.validationDate;
    if (date == null) {
      date = new Date();
    }
    X509Certificate[] path = buildChain(chain, date);
    // The anchor is whatever buildChain placed last, either a trusted certificate found in the
    // chain or a trusted issuer appended to it.
    TrustAnchor anchor = new TrustAnchor(path[path.length - 1], null);

    AlgorithmChecker defaultChecker = new AlgorithmChecker(anchor);

    AlgorithmChecker constraintsChecker = null;
    if (constraints != null) {
      constraintsChecker = new AlgorithmChecker(anchor, constraints);
    }

    // Starts as the number of certificates below the anchor, and checkIntermediate lowers it at
    // each step, for example from 2 to 1 for a three-certificate path with one non-self-issued
    // intermediate.
    int maxPathLength = path.length - 1;

    // Walk from the certificate below the anchor down to the end entity.
    for (int index = path.length - 2; index >= 0; index--)
    {
      X509Certificate issuerCert = path[index + 1];
      X509Certificate cert = path[index];

      try
      {
        // An empty set of unresolved critical extensions is passed, so only algorithm checks apply
        // here.
        defaultChecker.check(cert, Collections.emptySet());
        if (constraintsChecker != null) {
          constraintsChecker.check(cert, Collections.emptySet());
        }
      }
      catch (CertPathValidatorException e) {
        throw new ChainValidationException(ChainValidationException.validationFailedReason, cert, e);
      }

      try
      {
        // For two of the variants, date validity is not checked on certificates below the anchor,
        // although the anchor's own dates are still checked further down.
        if ((!variant.equals(strings[14])) && (!variant.equals(strings[9])))
        {
          cert.checkValidity(date);
        }
      }
      catch (CertificateExpiredException e) {
        throw new ChainValidationException(ChainValidationException.expiredReason, cert);
      }
      catch (CertificateNotYetValidException e) {
        throw new ChainValidationException(ChainValidationException.notYetValidReason, cert);
      }

      X500Principal issuer = cert.getIssuerX500Principal();

      X500Principal issuerSubject = issuerCert.getSubjectX500Principal();
      // Subject and issuer names must match exactly before the signature check, so a mismatch is
      // reported as its own reason rather than as a signature failure.
      if (!issuer.equals(issuerSubject)) {
        throw new ChainValidationException(ChainValidationException.issuerMismatchReason, cert);
      }

      try
      {
        cert.verify(issuerCert.getPublicKey());
      }
      catch (GeneralSecurityException e) {
        throw new ChainValidationException(ChainValidationException.signatureFailedReason, cert, e);
      }

      // Index 0 is the end entity, which gets none of the CA checks.
      if (index != 0)
      {
        maxPathLength = checkIntermediate(cert, maxPathLength);
      }
    }

    int lastIndex = path.length - 1;

    X509Certificate anchorCert = path[lastIndex];
    try {
      // The anchor's dates are checked for every variant, including those that skipped date checks
      // on lower certificates.
      anchorCert.checkValidity(date);
    }
    catch (CertificateExpiredException e) {
      throw new ChainValidationException(ChainValidationException.expiredReason, anchorCert);
    }
    catch (CertificateNotYetValidException e) {
      throw new ChainValidationException(ChainValidationException.notYetValidReason, anchorCert);
    }

    // A path of only one trusted certificate, or an anchor that is not version 3, gets no CA
    // extension checks; a v3 anchor is checked as a CA, but its returned path length is not used.
    if ((lastIndex == 0) || (anchorCert.getVersion() != 3)) {
      return path;
    }

    checkIntermediate(anchorCert, path.length - 1);

    return path;
  }

  /**
   * Runs the three CA checks in order on one certificate and returns the path length still allowed
   * below it.
   */
  private int checkIntermediate(X509Certificate cert, int maxPathLength)
    throws CertificateException
  {
    Set<String> criticalOids = cert.getCriticalExtensionOIDs();
    if (criticalOids == null) {
      criticalOids = Collections.emptySet();
    }

    // Each check removes the extension OIDs it handles from the critical set.
    int pathLength = checkBasicConstraints(cert, criticalOids, maxPathLength);

    checkKeyUsage(cert, criticalOids);

    checkNetscapeCertType(cert, criticalOids);

    return pathLength;
  }

  private void checkNetscapeCertType(X509Certificate cert, Set<String> criticalOids) throws CertificateException
  {
    // One variant skips the Netscape type check entirely.
    if (variant.equals(strings[13]))
    {
      return;
    }

    // The variants that skip date checks on lower certificates require the CA usage bit; two other
    // variants require the server usage bit instead, and any other variant is rejected.
    if ((variant.equals(strings[10])) || (variant.equals(strings[11])))
    {
      if (!hasNetscapeUsage(cert, sslServerUsage)) {
        throw new ChainValidationException(strings[12], ChainValidationException.invalidCertReason, cert);
      }

      criticalOids.remove(netscapeCertTypeOid);
    }
    else if ((variant.equals(strings[14])) || (variant.equals(strings[9])))
    {
      if (!hasNetscapeUsage(cert, sslCaUsage)) {
        throw new ChainValidationException(strings[8], ChainValidationException.invalidCertReason, cert);
      }

      criticalOids.remove(netscapeCertTypeOid);
    }
    else {
      throw new CertificateException(strings[7] + variant);
    }
  }

  /**
   * Returns true when the certificate has no Netscape type extension, the bit's value when it
   * does, and false if the extension cannot be decoded.
   */
  static boolean hasNetscapeUsage(X509Certificate cert, String usage)
  {
    try {
      NetscapeCertTypeExtension extension;
      // The library's own certificate class exposes the parsed extension directly; other
      // implementations only give the DER bytes, which are unwrapped from their OCTET STRING and
      // read as a bit string.
      if (cert instanceof X509CertImpl)
      {
        extension = (NetscapeCertTypeExtension)((X509CertImpl)cert).getExtension(netscapeCertTypeId);

        if (extension == null) {
          return true;
        }
      }
      else {
        byte[] extensionValue = cert.getExtensionValue(netscapeCertTypeOid);
        if (extensionValue == null) {
          return true;
        }
        byte[] octetString = new DerInputStream(extensionValue).getOctetString();
        byte[] bits = new DerValue(octetString).getUnalignedBitString().toByteArray();

        extension = new NetscapeCertTypeExtension(bits);
      }
      return extension.get(usage).booleanValue();

    }
    catch (IOException e) {}
    // Reached only after an IOException while decoding, so a malformed extension counts as lacking
    // the usage.
    return false;
  }

  private int checkBasicConstraints(X509Certificate cert, Set<String> criticalOids, int maxPathLength)
    throws CertificateException
  {
    criticalOids.remove(basicConstraintsOid);

    // X509Certificate returns -1 here for a certificate that is not a CA, so such a certificate is
    // rejected as an intermediate.
    int pathLenConstraint = cert.getBasicConstraints();
    if (pathLenConstraint < 0) {
      throw new ChainValidationException(strings[19], ChainValidationException.invalidCertReason, cert);
    }

    // Self-issued certificates do not use up path length; any other certificate needs at least one
    // step left and consumes it.
    if (!X509CertImpl.isSelfIssued(cert))
    {
      if (maxPathLength <= 0) {
        throw new ChainValidationException(strings[18], ChainValidationException.invalidCertReason, cert);
      }

      maxPathLength--;
    }

    // The certificate's own pathLenConstraint can only tighten the limit, for example min(1, 0)
    // gives 0, which rejects any further non-self-issued CA below.
    maxPathLength = Math.min(maxPathLength, pathLenConstraint);

    return maxPathLength;
  }

  private void checkKeyUsage(X509Certificate cert, Set<String> criticalOids)
    throws CertificateException
  {
    criticalOids.remove(keyUsageOid);
    criticalOids.remove(extendedKeyUsageOid);

    // Index 5 is the keyCertSign bit.
    boolean[] keyUsage = cert.getKeyUsage();
    // A missing key usage extension is accepted; when present it must be long enough to hold the
    // bit and have it set.
    if ((keyUsage != null) && ((keyUsage.length < 6) || (!keyUsage[5]))) {
      throw new ChainValidationException(strings[16], ChainValidationException.invalidCertReason, cert);
    }
  }

  // Returns the chain up to its first trusted certificate if it holds one,
  // otherwise appends a valid trusted issuer of its last certificate.
  private X509Certificate[] buildChain(X509Certificate[] chain, Date date)
    throws CertificateException
  {
    // Sized for the whole chain plus room for growth when an issuer is appended.
    List<X509Certificate> path = new ArrayList<X509Certificate>(chain.length);

    // A chain of three whose second certificate equals a trusted one yields a copy of the first
    // two; later certificates are dropped.
    for (int index = 0; index < chain.length; index++) {
      X509Certificate trusted = findTrustedCert(chain[index]);
      if (trusted != null) {
        if ((debug != null) && (Debug.isOn(strings[1]))) {
          System.out.println(strings[0]);
          System.out.println(trusted);
        }
        return Arrays.copyOf(chain, index + 1);
      }
    }

    for (int index = 0; index < chain.length; index++) {
      path.add(chain[index]);
      if ((debug != null) && (Debug.isOn(strings[1]))) {
        System.out.println(strings[4] + chain[index].toString());
      }
    }

    X509Certificate last = chain[chain.length - 1];
    X500Principal subject = last.getSubjectX500Principal();
    X500Principal issuer = last.getIssuerX500Principal();

    // A self-issued last certificate that is not itself trusted cannot be completed, so it falls
    // through to the failure.
    if (!subject.equals(issuer)) {
      List<X509Certificate> candidates = this.certsBySubject.get(issuer);

      if (candidates != null) {
        // Candidates are tried in insertion order, and the first one that is currently valid and
        // whose key verifies the last certificate's signature becomes the anchor; a failing
        // candidate is logged and the next one tried.
        for (X509Certificate candidate : candidates) {
          try {
            candidate.checkValidity(date);
            last.verify(candidate.getPublicKey());
            path.add(candidate);
            if ((debug != null) && (Debug.isOn(strings[1]))) {
              System.out.println(strings[0]);
              System.out.println(candidate);
            }
            return path.toArray(emptyCertArray);
          }
          catch (CertificateExpiredException exception) {
            if ((debug != null) && (Debug.isOn(strings[1]))) {
              System.out.println(strings[2]);
              System.out.println(candidate);
            }
          } catch (CertificateNotYetValidException exception) {
            if ((debug != null) && (Debug.isOn(strings[1]))) {
              System.out.println(strings[5]);
              System.out.println(candidate);
            }
          } catch (GeneralSecurityException exception) {
            if ((debug != null) && (Debug.isOn(strings[1]))) {
              System.out.println(strings[3]);
              System.out.println(candidate);
            }
          }
        }
      }
    }

    if ((debug != null) && (Debug.isOn(strings[1]))) {
      System.out.println(strings[6]);
    }
    // Thrown when no trusted certificate was in the chain and no trusted issuer could be found or
    // verified.
    throw new ChainValidationException(ChainValidationException.noChainReason);
  }

  /**
   * Returns the given certificate when a trusted certificate with the same subject is equal to it,
   * which for X509Certificate means the same encoded form, and null otherwise.
   */
  private X509Certificate findTrustedCert(X509Certificate cert)
  {
    X500Principal subject = cert.getSubjectX500Principal();

    List<X509Certificate> sameSubject = this.certsBySubject.get(subject);
    if (sameSubject == null) {
      return null;
    }

    for (X509Certificate trusted : sameSubject) {
      if (trusted.equals(cert)) {
        return cert;
      }
    }

    return null;
  }

  // First decoding step: single-character strings get an extra XOR mask.
  private static char[] toXorChars(String encoded)
  {
    char[] chars = encoded.toCharArray();
    int length;
    do {
      length = chars.length;
      if (length != 1) {
        return chars;
      }
    } while (length == 0);
    chars[0] = ((char)(chars[0] ^ 0x56));
    return chars;
  }

  // Second decoding step: XOR every character with a rotating five-byte key.
  private static String fromXorChars(char[] chars)
  {
    // The key position repeats every five characters, so index 7 uses position 7 % 5 = 2 and is
    // XORed with 0x4D.
    int index = 0;
    while (index < chars.length) {
      switch (index % 5) {
      case 0:
        chars[index] = ((char)(chars[index] ^ 0x3C));
        break;
      case 1:
        chars[index] = ((char)(chars[index] ^ 0x24));
        break;
      case 2:
        chars[index] = ((char)(chars[index] ^ 0x4D));
        break;
      case 3:
        chars[index] = ((char)(chars[index] ^ 0x44));
        break;
      default:
        chars[index] = ((char)(chars[index] ^ 0x56));
      }
      index++;
    }
    // Interning makes equal decoded strings share a single instance.
    return new String(chars).intern();
  }
}
