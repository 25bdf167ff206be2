/*
 * Checks a presented X.509 chain against a fixed trust set, using the PKIX certificate path
 * validator and builder. Each constructor turns its input into PKIX builder parameters plus a map
 * from subject name to trusted public keys. validate clones those parameters for each call and
 * walks the chain for a trusted certificate or trusted key. It then either validates the untrusted
 * prefix directly or lets the PKIX builder assemble a path from the chain and any extra
 * certificates. Either way the returned array is the path with the trust anchor's certificate
 * appended, and a static initializer fills the string table and revocation flag that the rest of
 * the class reads.
 */
package com.ibm.jsse2.util;

import com.ibm.security.cert.AlgorithmChecker;

import java.security.AccessController;
import java.security.AlgorithmConstraints;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.CertStoreParameters;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import sun.security.action.GetBooleanAction;

public final class PkixChainBuilder extends CertPathValidatorBase {
    /**
     * Provider, algorithm and message strings filled by the static initializer; index 5 names the
     * PKIX algorithm for the base class, the validator and the builder, and index 8 the provider
     * for the validator, builder and cert store.
     */
    private static final String[] strings;
    private static final boolean defaultEnabled = true;
    
    /**
     * Used for exact certificate matches in validate and returned as is by getTrustedCertificates.
     */
    private final Set<X509Certificate> trustedCertificates;
    private final PKIXBuilderParameters builderParameters;
    /**
     * Groups trusted keys by subject so a presented certificate counts as trusted when its subject
     * and key match any trusted entry, even if it is not the same certificate object or encoding.
     */
    private final Map<X500Principal, List<PublicKey>> publicKeysBySubject;
    private final CertificateFactory certificateFactory;
    /**
     * When true, trust by issuer name also needs a signature check, and a chain with no trusted
     * link fails instead of falling back to path building.
     */
    private final boolean verifyKeys;
    
    /**
     * Stays -1 until validatePath runs; it is then set to the length of the array handed to the
     * validator, before validation, so a failed validation still updates it.
     */
    private int pathLength = -1;
    
    /**
     * Builds trust anchors with no name constraints from the given certificates;
     * PKIXBuilderParameters rejects an empty anchor set, which surfaces here as a
     * RuntimeException.
     */
    PkixChainBuilder(String purpose, Collection<X509Certificate> trustedCertificates) {
        super(strings[5], purpose);
        
        // A Set argument is kept by reference rather than copied, so later changes to it affect
        // contains checks but not the anchors or key map built below.
        if (trustedCertificates instanceof Set) {
            this.trustedCertificates = (Set<X509Certificate>) trustedCertificates;
        } else {
            this.trustedCertificates = new HashSet<X509Certificate>(trustedCertificates);
        }
        
        Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();
        
        for (X509Certificate certificate : trustedCertificates) {
            trustAnchors.add(new TrustAnchor(certificate, null));
        }
        
        try {
            this.builderParameters = new PKIXBuilderParameters(trustAnchors, null);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(strings[7] + e.toString(), e);
        }
        
        // Only this constructor applies the static revocation setting; the other keeps whatever
        // the caller's parameters already say.
        configureRevocation(purpose);
        
        // Several trusted certificates may share a subject, so each subject maps to a list and
        // every key is appended.
        this.publicKeysBySubject = new HashMap<X500Principal, List<PublicKey>>();
        
        for (X509Certificate certificate : trustedCertificates) {
            X500Principal subject = certificate.getSubjectX500Principal();
            
            List<PublicKey> publicKeys;
            
            if (publicKeysBySubject.containsKey(subject)) {
                publicKeys = this.publicKeysBySubject.get(subject);
            } else {
                publicKeys = new ArrayList<PublicKey>();
                publicKeysBySubject.put(subject, publicKeys);
            }
            
            publicKeys.add(certificate.getPublicKey());
        }
        
        // The factory is kept so validatePath can turn arrays into CertPath objects; a missing
        // type or provider makes construction fail with a RuntimeException.
        try {
            this.certificateFactory = CertificateFactory.getInstance(strings[3], strings[4]);
        } catch (CertificateException e) {
            throw new RuntimeException(strings[6], e);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(strings[1], e);
        }
        
        this.verifyKeys = purpose.equals(strings[2]);
    }
    
