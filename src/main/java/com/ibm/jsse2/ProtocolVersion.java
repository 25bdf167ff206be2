/*
 * Only the fixed constants exist, since the constructor is private. value orders them, and major
 * and minor are the two header bytes that records and MACs carry.
 */
package com.ibm.jsse2;

/**
 * An SSL/TLS protocol version as it stands in a record header.
 */
final class ProtocolVersion {

    static final ProtocolVersion LEGACY = new ProtocolVersion(0x0002, "SSLv2Hello");
    static final ProtocolVersion MINIMUM = new ProtocolVersion(0x0300, "SSLv3");
    static final ProtocolVersion TLS10 = new ProtocolVersion(0x0301, "TLSv1");
    static final ProtocolVersion TLS11 = new ProtocolVersion(0x0302, "TLSv1.1");
    static final ProtocolVersion DEFAULT = new ProtocolVersion(0x0303, "TLSv1.2");

    final int value;
    final byte major;
    final byte minor;
    private final String name;

    private ProtocolVersion(int value, String name) {
        this.value = value;
        // For example, 0x0302 gives major 3 and minor 2, the bytes {3, 2} of a TLS 1.1 record
        // header.
        this.major = (byte) (value >>> 8);
        this.minor = (byte) value;
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
