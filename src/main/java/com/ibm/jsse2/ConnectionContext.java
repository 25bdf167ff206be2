/*
 * Holds the ChannelWriter for an engine's records and decides when application data must be split.
 */
package com.ibm.jsse2;

/**
 * What an engine's output records are made with.
 */
final class ConnectionContext {

    final ChannelWriter channelWriter;

    ConnectionContext(ChannelWriter channelWriter) {
        this.channelWriter = channelWriter;
    }

    /** True where application data goes 1/n-1 split: a block cipher under TLS 1.0 or older. */
    boolean needsSplit(CipherBox cipher, ProtocolVersion version) {
        // Compares version values: an explicit-IV box under TLS10 splits (0x0301 <= 0x0301), under
        // TLS11 it does not (0x0302); a box whose getExplicitIv is false never splits.
        return cipher.getExplicitIv() && version.value <= ProtocolVersion.TLS10.value;
    }
}