    /**
     * Uses the caller's parameters object itself rather than a copy; anchors given only as name
     * and key add no entry to the trusted set or key map.
     */
    PkixChainBuilder(String purpose, PKIXBuilderParameters builderParameters) {
        super(strings[5], purpose);
        
        this.trustedCertificates = new HashSet<X509Certificate>();
        
        for (TrustAnchor trustAnchor : builderParameters.getTrustAnchors()) {
            X509Certificate trustedCertificate = trustAnchor.getTrustedCert();
            if (trustedCertificate != null) {
                trustedCertificates.add(trustedCertificate);
            }
        }
        
        this.builderParameters = builderParameters;
        
        this.publicKeysBySubject = new HashMap<X500Principal, List<PublicKey>>();
        
        for (X509Certificate certificate : trustedCertificates) {
            X500Principal subject = certificate.getSubjectX500Principal();
            
            List<PublicKey> publicKeys;
            
            if (publicKeysBySubject.containsKey(subject)) {
                publicKeys = this.publicKeysBySubject.get(subject);
            } else {
                publicKeys = new ArrayList<PublicKey>();
                publicKeysBySubject.put(subject, publicKeys);
            }
            
            publicKeys.add(certificate.getPublicKey());
        }
        
        try {
            this.certificateFactory = CertificateFactory.getInstance(strings[3], strings[4]);
        } catch (CertificateException e) {
            throw new RuntimeException(strings[6], e);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(strings[1], e);
        }
        
        this.verifyKeys = purpose.equals(strings[2]);
    }

    /**
     * Returns the internal set itself, not a copy.
     */
    @Override
    public Collection<X509Certificate> getTrustedCertificates() {
        return this.trustedCertificates;
    }
    
    /**
     * Reports the length of the chain most recently passed to the validator; path building does
     * not change it.
     */
    public int getPathLength() {
        return pathLength;
    }

    /**
     * The purpose is compared by reference against the interned table entries; for either of those
     * two purposes revocation follows the static flag, and any other purpose turns it off.
     */
    private void configureRevocation(String purpose) {
        if (purpose == strings[14] || purpose == strings[13]) {
            this.builderParameters.setRevocationEnabled(revocationEnabled);
        } else {
            this.builderParameters.setRevocationEnabled(false);
        }
    }

    public PKIXBuilderParameters getBuilderParameters() {
        return builderParameters;
    }
    
