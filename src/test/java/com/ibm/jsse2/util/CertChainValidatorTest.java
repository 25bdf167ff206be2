/*
 * Tests a certificate chain validator against chains built at run time with BouncyCastle: a root,
 * an intermediate CA and a leaf, each with its own EC key, plus expired and not-yet-valid roots
 * that share the root's name and key. One builder makes every certificate, with day offsets, a
 * path length code and an optional key usage shaping each case, and a shared serial counter keeps
 * them distinct. Each test runs validate with a trusted list and a chain, then checks either the
 * returned path or the certificate that the thrown ChainValidationException names, which is null
 * when no trusted issuer is found.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertThrowsExactly;

import java.math.BigInteger;
import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v1CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CertChainValidatorTest {

    /**
     * Milliseconds in a day; cert multiplies its day offsets by it.
     */
    private static final long DAY = 86_400_000L;
    private static final int CA = -1; // a CA with no path length constraint
    private static final int END_ENTITY = -2; // no basic constraints
    /**
     * Shared by cert and v1Root and bumped before each use, so serials start at 1 and no two
     * certificates share one.
     */
    private static long serial;

    private static KeyPair rootKeys;
    private static KeyPair caKeys;
    private static KeyPair leafKeys;
    private static KeyPair otherKeys;
    private static X509Certificate root;
    private static X509Certificate ca;
    private static X509Certificate leaf;
    /**
     * Same subject, issuer and key as root, so they name and verify like root and differ only in
     * their validity periods.
     */
    private static X509Certificate expiredRoot;
    private static X509Certificate futureRoot;

    @BeforeAll
    static void makeChain() throws Exception {
        rootKeys = keys();
        caKeys = keys();
        leafKeys = keys();
        otherKeys = keys();
        // Self-signed: its issuer is its own name and it is signed with its own private key, valid
        // from one day ago to one day ahead.
        root = cert("CN=Root", rootKeys, "CN=Root", rootKeys.getPrivate(), -1, 1, CA, null);
        ca = cert("CN=CA", caKeys, "CN=Root", rootKeys.getPrivate(), -1, 1, CA, null);
        leaf = cert("CN=Leaf", leafKeys, "CN=CA", caKeys.getPrivate(), -1, 1, END_ENTITY, null);
        // expiredRoot spans nine days ago to one day ago and futureRoot one to nine days ahead, so
        // neither is valid now.
        expiredRoot = cert("CN=Root", rootKeys, "CN=Root", rootKeys.getPrivate(), -9, -1, CA, null);
        futureRoot = cert("CN=Root", rootKeys, "CN=Root", rootKeys.getPrivate(), 1, 9, CA, null);
    }

    private static KeyPair keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        // A 256-bit EC key, which the SHA256withECDSA signer in cert needs.
        generator.initialize(256);
        return generator.generateKeyPair();
    }

    /** A version-3 certificate valid from {@code from} to {@code to} days from now. */
    private static X509Certificate cert(String subject, KeyPair subjectKeys, String issuer, PrivateKey signer,
            int from, int to, int pathLength, Integer keyUsage) throws Exception {
        long now = System.currentTimeMillis();
        // DAY is a long, so from * DAY is computed in long: from = -9 gives now minus 777,600,000
        // ms with no int overflow.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(++serial), new Date(now + from * DAY), new Date(now + to * DAY),
                new X500Name(subject), subjectKeys.getPublic());
        // END_ENTITY leaves basic constraints out altogether; CA gives a CA flag with no path
        // length; any other value, such as 0, becomes a CA with that path length limit.
        if (pathLength != END_ENTITY) {
            builder.addExtension(Extension.basicConstraints, true,
                    pathLength == CA ? new BasicConstraints(true) : new BasicConstraints(pathLength));
        }
        // keyUsage is a bit mask of KeyUsage constants and is marked critical; null leaves the
        // extension out.
        if (keyUsage != null) {
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
        }
        return new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer)));
    }

    /**
     * A version-1 certificate carries no extensions, so this root has no basic constraints; it is
     * valid from one day ago to one day ahead.
     */
    private static X509Certificate v1Root() throws Exception {
        long now = System.currentTimeMillis();
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v1CertificateBuilder(
                new X500Name("CN=Root"), BigInteger.valueOf(++serial), new Date(now - DAY), new Date(now + DAY),
                new X500Name("CN=Root"), rootKeys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(rootKeys.getPrivate())));
    }

    private static X509Certificate[] validate(String variant, List<X509Certificate> trusted,
            X509Certificate... chain) throws CertificateException {
        // The three other arguments are null here; only
        // algorithmConstraintsRefuseTheSignatureAlgorithm passes constraints, calling the
        // validator directly.
        return new CertChainValidator(variant, trusted).validate(chain, null, null, null);
    }

    /** The certificate that the refusal of the chain names. */
    private static X509Certificate refused(String variant, List<X509Certificate> trusted, X509Certificate... chain) {
        // Fails the test unless validation throws ChainValidationException, then returns the
        // certificate it names, which may be null.
        return assertThrows(ChainValidationException.class, () -> validate(variant, trusted, chain)).getCertificate();
    }

    @Test
    void validatesAChainAndCompletesItFromTheTrustedCertificates() throws Exception {
        X509Certificate[] path = {leaf, ca, root};
        assertArrayEquals(path, validate("", List.of(root), leaf, ca, root));
        // The root may be left out of the chain: the same path comes back, with root taken from
        // the trusted list.
        assertArrayEquals(path, validate("", List.of(root), leaf, ca));
        // the path ends at the trusted certificate: what follows it in the chain plays no part
        assertArrayEquals(path, validate("", List.of(root), leaf, ca, root, expiredRoot));
    }

    @Test
    void anEmptyChainIsRefused() {
        assertThrows(CertificateException.class, () -> validate("", List.of(root)));
        // A call with no certificates and a null array are both refused as empty.
        assertThrows(CertificateException.class, () -> validate("", List.of(root), (X509Certificate[]) null));
    }

    @Test
    void aChainWithNoTrustedIssuerIsRefused() throws Exception {
        // Self-signed under an unrelated name and key, so it can issue neither ca nor leaf.
        X509Certificate other = cert("CN=Other", otherKeys, "CN=Other", otherKeys.getPrivate(), -1, 1, CA, null);
        assertNull(refused("", List.of(other), leaf, ca));
        // trusted certificates named as the issuer, but expired, not yet valid or with another key
        X509Certificate otherKey = cert("CN=Root", otherKeys, "CN=Root", otherKeys.getPrivate(), -1, 1, CA, null);
        // Each candidate fails in a different way, yet the refusal names none of them.
        assertNull(refused("", List.of(expiredRoot, futureRoot, otherKey), leaf, ca));
    }

    @Test
    void certificatesOutOfTheirValidityAreRefused() throws Exception {
        // When the chain carries an out-of-validity root that is also trusted, the refusal names
        // that very certificate.
        assertSame(expiredRoot, refused("", List.of(expiredRoot), leaf, ca, expiredRoot));
        assertSame(futureRoot, refused("", List.of(futureRoot), leaf, ca, futureRoot));

        // below the anchor, validity is checked for any variant but ""
        X509Certificate v1Root = v1Root();
        // Issued under CN=Root with the root key, so v1Root can issue it directly; it expired a
        // day ago.
        X509Certificate expiredLeaf = cert("CN=Leaf", leafKeys, "CN=Root", rootKeys.getPrivate(), -9, -1,
                END_ENTITY, null);
        // With variant tls the expired leaf is refused; with the empty variant the same chain
        // passes and the version-1 anchor is appended.
        assertSame(expiredLeaf, refused("tls", List.of(v1Root), expiredLeaf));
        assertArrayEquals(new X509Certificate[] {expiredLeaf, v1Root}, validate("", List.of(v1Root), expiredLeaf));
    }

    @Test
    void aWrongIssuerNameOrSignatureIsRefused() throws Exception {
        // Signed with ca's key but naming an issuer that no certificate in the chain has as its
        // subject.
        X509Certificate misnamed = cert("CN=Leaf", leafKeys, "CN=Another CA", caKeys.getPrivate(), -1, 1,
                END_ENTITY, null);
        assertSame(misnamed, refused("", List.of(root), misnamed, ca, root));
        // Names CN=CA as issuer but is signed with otherKeys, so ca's key does not verify it; the
        // failed verification is kept as the cause.
        X509Certificate forged = cert("CN=Leaf", leafKeys, "CN=CA", otherKeys.getPrivate(), -1, 1, END_ENTITY, null);
        ChainValidationException failure = assertThrows(ChainValidationException.class,
                () -> validate("", List.of(root), forged, ca, root));
        assertSame(forged, failure.getCertificate());
        assertNotNull(failure.getCause());
    }

    @Test
    void intermediatesMustBeCertificateAuthoritiesWithinThePathLength() throws Exception {
        // Same name and key as ca but with no basic constraints, so it cannot act as an
        // intermediate.
        X509Certificate notCa = cert("CN=CA", caKeys, "CN=Root", rootKeys.getPrivate(), -1, 1, END_ENTITY, null);
        assertSame(notCa, refused("", List.of(root), leaf, notCa, root));
        // A key usage without keyCertSign gets the CA refused; one with keyCertSign passes, as the
        // next assertion shows.
        X509Certificate noCertSign = cert("CN=CA", caKeys, "CN=Root", rootKeys.getPrivate(), -1, 1, CA,
                KeyUsage.digitalSignature);
        assertSame(noCertSign, refused("", List.of(root), leaf, noCertSign, root));
        X509Certificate withCertSign = cert("CN=CA", caKeys, "CN=Root", rootKeys.getPrivate(), -1, 1, CA,
                KeyUsage.keyCertSign);
        assertArrayEquals(new X509Certificate[] {leaf, withCertSign, root},
                validate("", List.of(root), leaf, withCertSign, root));

        // A second intermediate under ca, making a four-certificate path in which one CA sits
        // below ca.
        X509Certificate lastCa = cert("CN=Last CA", otherKeys, "CN=CA", caKeys.getPrivate(), -1, 1, CA, null);
        X509Certificate lastLeaf = cert("CN=Leaf", leafKeys, "CN=Last CA", otherKeys.getPrivate(), -1, 1,
                END_ENTITY, null);
        assertArrayEquals(new X509Certificate[] {lastLeaf, lastCa, ca, root},
                validate("", List.of(root), lastLeaf, lastCa, ca, root));
        // Stands in for ca with path length 0, so no CA may follow it: the refusal names lastCa,
        // the CA below it, not noMoreCas.
        X509Certificate noMoreCas = cert("CN=CA", caKeys, "CN=Root", rootKeys.getPrivate(), -1, 1, 0, null);
        assertSame(lastCa, refused("", List.of(root), lastLeaf, lastCa, noMoreCas, root));
    }

    @Test
    void algorithmConstraintsRefuseTheSignatureAlgorithm() {
        // Refuses every signature algorithm name ending in ECDSA, which all certificates here use,
        // and permits every key.
        AlgorithmConstraints noEcdsa = new AlgorithmConstraints() {
            @Override
            public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
                return !algorithm.endsWith("ECDSA");
            }

            @Override
            public boolean permits(Set<CryptoPrimitive> primitives, Key key) {
                return true;
            }

            @Override
            public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key,
                    AlgorithmParameters parameters) {
                return permits(primitives, algorithm, parameters);
            }
        };
        ChainValidationException failure = assertThrows(ChainValidationException.class,
                () -> new CertChainValidator("", List.of(root)).validate(new X509Certificate[] {leaf, ca, root},
                        null, noEcdsa, null));
        // The refusal names ca, the certificate issued by the trusted root, not leaf, and its
        // cause is the path checker's exception.
        assertSame(ca, failure.getCertificate());
        assertInstanceOf(CertPathValidatorException.class, failure.getCause());
    }

    @Test
    void aVariantOtherThanTheEmptyOneIsRefusedAtTheFirstIntermediate() {
        // assertThrowsExactly: this refusal is a plain CertificateException, not the
        // ChainValidationException that the other refusals throw.
        assertThrowsExactly(CertificateException.class, () -> validate("tls", List.of(root), leaf, ca, root));
    }
}
