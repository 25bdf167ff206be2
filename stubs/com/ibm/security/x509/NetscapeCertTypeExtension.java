/*
 * Stand-in for the runtime's com.ibm.security.x509.NetscapeCertTypeExtension, which no registry
 * serves: the Netscape certificate type, a bit string whose named bits say what a certificate is for.
 */
package com.ibm.security.x509;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import com.ibm.security.util.ObjectIdentifier;

public class NetscapeCertTypeExtension {

    public static final ObjectIdentifier NetscapeCertType_Id = new ObjectIdentifier("2.16.840.1.113730.1.1");

    /**
     * The name reserved is accepted here for bit 4; the JDK's class has no name for that bit, so
     * asking for it throws.
     */
    private static final List<String> BIT_NAMES = Arrays.asList("ssl_client", "ssl_server", "s_mime",
            "object_signing", "reserved", "ssl_ca", "s_mime_ca", "object_signing_ca");

    private final byte[] bits;

    /** From the bit string's bytes, bit 0 in the high bit of the first byte. */
    public NetscapeCertTypeExtension(byte[] bits) {
        this.bits = bits.clone();
    }

    /** Whether the named bit is set. */
    public Boolean get(String name) throws IOException {
        int bit = BIT_NAMES.indexOf(name);
        if (bit < 0) {
            throw new IOException("No Netscape certificate type named " + name);
        }
        return bit / 8 < bits.length && (bits[bit / 8] & (0x80 >>> (bit % 8))) != 0;
    }
}