    /**
     * Null or empty chains are rejected at once. Example: for [leaf, intermediate, root] with only
     * root trusted, the loop reaches i = 2, validates [leaf, intermediate], and returns [leaf,
     * intermediate, root].
     */
    @Override
    X509Certificate[] validate(X509Certificate[] chain, Collection<X509Certificate> alternateCerts, final AlgorithmConstraints constraints, Object legacyTLS) throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new CertificateException(strings[0]);
        }
        
        // Checkers, target constraints, cert stores, trust anchors and the date are all set per
        // call, so they go on a clone and the shared builderParameters stays unchanged.
        PKIXBuilderParameters parameters = (PKIXBuilderParameters)builderParameters.clone();
        
        if (constraints != null) {
            parameters.addCertPathChecker(new AlgorithmChecker(constraints));
        }
        
        // Walk the chain in its given order; a broken link falls back to path
        // building, a trusted certificate ends the walk with a validation.
        X500Principal prevSubject = null;
        
        for (int i = 0; i < chain.length; i++) {
            X509Certificate cert = chain[i];
            X500Principal subject = cert.getSubjectX500Principal();
                        
            // Only from the second element on: each certificate's subject must equal the issuer
            // recorded from the one before, otherwise the given order is abandoned and the builder
            // searches for a path.
            if (i != 0 && !subject.equals(prevSubject)) {
                return buildWithCertStore(chain, alternateCerts, parameters);
            }
            
            // Trusted either as an exact member of the set or by having a public key listed under
            // its own subject.
            if (trustedCertificates.contains(cert) || 
                    (publicKeysBySubject.containsKey(subject) && publicKeysBySubject.get(subject).contains(cert.getPublicKey()))) {
                // A trusted first certificate is returned alone, without any PKIX validation.
                if (i == 0) {
                    return new X509Certificate[] { chain[0] };
                }
                
                // The trusted certificate is dropped from what is validated; the anchor's
                // certificate is appended again by buildChainWithAnchor.
                X509Certificate[] adjustedChain = new X509Certificate[i];
                System.arraycopy(chain, 0, adjustedChain, 0, i);
                
                return validatePath(adjustedChain, parameters);
            }
            
            // Kept for the link check on the next element.
            prevSubject = cert.getIssuerX500Principal();
        }
        
        // No element was trusted, so trust can only come from whoever issued the last certificate.
        X509Certificate lastCert = chain[chain.length - 1];
        X500Principal issuer = lastCert.getIssuerX500Principal();
        
        // When verifyKeys is false, a trusted key under the issuer's name is enough to go on, and
        // the validator checks the signatures.
        if (publicKeysBySubject.containsKey(issuer)) {
            if (verifyWithAnyKey(publicKeysBySubject.get(issuer), lastCert)) {
                return validatePath(chain, parameters);
            }
        }
        
        if (verifyKeys) {
            if (chain.length > 1) {
                X509Certificate[] adjustedChain = new X509Certificate[chain.length - 1];
                System.arraycopy(chain, 0, adjustedChain, 0, adjustedChain.length);
                
                try {
                    // The last presented certificate is made the only anchor, so the rest is
                    // checked against it; a failure there surfaces as its own
                    // ChainValidationException with the validator's message.
                    parameters.setTrustAnchors(Collections.singleton(new TrustAnchor(chain[chain.length - 1], null)));
                } catch (InvalidAlgorithmParameterException e) {
                    throw new CertificateException(e);
                }
                
                validatePath(adjustedChain, parameters);
            }
            
            // If we got this far, there is a problem with the chain
            throw new ChainValidationException(ChainValidationException.noChainReason);
        }
        
        // Reached only when verifyKeys is false and no trusted link was found in the given order.
        return buildWithCertStore(chain, alternateCerts, parameters);
    }

    /**
     * Returns true on the first key that verifies the signature, and any exception from verify
     * just moves on to the next key; with verifyKeys false it returns true without checking.
     */
    private boolean verifyWithAnyKey(List<PublicKey> keys, X509Certificate target) {
        if (verifyKeys) {
            for (PublicKey key : keys) {
                try {
                    target.verify(key);
                    return true;
                } catch (Exception e) {
                    continue;
                }
            }
            
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns the path's certificates followed by the anchor's certificate. An anchor that carries
     * only a name and key has no certificate and causes a ChainValidationException.
     */
    private static X509Certificate[] buildChainWithAnchor(CertPath path, TrustAnchor anchor) throws CertificateException {
        List<? extends Certificate> certs = path.getCertificates();
        X509Certificate[] chain = new X509Certificate[certs.size() + 1];
        
        // The array is one slot longer than the list, so toArray fills the front and leaves the
        // last slot for the anchor.
        certs.toArray(chain);
        
        X509Certificate trusted = anchor.getTrustedCert();
        if (trusted == null) {
            throw new ChainValidationException(strings[12]);
        }
        
        chain[chain.length - 1] = trusted;
        return chain;
    }
    
    /**
     * With no validationDate set, the parameters keep their own date setting.
     */
    private void applyDate(PKIXBuilderParameters parameters) {
        Date date = this.validationDate;
        if (date != null) {
            parameters.setDate(date);
        }
    }

    /**
     * Validates the array in the given order against the anchors in parameters; any
     * GeneralSecurityException, including provider lookup failures, becomes a
     * ChainValidationException.
     */
    private X509Certificate[] validatePath(X509Certificate[] chain, PKIXBuilderParameters parameters) throws CertificateException {
        try {
            applyDate(parameters);
            
            CertPathValidator validator = CertPathValidator.getInstance(strings[5], strings[8]);
            CertPath path = certificateFactory.generateCertPath(Arrays.asList(chain));
            
            this.pathLength = chain.length;

            // The cast holds because a PKIX validator returns a PKIXCertPathValidatorResult.
            PKIXCertPathValidatorResult result = (PKIXCertPathValidatorResult) validator.validate(path, parameters);
            return buildChainWithAnchor(path, result.getTrustAnchor());
        } catch (GeneralSecurityException e) {
            throw new ChainValidationException(strings[11] + e.toString(), e);
        }
    }
    
    /**
     * Lets the PKIX builder find a path from chain[0] to an anchor using the presented
     * certificates in any order, plus the alternates; failures are wrapped in a
     * ChainValidationException.
     */
    private X509Certificate[] buildWithCertStore(X509Certificate[] chain, Collection<X509Certificate> alternateCerts, PKIXBuilderParameters parameters) throws CertificateException {
        try {
            applyDate(parameters);
            
            // Pins the end entity to the first presented certificate, so the builder cannot pick a
            // different target from the store.
            X509CertSelector targetConstraints = new X509CertSelector();
            targetConstraints.setCertificate(chain[0]);
            
            parameters.setTargetCertConstraints(targetConstraints);
            
            // Copied into a new list so adding the alternates does not touch the caller's
            // collection.
            Collection<X509Certificate> certificates = new ArrayList<X509Certificate>();
            certificates.addAll(Arrays.asList(chain));
            
            if (alternateCerts != null) {
                certificates.addAll(alternateCerts);
            }
            
            CertStoreParameters storeParameters = new CollectionCertStoreParameters(certificates);
            // The store is added to this call's cloned parameters only, so stores do not pile up
            // across calls.
            CertStore certStore = CertStore.getInstance(strings[10], storeParameters, strings[8]);
            
            parameters.addCertStore(certStore);
            
            CertPathBuilder builder = CertPathBuilder.getInstance(strings[5], strings[8]);
            PKIXCertPathBuilderResult buildResult = (PKIXCertPathBuilderResult) builder.build(parameters);
            
            CertPath path = buildResult.getCertPath();
            return buildChainWithAnchor(path, buildResult.getTrustAnchor());
        } catch (GeneralSecurityException e) {
            throw new ChainValidationException(strings[9] + e.toString(), e);
        }
    }

    /**
     * Read once from a system property inside a privileged action, after the table is complete.
     */
    private static final boolean revocationEnabled;
    
    // Decodes the string table, then reads the revocation property.
    static {
        // Fills 16 slots in order: the starting state -1 writes slot 0, and each state n from 0 to
        // 13 writes its slot and moves on to state n + 1.
        String[] decoded = new String[16];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int state = -1;

    decode:
        while (true) {
            int current = state;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            int end = length;
            char[] buffer = chars;
            int phase;
            // A one-character input starts by transforming that character; otherwise the loop
            // first checks whether the input is done.
            if (length == 1) {
                phase = 0;
            } else {
                phase = 1;
            }
            while (true) {
                if (phase == 0) {
                    char[] work = buffer;
                    int slot = position;
                    while (true) {
                        char character = work[slot];
                        int key;
                        // Each character is XORed with a key chosen by its position modulo 5, one
                        // character per pass, until position reaches the end.
                        switch (position % 5) {
                        case 0:
                            key = 65;
                            break;
                        case 1:
                            key = 106;
                            break;
                        case 2:
                            key = 36;
                            break;
                        case 3:
                            key = 63;
                            break;
                        default:
                            key = 127;
                            break;
                        }
                        work[slot] = (char) (character ^ key);
                        position++;
                        if (end != 0) {
                            break;
                        }
                        work = buffer;
                        slot = end;
                    }
                    phase = 1;
                    continue;
                }
                // Once every character is handled, the interned result is stored in the current
                // slot, and the state moves to the next slot and input.
                if (end <= position) {
                    String value = new String(buffer).intern();
                    switch (current) {
                    case 0:
                        target[index] = value;
                        target = decoded;
                        index = 2;
                        encoded = "";
                        state = 1;
                        continue decode;
                    case 1:
                        target[index] = value;
                        target = decoded;
                        index = 3;
                        encoded = "";
                        state = 2;
                        continue decode;
                    case 2:
                        target[index] = value;
                        target = decoded;
                        index = 4;
                        encoded = "";
                        state = 3;
                        continue decode;
                    case 3:
                        target[index] = value;
                        target = decoded;
                        index = 5;
                        encoded = "";
                        state = 4;
                        continue decode;
                    case 4:
                        target[index] = value;
                        target = decoded;
                        index = 6;
                        encoded = "";
                        state = 5;
                        continue decode;
                    case 5:
                        target[index] = value;
                        target = decoded;
                        index = 7;
                        encoded = "";
                        state = 6;
                        continue decode;
                    case 6:
                        target[index] = value;
                        target = decoded;
                        index = 8;
                        encoded = "";
                        state = 7;
                        continue decode;
                    case 7:
                        target[index] = value;
                        target = decoded;
                        index = 9;
                        encoded = "";
                        state = 8;
                        continue decode;
                    case 8:
                        target[index] = value;
                        target = decoded;
                        index = 10;
                        encoded = "";
                        state = 9;
                        continue decode;
                    case 9:
                        target[index] = value;
                        target = decoded;
                        index = 11;
                        encoded = "";
                        state = 10;
                        continue decode;
                    case 10:
                        target[index] = value;
                        target = decoded;
                        index = 12;
                        encoded = "";
                        state = 11;
                        continue decode;
                    case 11:
                        target[index] = value;
                        target = decoded;
                        index = 13;
                        encoded = "";
                        state = 12;
                        continue decode;
                    case 12:
                        target[index] = value;
                        target = decoded;
                        index = 14;
                        encoded = "";
                        state = 13;
                        continue decode;
                    case 13:
                        target[index] = value;
                        target = decoded;
                        index = 15;
                        encoded = "";
                        state = 14;
                        continue decode;
                    // The last state stores slot 15, then publishes the table and reads the
                    // revocation flag named by that entry, so the flag is set only after the table
                    // is complete.
                    case 14:
                        target[index] = value;
                        strings = decoded;
                        revocationEnabled = AccessController.doPrivileged(
                                new GetBooleanAction(strings[15]));
                        break decode;
                    // Handles the starting state -1, writing slot 0 and moving on to state 0.
                    default:
                        target[index] = value;
                        target = decoded;
                        index = 1;
                        encoded = "";
                        state = 0;
                        continue decode;
                    }
                }
                phase = 0;
            }
        }
    }
}
