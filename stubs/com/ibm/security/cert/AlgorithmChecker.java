/*
 * Stand-in for the runtime's com.ibm.security.cert.AlgorithmChecker, which no registry serves: a
 * certificate path checker that refuses a certificate whose signature algorithm or public key the
 * constraints do not permit. Made from an anchor alone, it refuses the plain algorithm names listed
 * in the security property jdk.certpath.disabledAlgorithms.
 */
package com.ibm.security.cert;

import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.security.Security;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class AlgorithmChecker extends PKIXCertPathChecker {

    private static final Set<CryptoPrimitive> SIGNATURE = EnumSet.of(CryptoPrimitive.SIGNATURE);

    private final AlgorithmConstraints constraints;

    public AlgorithmChecker(TrustAnchor anchor) {
        this(anchor, new DisabledAlgorithms(Security.getProperty("jdk.certpath.disabledAlgorithms")));
    }

    public AlgorithmChecker(TrustAnchor anchor, AlgorithmConstraints constraints) {
        this.constraints = constraints;
    }

    public AlgorithmChecker(AlgorithmConstraints constraints) {
        this(null, constraints);
    }

    @Override
    public void init(boolean forward) {
    }

    @Override
    public boolean isForwardCheckingSupported() {
        return false;
    }

    @Override
    public Set<String> getSupportedExtensions() {
        return null;
    }

    @Override
    public void check(Certificate cert, Collection<String> unresolvedCritExts) throws CertPathValidatorException {
        X509Certificate x509 = (X509Certificate) cert;
        if (!constraints.permits(SIGNATURE, x509.getSigAlgName(), null)) {
            throw new CertPathValidatorException("Signature algorithm not permitted: " + x509.getSigAlgName());
        }
        if (!constraints.permits(SIGNATURE, x509.getPublicKey())) {
            throw new CertPathValidatorException("Public key not permitted: " + x509.getPublicKey().getAlgorithm());
        }
    }

    /** The plain algorithm names of a disabled-algorithms list; entries with conditions are passed over. */
    private static final class DisabledAlgorithms implements AlgorithmConstraints {
        private final Set<String> names = new HashSet<>();

        DisabledAlgorithms(String list) {
            if (list != null) {
                for (String entry : list.split(",")) {
                    String name = entry.trim();
                    // Such entries, a key size limit for one, are applied by the JDK's own checker
                    // but never refuse anything in this stub.
                    if (!name.isEmpty() && !name.contains(" ")) {
                        names.add(name.toUpperCase(Locale.ROOT));
                    }
                }
            }
        }

        @Override
        public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
            for (String part : algorithm.toUpperCase(Locale.ROOT).split("WITH|AND|/")) {
                if (names.contains(part)) {
                    return false;
                }
            }
            return !names.contains(algorithm.toUpperCase(Locale.ROOT));
        }

        @Override
        public boolean permits(Set<CryptoPrimitive> primitives, Key key) {
            return permits(primitives, key.getAlgorithm(), null);
        }

        @Override
        public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key,
                AlgorithmParameters parameters) {
            return permits(primitives, algorithm, parameters) && permits(primitives, key);
        }
    }
}
