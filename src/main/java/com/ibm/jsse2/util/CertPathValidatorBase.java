/*
 * Base for certificate chain validators. Subclasses implement validate and getTrustedCertificates,
 * read variant to choose their checks and use validationDate as the check time.
 */
package com.ibm.jsse2.util;

import java.security.AlgorithmConstraints;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

/**
 * What the certificate chain validators have in common.
 */
public abstract class CertPathValidatorBase {

    /**
     * A shared zero-length array, for use wherever no certificates are to be returned.
     */
    static final X509Certificate[] emptyCertArray = new X509Certificate[0];

    /** Which checks apply, named by the validator's users. */
    final String variant;

    /** The time the chain is checked at; null means now. */
    Date validationDate;

    /** {@code type} names the kind of validator. */
    CertPathValidatorBase(String type, String variant) {
        // type is taken but not kept; only variant is stored, and validationDate starts as null.
        this.variant = variant;
    }

    /**
     * Validates the chain, completed from the trusted certificates where it lacks its anchor, and
     * returns the path from the end entity to the anchor.
     */
    abstract X509Certificate[] validate(X509Certificate[] chain, Collection<X509Certificate> otherCerts,
            AlgorithmConstraints constraints, Object parameter) throws CertificateException;

    public abstract Collection<X509Certificate> getTrustedCertificates();
}
