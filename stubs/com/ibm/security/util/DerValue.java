/*
 * Stand-in for the runtime's com.ibm.security.util.DerValue, which no registry serves: DER reading
 * handed on to BouncyCastle.
 */
package com.ibm.security.util;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Primitive;

public class DerValue {

    private final byte[] encoding;

    /**
     * Bad DER fails only when read; the JDK's DerValue constructor throws.
     */
    public DerValue(byte[] encoding) {
        this.encoding = encoding;
    }

    /** The DER BIT STRING that the bytes hold. */
    public BitArray getUnalignedBitString() throws IOException {
        try {
            return new BitArray(ASN1BitString.getInstance(ASN1Primitive.fromByteArray(encoding)).getBytes());
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
