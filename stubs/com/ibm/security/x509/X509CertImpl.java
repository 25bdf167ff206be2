/*
 * Stand-in for the runtime's own certificate class com.ibm.security.x509.X509CertImpl, which no
 * registry serves. The certificates of the JDK's certificate factory are never of this type.
 */
package com.ibm.security.x509;

import java.io.IOException;
import java.security.cert.X509Certificate;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

public abstract class X509CertImpl extends X509Certificate {

    /** True when the certificate's subject is its issuer. */
    public static boolean isSelfIssued(X509Certificate cert) {
        return cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal());
    }

    /** The Netscape certificate type extension when asked for it and present; else null. */
    public Object getExtension(ObjectIdentifier id) throws IOException {
        byte[] value = getExtensionValue(id.toString());
        // Every other extension gives null here, unlike the runtime's X509CertImpl, which returns
        // whichever extension the certificate holds.
        if (value == null || !id.equals(NetscapeCertTypeExtension.NetscapeCertType_Id)) {
            return null;
        }
        byte[] octets = new DerInputStream(value).getOctetString();
        return new NetscapeCertTypeExtension(new DerValue(octets).getUnalignedBitString().toByteArray());
    }
}
