/*
 * Stand-in for the runtime's com.ibm.security.util.ObjectIdentifier, which no registry serves: an
 * object identifier in its dotted form, checked by BouncyCastle.
 */
package com.ibm.security.util;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public final class ObjectIdentifier {

    private final String dotted;

    public ObjectIdentifier(String dotted) {
        this.dotted = new ASN1ObjectIdentifier(dotted).getId();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ObjectIdentifier && ((ObjectIdentifier) other).dotted.equals(dotted);
    }

    @Override
    public int hashCode() {
        return dotted.hashCode();
    }

    @Override
    public String toString() {
        return dotted;
    }
}
