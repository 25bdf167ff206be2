/*
 * Stand-in for the runtime's com.ibm.security.util.DerInputStream, which no registry serves: DER
 * reading handed on to BouncyCastle.
 */
package com.ibm.security.util;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;

public class DerInputStream {

    private final byte[] encoding;

    public DerInputStream(byte[] encoding) {
        this.encoding = encoding;
    }

    /** The contents of the DER OCTET STRING that the bytes hold. */
    public byte[] getOctetString() throws IOException {
        try {
            // Each call parses the whole encoding afresh and never advances, unlike a DER stream
            // that moves past each value it reads.
            return ASN1OctetString.getInstance(ASN1Primitive.fromByteArray(encoding)).getOctets();
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
